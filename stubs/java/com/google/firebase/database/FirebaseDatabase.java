/*
 * Stand-in for the Firebase Realtime Database, a server that can't be had here: one in-process tree of
 * JSON-like values (maps, strings, numbers, booleans), seeded from stubs/data/database.json. Value
 * listeners get the current value, then every change at, above or below their path, posted to the
 * main looper as the real client does.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Holds the whole tree in memory and hands every snapshot to the main looper. write records each
 * listened value, applies the writes, then posts the new value only to registrations whose value
 * changed. Unlike the real client, there is no server and no security rules.
 */
public class FirebaseDatabase {

    static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private static FirebaseDatabase instance;

    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    /**
     * Starts a fresh database, as seeded, for the next run or test; listeners of the old one are dropped.
     */
    public static synchronized void reset() {
        instance = null;
    }

    private FirebaseDatabase() {
        try (InputStream in = FirebaseDatabase.class.getResourceAsStream("/database.json")) {
            root = MAPPER.readValue(in, LinkedHashMap.class);
        } catch (IOException e) {
            throw new IllegalStateException("stubs/data/database.json cannot be read", e);
        }
        // .info/connected is fixed at true and serverTimeOffset at 0, and neither ever changes;
        // the real client sets them from its live connection and its measured clock skew.
        root = put(root, ".info/connected", true);
        root = put(root, ".info/serverTimeOffset", 0L);
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    /**
     * For tests: the number of value listeners attached at the path.
     */
    public int countListeners(String path) {
        int count = 0;
        for (Registration registration : registrations) {
            if (segments(registration.query.path).equals(segments(path))) {
                count++;
            }
        }
        return count;
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    Object get(String path) {
        return valueAt(root, path);
    }

    static Object valueAt(Object node, String path) {
        for (String key : segments(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    /**
     * Writes each value (null removes) at its path, then tells the listeners whose value changed.
     */
    void write(Map<String, Object> valuesByPath) {
        Map<Registration, Object> before = new HashMap<>();
        for (Registration registration : registrations) {
            before.put(registration, copy(registration.query.read()));
        }
        for (Map.Entry<String, Object> entry : valuesByPath.entrySet()) {
            root = put(root, entry.getKey(), copy(entry.getValue()));
        }
        for (Registration registration : new ArrayList<>(registrations)) {
            Object after = registration.query.read();
            if (!Objects.equals(before.get(registration), after)) {
                deliver(registration, after);
            }
        }
    }

    /**
     * No listener here ever gets onCancelled, because no read is checked against rules; the real
     * client calls it when a read is denied.
     */
    void addListener(Query query, ValueEventListener listener, boolean once) {
        Registration registration = new Registration(query, listener, once);
        if (!once) {
            registrations.add(registration);
        }
        deliver(registration, query.read());
    }

    void removeListener(Query query, ValueEventListener listener) {
        for (Registration registration : new ArrayList<>(registrations)) {
            if (registration.listener == listener && registration.query.sameAs(query)) {
                registrations.remove(registration);
            }
        }
    }

    private void deliver(final Registration registration, Object value) {
        final DataSnapshot snapshot = new DataSnapshot(registration.query.getKey(), copy(value));
        post(new Runnable() {
            @Override
            public void run() {
                if (registration.once || registrations.contains(registration)) {
                    registration.listener.onDataChange(snapshot);
                }
            }
        });
    }

    private static Object copy(Object value) {
        return MAPPER.convertValue(value, Object.class);
    }

    static List<String> segments(String path) {
        List<String> keys = new ArrayList<>(Arrays.asList(path.split("/")));
        keys.removeIf(String::isEmpty);
        return keys;
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, String path, Object value) {
        List<String> keys = segments(path);
        if (keys.isEmpty()) {
            return value instanceof Map && ((Map<?, ?>) value).isEmpty() ? null : value;
        }
        Map<String, Object> map = node instanceof Map ? (Map<String, Object>) node : new LinkedHashMap<>();
        String rest = String.join("/", keys.subList(1, keys.size()));
        Object child = put(map.get(keys.get(0)), rest, value);
        if (child == null) {
            map.remove(keys.get(0));
        } else {
            map.put(keys.get(0), child);
        }
        // an empty node does not exist
        return map.isEmpty() ? null : map;
    }

    private static class Registration {
        final Query query;
        final ValueEventListener listener;
        final boolean once;

        Registration(Query query, ValueEventListener listener, boolean once) {
            this.query = query;
            this.listener = listener;
            this.once = once;
        }
    }
}
