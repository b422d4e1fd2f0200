package com.google.firebase.database;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for a Realtime Database location: a path in its FirebaseDatabase's in-memory tree.
 * setValue writes there (null removes the entry), and a single-value listener gets the value held
 * there at once.
 */
public class DatabaseReference {

    private final FirebaseDatabase database;
    private final String[] path;

    DatabaseReference(FirebaseDatabase database, String[] path) {
        this.database = database;
        this.path = path;
    }

    /** The location below this one; a path with slashes goes down several levels. */
    public DatabaseReference child(String pathString) {
        String[] more = pathString.replaceAll("^/+|/+$", "").split("/+");
        String[] full = Arrays.copyOf(path, path.length + more.length);
        System.arraycopy(more, 0, full, path.length, more.length);
        return new DatabaseReference(database, full);
    }

    public String getKey() {
        return path.length == 0 ? null : path[path.length - 1];
    }

    @SuppressWarnings("unchecked")
    public void setValue(Object value) {
        synchronized (database) {
            if (path.length == 0) {
                database.root.clear();
                if (value instanceof Map) {
                    database.root.putAll((Map<String, Object>) value);
                }
                return;
            }
            Map<String, Object> node = database.root;
            for (int i = 0; i < path.length - 1; i++) {
                Object next = node.get(path[i]);
                if (!(next instanceof Map)) {
                    next = new HashMap<String, Object>();
                    node.put(path[i], next);
                }
                node = (Map<String, Object>) next;
            }
            if (value == null) {
                node.remove(path[path.length - 1]);
            } else {
                node.put(path[path.length - 1], value);
            }
        }
    }

    /** The tree is local, so it is always in sync. */
    public void keepSynced(boolean keepSynced) {
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        listener.onDataChange(new DataSnapshot(getKey(), read()));
    }

    /** Single-value listeners are not kept, so there is nothing to remove. */
    public void removeEventListener(ValueEventListener listener) {
    }

    @SuppressWarnings("unchecked")
    private Object read() {
        synchronized (database) {
            Object node = database.root;
            for (String key : path) {
                if (!(node instanceof Map)) {
                    return null;
                }
                node = ((Map<String, Object>) node).get(key);
            }
            return node;
        }
    }
}
