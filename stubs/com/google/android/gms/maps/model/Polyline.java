/*
 * Plain stand-in for the Google Maps renderer's model (see SupportMapFragment): a line drawn
 * on a map, which remove() takes off it.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public class Polyline {
    final List<LatLng> puntos;
    private final List<Polyline> mapa;

    public Polyline(PolylineOptions options, List<Polyline> mapa) {
        puntos = options.puntos;
        this.mapa = mapa;
    }

    public void remove() {
        mapa.remove(this);
    }
}
