// Stand-in for Google Play services location settings (SettingsApi): SUCCESS when the GPS provider
// is on, else RESOLUTION_REQUIRED whose resolution opens the location settings (or
// SETTINGS_CHANGE_UNAVAILABLE on a device without GPS). No Play services.
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class SettingsApi {
    SettingsApi() {
    }

    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean present = manager != null && manager.getAllProviders().contains(LocationManager.GPS_PROVIDER);
        boolean usable = present && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        Status status;
        if (usable) {
            status = new Status(LocationSettingsStatusCodes.SUCCESS);
        } else if (present) {
            status = new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } else {
            status = new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE);
        }
        return new PendingResult<>(new LocationSettingsResult(status, new LocationSettingsStates(present, usable)));
    }
}
