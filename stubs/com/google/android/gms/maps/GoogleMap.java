// Stand-in for Google Maps (GoogleMap): records markers, polylines and camera moves, renders
// nothing; no map service. Tests read the records through getMarkers/getPolylines/getCameraUpdates.
package com.google.android.gms.maps;

import androidx.annotation.VisibleForTesting;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    private final UiSettings uiSettings = new UiSettings();
    private final List<MarkerOptions> markers = new ArrayList<>();
    private final List<PolylineOptions> polylines = new ArrayList<>();
    private final List<CameraUpdate> cameraUpdates = new ArrayList<>();
    private boolean myLocationEnabled;

    GoogleMap() {
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /**
     * There is no location permission check here, unlike Google Maps, which throws
     * SecurityException without the permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        cameraUpdates.add(update);
    }

    /**
     * This is recorded just like moveCamera, and nothing animates.
     */
    public void animateCamera(CameraUpdate update) {
        cameraUpdates.add(update);
    }

    public Marker addMarker(MarkerOptions options) {
        markers.add(options);
        return new Marker(options);
    }

    public Polyline addPolyline(PolylineOptions options) {
        polylines.add(options);
        return new Polyline(options);
    }

    @VisibleForTesting
    public List<MarkerOptions> getMarkers() {
        return markers;
    }

    @VisibleForTesting
    public List<PolylineOptions> getPolylines() {
        return polylines;
    }

    @VisibleForTesting
    public List<CameraUpdate> getCameraUpdates() {
        return cameraUpdates;
    }
}
