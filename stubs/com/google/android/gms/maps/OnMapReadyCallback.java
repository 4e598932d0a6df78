// Stand-in for Google Maps (OnMapReadyCallback); no map service.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
