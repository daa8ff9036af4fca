/*
 * Stand-in for the Firebase Realtime Database's DataSnapshot (see FirebaseDatabase): a copy of the
 * value at one path when it was delivered.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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

    /**
     * @return The value as stored (maps, strings, numbers, booleans), or null where nothing is.
     */
    public Object getValue() {
        return value;
    }

    /**
     * @return The value as the type: a string, number or boolean, or a bean mapped by its setters.
     */
    public <T> T getValue(Class<T> type) {
        return value == null ? null : FirebaseDatabase.MAPPER.convertValue(value, type);
    }

    public DataSnapshot child(String path) {
        List<String> keys = FirebaseDatabase.segments(path);
        return new DataSnapshot(keys.get(keys.size() - 1), FirebaseDatabase.valueAt(value, path));
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) entry.getKey(), entry.getValue()));
            }
        }
        return children;
    }
}
