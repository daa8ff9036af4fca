/*
 * Stand-in for the Firebase Realtime Database's Query (see FirebaseDatabase): a path, optionally
 * narrowed to the children whose child under one key equals a value.
 */
package com.google.firebase.database;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Each read filters the current tree anew, with no sorting or limits.
 */
public class Query {

    final FirebaseDatabase database;
    final String path;
    private final String orderByKey;
    private final Object equalToValue;

    Query(FirebaseDatabase database, String path, String orderByKey, Object equalToValue) {
        this.database = database;
        this.path = path;
        this.orderByKey = orderByKey;
        this.equalToValue = equalToValue;
    }

    public Query orderByChild(String key) {
        return new Query(database, path, key, null);
    }

    public Query equalTo(String value) {
        return new Query(database, path, orderByKey, value);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.addListener(this, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(this, listener);
    }

    String getKey() {
        List<String> keys = FirebaseDatabase.segments(path);
        return keys.isEmpty() ? null : keys.get(keys.size() - 1);
    }

    boolean sameAs(Query other) {
        return path.equals(other.path) && Objects.equals(orderByKey, other.orderByKey)
                && Objects.equals(equalToValue, other.equalToValue);
    }

    Object read() {
        Object value = database.get(path);
        // orderByChild without equalTo keeps only the children that lack that key; the real query
        // returns all children, sorted by that child.
        if (orderByKey == null) {
            return value;
        }
        Map<String, Object> matches = new LinkedHashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (entry.getValue() instanceof Map
                        && Objects.equals(((Map<?, ?>) entry.getValue()).get(orderByKey), equalToValue)) {
                    matches.put((String) entry.getKey(), entry.getValue());
                }
            }
        }
        return matches.isEmpty() ? null : matches;
    }
}
