/*
 * Stand-in for the Firebase Realtime Database client (see FirebaseDatabase): a read of a path,
 * optionally keeping only the children whose given child equals a value.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads its path on each listener call and on each write the database reports to it, posting a
 * copy to each listener on the main thread; orderByChild only names the field that equalTo
 * compares, and children stay in key order, unlike Firebase, which sorts them by that child.
 */
public class Query {
    final FirebaseDatabase db;
    final String path;
    private final String orden, igual;
    private final List<ValueEventListener> oyentes = new ArrayList<>();

    Query(FirebaseDatabase db, String path, String orden, String igual) {
        this.db = db;
        this.path = path;
        this.orden = orden;
        this.igual = igual;
    }

    public Query equalTo(String value) {
        return new Query(db, path, orden, value);
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        entregar(listener);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        synchronized (db) {
            oyentes.add(listener);
            if (oyentes.size() == 1) {
                db.escuchas.add(this);
            }
        }
        entregar(listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        synchronized (db) {
            for (Query escucha : new ArrayList<>(db.escuchas)) {
                if (escucha.oyentes.remove(listener) && escucha.oyentes.isEmpty()) {
                    db.escuchas.remove(escucha);
                }
            }
        }
    }

    void avisar() {
        for (ValueEventListener listener : new ArrayList<>(oyentes)) {
            entregar(listener);
        }
    }

    private void entregar(final ValueEventListener listener) {
        final DataSnapshot snapshot;
        synchronized (db) {
            Object valor = FirebaseDatabase.copiar(db.leer(path), false);
            // orderByChild(c).equalTo(v) keeps only the children whose c equals v.
            if (igual != null && valor instanceof TreeMap) {
                Iterator<?> hijos = ((TreeMap<?, ?>) valor).values().iterator();
                while (hijos.hasNext()) {
                    Object hijo = hijos.next();
                    if (!(hijo instanceof Map && igual.equals(((Map<?, ?>) hijo).get(orden)))) {
                        hijos.remove();
                    }
                }
            }
            snapshot = new DataSnapshot(clave(), valor);
        }
        db.enPrincipal(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    String clave() {
        String[] partes = FirebaseDatabase.partes(path);
        return partes.length == 0 ? null : partes[partes.length - 1];
    }
}
