// Stand-in for Google Play services fused location (FusedLocationApi): answers from
// android.location.LocationManager (GPS and network providers). Updates go to the listener on the
// given looper (the caller's when none is given) until it is registered again or its client is
// disconnected. No Play services.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

    FusedLocationProviderApi() {
    }

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest last known location of the providers, or null. */
    public Location getLastLocation(GoogleApiClient client) {
        // The connection is not checked here, while the library throws for an unconnected client.
        LocationManager manager = manager(client);
        Location last = null;
        for (String provider : PROVIDERS) {
            if (!manager.getAllProviders().contains(provider)) continue;
            Location l = manager.getLastKnownLocation(provider);
            if (l != null && (last == null || l.getTime() > last.getTime())) last = l;
        }
        return last;
    }

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        Looper looper = Looper.myLooper();
        return requestLocationUpdates(client, request, listener, looper != null ? looper : Looper.getMainLooper());
    }

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener, Looper looper) {
        LocationManager manager = manager(client);
        removeLocationUpdates(client, listener);
        android.location.LocationListener forward = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (client.isConnected()) {
                    listener.onLocationChanged(location);
                } else {
                    // After a disconnect, this forward unhooks itself only at its next fix, so one
                    // more provider report arrives but never reaches the listener.
                    manager.removeUpdates(this);
                }
            }
        };
        synchronized (listeners) {
            listeners.put(listener, forward);
        }
        for (String provider : PROVIDERS) {
            if (!manager.getAllProviders().contains(provider)) continue;
            // Only the interval reaches LocationManager; fastest interval and priority are
            // dropped, and each provider reports on its own rather than fused.
            manager.requestLocationUpdates(provider, request.getInterval(), 0f, forward, looper);
        }
        return new PendingResult<>(new Status(LocationSettingsStatusCodes.SUCCESS));
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forward;
        synchronized (listeners) {
            forward = listeners.remove(listener);
        }
        if (forward != null) manager(client).removeUpdates(forward);
        return new PendingResult<>(new Status(LocationSettingsStatusCodes.SUCCESS));
    }
}
