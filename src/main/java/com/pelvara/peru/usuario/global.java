package com.pelvara.peru.usuario;

/**
 * App-wide names.
 */
public class global {
    /**
     * Name of the SharedPreferences file that holds the session and the trip under way.
     */
    public static final String nameSesion = "sesion";
}
