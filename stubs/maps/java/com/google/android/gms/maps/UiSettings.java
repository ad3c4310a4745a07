// Stand-in for the Google Maps SDK class UiSettings (keeps what the app gives it, draws nothing).
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean zoomControlsEnabled = true;
    private boolean compassEnabled = true;
    private boolean myLocationButtonEnabled = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
