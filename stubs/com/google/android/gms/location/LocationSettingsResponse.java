// Stand-in for Google Play services location (LocationSettingsResponse); no Play services.
package com.google.android.gms.location;

public final class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
