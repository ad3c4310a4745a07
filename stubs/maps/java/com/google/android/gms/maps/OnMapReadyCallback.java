// Stand-in for the Google Maps SDK class OnMapReadyCallback (keeps what the app gives it, draws nothing).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
