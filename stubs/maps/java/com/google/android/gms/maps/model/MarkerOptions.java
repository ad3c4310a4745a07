// Stand-in for the Google Maps SDK class MarkerOptions (keeps what the app gives it, draws nothing).
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    LatLng position;
    boolean flat;
    String title;
    BitmapDescriptor icon;
    float rotation;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions flat(boolean flat) {
        this.flat = flat;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions rotation(float rotation) {
        this.rotation = rotation;
        return this;
    }
}
