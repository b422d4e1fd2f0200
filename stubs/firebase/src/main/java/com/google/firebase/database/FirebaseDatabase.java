package com.google.firebase.database;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the Firebase Realtime Database: one in-memory tree of values per database URL,
 * kept for the life of the process and first filled from that URL's entry in data/seed.json (the
 * shared records no exchange call gives). References write into it and reads deliver what it
 * holds at their path.
 */
public class FirebaseDatabase {

    private static final Map<String, FirebaseDatabase> DATABASES = new HashMap<>();

    final Map<String, Object> root = new HashMap<>();

    public static synchronized FirebaseDatabase getInstance(String url) {
        return DATABASES.computeIfAbsent(url, FirebaseDatabase::seeded);
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new String[0]);
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    @SuppressWarnings("unchecked")
    private static FirebaseDatabase seeded(String url) {
        FirebaseDatabase database = new FirebaseDatabase();
        try (Reader in = new InputStreamReader(FirebaseDatabase.class.getResourceAsStream("/stubs/firebase/data/seed.json"), StandardCharsets.UTF_8)) {
            JsonElement tree = JsonParser.parseReader(in).getAsJsonObject().get(url);
            if (tree != null) database.root.putAll((Map<String, Object>) value(tree));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return database;
    }

    /** A JSON value as the database gives it: maps, lists, strings, booleans, Long or Double. */
    private static Object value(JsonElement json) {
        if (json.isJsonObject()) {
            Map<String, Object> map = new HashMap<>();
            json.getAsJsonObject().entrySet().forEach(e -> map.put(e.getKey(), value(e.getValue())));
            return map;
        }
        if (json.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            json.getAsJsonArray().forEach(e -> list.add(value(e)));
            return list;
        }
        if (json.isJsonNull()) return null;
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        if (primitive.isBoolean()) return primitive.getAsBoolean();
        if (primitive.isString()) return primitive.getAsString();
        double number = primitive.getAsDouble();
        return number == Math.rint(number) && !primitive.getAsString().contains(".") ? (Object) primitive.getAsLong() : (Object) number;
    }
}
