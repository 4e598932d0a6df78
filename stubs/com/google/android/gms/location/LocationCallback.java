// Stand-in for Google Play services location (LocationCallback); no Play services.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
