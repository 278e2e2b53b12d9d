/*
 * Plain stand-in for the Google Maps renderer's model (see SupportMapFragment): a marker's
 * image, a drawable resource or a bitmap.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public class BitmapDescriptor {
    final int recurso;
    final Bitmap imagen;

    BitmapDescriptor(int recurso, Bitmap imagen) {
        this.recurso = recurso;
        this.imagen = imagen;
    }
}
