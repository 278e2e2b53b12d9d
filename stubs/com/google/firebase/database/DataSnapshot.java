/*
 * Stand-in for the Firebase Realtime Database client (see FirebaseDatabase): the value at a path
 * when it was read, given as the real client gives it (HashMap, ArrayList, String, Long, Double,
 * Boolean), or mapped onto a class through its no-argument constructor and setters.
 */
package com.google.firebase.database;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object valor;

    DataSnapshot(String key, Object valor) {
        this.key = key;
        this.valor = valor;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return FirebaseDatabase.copiar(valor, true);
    }

    public <T> T getValue(Class<T> valueType) {
        if (!(valor instanceof Map)) {
            return valueType.cast(valor);
        }
        try {
            T objeto = valueType.getConstructor().newInstance();
            for (Method metodo : valueType.getMethods()) {
                String nombre = metodo.getName();
                if (nombre.length() > 3 && nombre.startsWith("set") && metodo.getParameterTypes().length == 1) {
                    Object campo = ((Map<?, ?>) valor).get(Character.toLowerCase(nombre.charAt(3)) + nombre.substring(4));
                    if (campo != null) {
                        metodo.invoke(objeto, metodo.getParameterTypes()[0] == String.class ? campo.toString() : campo);
                    }
                }
            }
            return objeto;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> hijos = new ArrayList<>();
        if (valor instanceof Map) {
            for (Map.Entry<?, ?> hijo : ((Map<?, ?>) valor).entrySet()) {
                hijos.add(new DataSnapshot((String) hijo.getKey(), hijo.getValue()));
            }
        }
        return hijos;
    }
}
