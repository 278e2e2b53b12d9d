/*
 * Plain stand-in for the Google Maps renderer (see SupportMapFragment): it draws nothing and keeps
 * the markers, lines, camera and style it is given.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    final List<Marker> marcadores = new ArrayList<>();
    final List<Polyline> lineas = new ArrayList<>();
    CameraUpdate camara;
    MapStyleOptions estilo;

    public Marker addMarker(MarkerOptions options) {
        Marker marcador = new Marker(options);
        marcadores.add(marcador);
        return marcador;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline linea = new Polyline(options, lineas);
        lineas.add(linea);
        return linea;
    }

    public void animateCamera(CameraUpdate update) {
        camara = update;
    }

    public boolean setMapStyle(MapStyleOptions style) {
        estilo = style;
        return true;
    }
}
