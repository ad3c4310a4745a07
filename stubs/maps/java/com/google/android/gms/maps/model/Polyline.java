// Stand-in for the Google Maps SDK class Polyline (keeps what the app gives it, draws nothing).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final List<LatLng> points;
    private final List<Polyline> mapPolylines;

    // mapPolylines is the owning map's list, which remove() takes this line out of.
    public Polyline(PolylineOptions options, List<Polyline> mapPolylines) {
        this.points = new ArrayList<>(options.points);
        this.mapPolylines = mapPolylines;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void remove() {
        mapPolylines.remove(this);
    }
}
