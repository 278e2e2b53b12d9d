/*
 * Plain stand-in for the Google Maps renderer's model (see SupportMapFragment).
 */
package com.google.android.gms.maps.model;

/**
 * Keeps only position, title and icon; anchor(u, v) is ignored here, unlike Maps, which sets the
 * icon's anchor point.
 */
public class MarkerOptions {
    LatLng posicion;
    String titulo;
    BitmapDescriptor icono;

    public MarkerOptions position(LatLng latLng) {
        posicion = latLng;
        return this;
    }

    public MarkerOptions title(String title) {
        titulo = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        icono = icon;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        return this;
    }
}
