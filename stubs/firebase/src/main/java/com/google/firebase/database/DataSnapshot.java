package com.google.firebase.database;

import java.util.Map;

/** Stands in for a Realtime Database read: the key and the value found at a location. */
public class DataSnapshot {

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public boolean exists() {
        return value != null;
    }

    public DataSnapshot child(String childKey) {
        Object child = value instanceof Map ? ((Map<?, ?>) value).get(childKey) : null;
        return new DataSnapshot(childKey, child);
    }
}
