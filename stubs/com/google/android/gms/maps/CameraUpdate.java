/*
 * Plain stand-in for the Google Maps renderer (see SupportMapFragment): where the camera goes,
 * a point at a zoom or bounds with a padding.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdate {
    final LatLng centro;
    final float zoom;
    final LatLngBounds limites;

    CameraUpdate(LatLng centro, float zoom, LatLngBounds limites) {
        this.centro = centro;
        this.zoom = zoom;
        this.limites = limites;
    }
}
