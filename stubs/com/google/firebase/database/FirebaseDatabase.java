/*
 * Replacement for the Firebase Realtime Database, written for this app (stubs/): one in-memory
 * tree of values for the whole process, seeded from seed.json with the data the server holds.
 * Listeners are called on the main thread after the call that caused them returns.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    /** Nodes are maps of child keys; leaves are String, Boolean, Long or Double. */
    private final Map<String, Object> root = new LinkedHashMap<>();
    private final List<Registration> registrations = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static class Registration {
        final String path;
        final ValueEventListener listener;

        Registration(String path, ValueEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }

    /**
     * Firebase's getInstance needs an initialized FirebaseApp and throws IllegalStateException
     * without one; this stub needs none and fills its tree from seed.json on first use.
     */
    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
            instance.loadSeed();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    private void loadSeed() {
        try (InputStream in = FirebaseDatabase.class.getResourceAsStream("seed.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            write("", fromJson(new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8))));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("seed.json could not be read", e);
        }
    }

    private static Object fromJson(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(fromJson(((JSONArray) json).get(i)));
            return list;
        }
        return json;
    }

    /** Turns a value the app writes into the stored form; an empty map or list becomes null. */
    private static Object store(Object value) {
        if (value instanceof List) {
            Map<String, Object> map = new HashMap<>();
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) map.put(String.valueOf(i), list.get(i));
            value = map;
        }
        if (value instanceof Map) {
            Map<String, Object> node = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = store(entry.getValue());
                if (child != null) node.put(String.valueOf(entry.getKey()), child);
            }
            return node.isEmpty() ? null : node;
        }
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            if (number == Math.rint(number) && !Double.isInfinite(number)) return (long) number;
            return number;
        }
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        // Firebase turns other objects into children through their getters and public fields; this
        // stub accepts only maps, lists, numbers, strings, booleans and null, and throws for
        // anything else.
        throw new IllegalArgumentException("Cannot store " + value.getClass().getName());
    }

    /** The value as the app reads it: children keyed 0..n-1 as an ArrayList, others as a HashMap. */
    static Object toJava(Object stored) {
        if (!(stored instanceof Map)) return stored;
        Map<?, ?> node = (Map<?, ?>) stored;
        boolean isList = true;
        // Here only keys exactly 0 to n-1 make a list; Firebase also returns a list when integer
        // keys have gaps, provided more than half of the slots are filled, and pads the gaps with
        // null.
        for (int i = 0; i < node.size() && isList; i++) isList = node.containsKey(String.valueOf(i));
        if (isList) {
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < node.size(); i++) list.add(toJava(node.get(String.valueOf(i))));
            return list;
        }
        HashMap<String, Object> map = new HashMap<>();
        for (Map.Entry<?, ?> entry : node.entrySet()) map.put((String) entry.getKey(), toJava(entry.getValue()));
        return map;
    }

    private static String[] segments(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    Object read(String path) {
        Object node = root;
        for (String key : segments(path)) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return toJava(node);
    }

    @SuppressWarnings("unchecked")
    void write(String path, Object value) {
        String[] keys = segments(path);
        Object stored = store(value);
        if (keys.length == 0) {
            root.clear();
            if (stored instanceof Map) root.putAll((Map<String, Object>) stored);
        } else {
            List<Map<String, Object>> parents = new ArrayList<>();
            Map<String, Object> node = root;
            for (int i = 0; i < keys.length - 1; i++) {
                parents.add(node);
                Object child = node.get(keys[i]);
                if (!(child instanceof Map)) {
                    child = new LinkedHashMap<String, Object>();
                    node.put(keys[i], child);
                }
                node = (Map<String, Object>) child;
            }
            if (stored == null) node.remove(keys[keys.length - 1]);
            else node.put(keys[keys.length - 1], stored);
            // Nodes left without children no longer exist.
            for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
                parents.get(i).remove(keys[i]);
                node = parents.get(i);
            }
        }
        for (Registration registration : new ArrayList<>(registrations)) {
            String other = registration.path;
            if (other.isEmpty() || path.isEmpty() || other.equals(path)
                    || other.startsWith(path + "/") || path.startsWith(other + "/")) {
                deliver(registration.path, registration.listener, registration);
            }
        }
    }

    void addValueEventListener(String path, ValueEventListener listener) {
        Registration registration = new Registration(path, listener);
        registrations.add(registration);
        deliver(path, listener, registration);
    }

    void removeEventListener(String path, ValueEventListener listener) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration registration = it.next();
            if (registration.path.equals(path) && registration.listener == listener) it.remove();
        }
    }

    /** Calls the listener with the value now at the path, unless its registration is gone by then. */
    void deliver(String path, final ValueEventListener listener, final Registration registration) {
        final DataSnapshot snapshot = new DataSnapshot(read(path));
        post(new Runnable() {
            @Override
            public void run() {
                if (registration == null || registrations.contains(registration)) listener.onDataChange(snapshot);
            }
        });
    }

    void post(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
