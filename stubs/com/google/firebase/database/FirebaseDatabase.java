/*
 * Stand-in for the Firebase Realtime Database client, which can't be had here: a small working
 * in-memory database for this process. A tree of values (children in key order), value listeners
 * that hear every write at, above or below their path, and callbacks on the main thread.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    final TreeMap<String, Object> raiz = new TreeMap<>();
    final List<Query> escuchas = new ArrayList<>();
    private final Handler principal = new Handler(Looper.getMainLooper());

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, "").child(path);
    }

    /** The value at a path: a TreeMap for a node, or a leaf; null where nothing is stored. */
    synchronized Object leer(String path) {
        Object nodo = raiz;
        for (String parte : partes(path)) {
            if (!(nodo instanceof TreeMap)) {
                return null;
            }
            nodo = ((TreeMap<?, ?>) nodo).get(parte);
        }
        return nodo;
    }

    @SuppressWarnings("unchecked")
    void escribir(String path, Object valor) {
        synchronized (this) {
            TreeMap<String, Object> nodo = raiz;
            String[] partes = partes(path);
            for (int i = 0; i < partes.length - 1; i++) {
                Object hijo = nodo.get(partes[i]);
                if (!(hijo instanceof TreeMap)) {
                    hijo = new TreeMap<String, Object>();
                    nodo.put(partes[i], hijo);
                }
                nodo = (TreeMap<String, Object>) hijo;
            }
            if (valor == null) {
                nodo.remove(partes[partes.length - 1]);
            } else {
                nodo.put(partes[partes.length - 1], valor);
            }
        }
        for (Query escucha : new ArrayList<>(escuchas)) {
            if (escucha.path.startsWith(path + "/") || path.startsWith(escucha.path + "/")
                    || path.equals(escucha.path)) {
                escucha.avisar();
            }
        }
    }

    void enPrincipal(Runnable tarea) {
        principal.post(tarea);
    }

    /**
     * A deep copy of a value: nodes as TreeMap in the tree (HashMap when handed to the app), lists
     * as ArrayList, whole numbers as Long and other numbers as Double, as the real client keeps
     * them. Copies keep delivered snapshots apart from later writes.
     */
    static Object copiar(Object valor, boolean comoJava) {
        if (valor instanceof Map) {
            Map<String, Object> nodo = comoJava ? new HashMap<String, Object>() : new TreeMap<String, Object>();
            for (Map.Entry<?, ?> hijo : ((Map<?, ?>) valor).entrySet()) {
                nodo.put(hijo.getKey().toString(), copiar(hijo.getValue(), comoJava));
            }
            return nodo;
        }
        if (valor instanceof List) {
            List<Object> lista = new ArrayList<>();
            for (Object elemento : (List<?>) valor) {
                lista.add(copiar(elemento, comoJava));
            }
            return lista;
        }
        if (valor instanceof Integer || valor instanceof Short || valor instanceof Byte) {
            return ((Number) valor).longValue();
        }
        if (valor instanceof Float) {
            return ((Float) valor).doubleValue();
        }
        return valor;
    }

    static String[] partes(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }
}
