/*
 * Plain stand-in for the Google Maps renderer's model (see SupportMapFragment).
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects points only; width, color and geodesic are ignored here, unlike Maps, which draws the
 * line with them.
 */
public class PolylineOptions {
    final List<LatLng> puntos = new ArrayList<>();

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng punto : points) {
            puntos.add(punto);
        }
        return this;
    }

    public PolylineOptions width(float width) {
        return this;
    }

    public PolylineOptions color(int color) {
        return this;
    }

    public PolylineOptions geodesic(boolean geodesic) {
        return this;
    }
}
