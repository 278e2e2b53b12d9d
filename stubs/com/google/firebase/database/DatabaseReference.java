/*
 * Stand-in for the Firebase Realtime Database client (see FirebaseDatabase): a path in the tree.
 */
package com.google.firebase.database;

import java.security.SecureRandom;

public class DatabaseReference extends Query {
    private static final String LETRAS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom azar = new SecureRandom();
    private static long ultimaHora;
    private static int secuencia;

    DatabaseReference(FirebaseDatabase db, String path) {
        super(db, path, null, null);
    }

    public DatabaseReference child(String pathString) {
        StringBuilder hijo = new StringBuilder(path);
        for (String parte : FirebaseDatabase.partes(pathString)) {
            if (!parte.isEmpty()) {
                hijo.append(hijo.length() == 0 ? "" : "/").append(parte);
            }
        }
        return new DatabaseReference(db, hijo.toString());
    }

    /**
     * A child with a new unique key: 8 letters of the time in milliseconds, 4 of a counter within
     * the same millisecond and 8 random ones, so that keys sort in the order they were made.
     */
    public DatabaseReference push() {
        StringBuilder clave = new StringBuilder();
        synchronized (DatabaseReference.class) {
            long ahora = Math.max(System.currentTimeMillis(), ultimaHora);
            secuencia = ahora == ultimaHora ? secuencia + 1 : 0;
            ultimaHora = ahora;
            escribirLetras(clave, ahora, 8);
            escribirLetras(clave, secuencia, 4);
        }
        escribirLetras(clave, azar.nextLong() & Long.MAX_VALUE, 8);
        return child(clave.toString());
    }

    private static void escribirLetras(StringBuilder clave, long numero, int cuantas) {
        for (int i = cuantas - 1; i >= 0; i--) {
            clave.append(LETRAS.charAt((int) (numero >>> (6 * i)) & 63));
        }
    }

    public Query orderByChild(String path) {
        return new Query(db, this.path, path, null);
    }

    public void setValue(Object value) {
        db.escribir(path, FirebaseDatabase.copiar(value, false));
    }

    public String getKey() {
        return clave();
    }
}
