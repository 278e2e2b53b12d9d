/*
 * Plain stand-in for the Google Maps renderer's model (see SupportMapFragment): a map style in
 * the Maps style JSON format, read from a raw resource.
 */
package com.google.android.gms.maps.model;

import android.content.Context;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class MapStyleOptions {
    final String json;

    MapStyleOptions(String json) {
        this.json = json;
    }

    public static MapStyleOptions loadRawResourceStyle(Context context, int resourceId) throws Resources.NotFoundException {
        try (InputStream entrada = context.getResources().openRawResource(resourceId)) {
            return new MapStyleOptions(new String(entrada.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new Resources.NotFoundException("raw " + resourceId);
        }
    }
}
