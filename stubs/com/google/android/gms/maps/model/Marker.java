/*
 * Plain stand-in for the Google Maps renderer's model (see SupportMapFragment): a marker on the map.
 */
package com.google.android.gms.maps.model;

public class Marker {
    final String titulo;
    private LatLng posicion;
    BitmapDescriptor icono;

    public Marker(MarkerOptions options) {
        titulo = options.titulo;
        posicion = options.posicion;
        icono = options.icono;
    }

    public void setPosition(LatLng latLng) {
        posicion = latLng;
    }

    public LatLng getPosition() {
        return posicion;
    }

    public void setIcon(BitmapDescriptor icon) {
        icono = icon;
    }

    public void showInfoWindow() {
    }
}
