/*
 * Stand-in for the Firebase Realtime Database's DatabaseReference (see FirebaseDatabase): reads and
 * writes one path of the in-process tree.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class DatabaseReference extends Query {

    /**
     * How long the stand-in's server takes to acknowledge a write.
     */
    public static final long SERVER_ROUND_TRIP_MS = 100;

    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path, null, null);
    }

    public DatabaseReference child(String childPath) {
        return new DatabaseReference(database, path + "/" + childPath);
    }

    @Override
    public String getKey() {
        return super.getKey();
    }

    /**
     * Stores the value: a map, a bean (as the map of its properties), a string, number or boolean;
     * null removes it.
     */
    public void setValue(Object value) {
        database.write(Collections.singletonMap(path, value));
    }

    public void removeValue() {
        setValue(null);
    }

    public void updateChildren(Map<String, Object> children) {
        updateChildren(children, null);
    }

    public void updateChildren(Map<String, Object> children, final CompletionListener listener) {
        Map<String, Object> valuesByPath = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : children.entrySet()) {
            valuesByPath.put(path + "/" + entry.getKey(), entry.getValue());
        }
        database.write(valuesByPath);
        if (listener != null) {
            // as with the real client, listeners hear the write at once, its completion once the
            // server has acknowledged it, a round trip later
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(null, DatabaseReference.this);
                }
            }, SERVER_ROUND_TRIP_MS);
        }
    }

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }
}
