// Stand-in for Google Play services location (LocationServices: the settings client, and the
// older FusedLocationApi and SettingsApi used with a GoogleApiClient); no Play services.
package com.google.android.gms.location;

import android.app.Activity;
import com.google.android.gms.common.api.Api;

public class LocationServices {
    public static final Api<Void> API = new Api<>("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final SettingsApi SettingsApi = new SettingsApi();

    public static SettingsClient getSettingsClient(Activity activity) {
        return new SettingsClient(activity);
    }
}
