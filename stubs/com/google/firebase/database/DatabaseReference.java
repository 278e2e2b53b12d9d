/*
 * Stand-in for the Firebase Realtime Database client (see FirebaseDatabase): a path in the tree.
 */
package com.google.firebase.database;

public class DatabaseReference extends Query {
    private static long ultimaClave;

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
     * A child with a new unique key: the time in milliseconds, raised by one where it would repeat,
     * so that keys sort in the order they were made.
     */
    public DatabaseReference push() {
        synchronized (DatabaseReference.class) {
            ultimaClave = Math.max(System.currentTimeMillis(), ultimaClave + 1);
            return child("-" + ultimaClave);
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
