// Stand-in for the Google Maps SDK class CameraUpdateFactory (keeps what the app gives it, draws nothing).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    // A null position gives an update that leaves the camera as it is.
    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        if (cameraPosition == null) {
            return new CameraUpdate(null, null);
        }
        return new CameraUpdate(cameraPosition.target, cameraPosition.zoom);
    }

    // Centres on the bounds at the current zoom; nothing is drawn, so the padding is not used.
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(bounds.getCenter(), null);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }
}
