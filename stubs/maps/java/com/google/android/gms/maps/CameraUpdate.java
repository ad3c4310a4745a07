// Stand-in for the Google Maps SDK class CameraUpdate (keeps what the app gives it, draws nothing).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    // A null target or zoom keeps the camera's current one.
    final LatLng target;
    final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
