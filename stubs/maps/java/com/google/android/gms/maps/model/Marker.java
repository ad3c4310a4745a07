// Stand-in for the Google Maps SDK class Marker (keeps what the app gives it, draws nothing).
package com.google.android.gms.maps.model;

public final class Marker {

    private LatLng position;
    private float rotation;
    private BitmapDescriptor icon;
    private String title;
    private boolean flat;
    private Object tag;

    public Marker(MarkerOptions options) {
        position = options.position;
        rotation = options.rotation;
        icon = options.icon;
        title = options.title;
        flat = options.flat;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setFlat(boolean flat) {
        this.flat = flat;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    // Nothing is drawn, so there is no info window to show.
    public void showInfoWindow() {
    }
}
