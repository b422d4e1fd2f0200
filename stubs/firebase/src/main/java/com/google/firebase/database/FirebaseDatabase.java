package com.google.firebase.database;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the Firebase Realtime Database: one in-memory tree of values per database URL,
 * kept for the life of the process. References write into it and single-value reads deliver what
 * it holds at their path.
 */
public class FirebaseDatabase {

    private static final Map<String, FirebaseDatabase> DATABASES = new HashMap<>();

    final Map<String, Object> root = new HashMap<>();

    public static synchronized FirebaseDatabase getInstance(String url) {
        return DATABASES.computeIfAbsent(url, key -> new FirebaseDatabase());
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new String[0]);
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }
}
