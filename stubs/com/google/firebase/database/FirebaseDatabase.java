/* Stand-in for Firebase Realtime Database (com.google.firebase.database): an in-process JSON tree,
   seeded from /firebase-database-seed.json on the classpath (stubs/firebase-database-seed.json).
   The tree is immutable: every write builds new maps along its path, so snapshots never change.
   Value listeners are called on the main looper with the data at delivery time, and only when the
   data at their location differs from what they were last given. */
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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final String SEED = "/firebase-database-seed.json";
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    private static final Object LOCK = new Object();
    private static final List<Registration> registrations = new ArrayList<>();
    private static Object root = loadSeed();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        // No FirebaseApp is needed here, while Firebase's getInstance throws IllegalStateException
        // when the default FirebaseApp has not been initialized.
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(List.of());
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(Values.segments(path));
    }

    /** For the host (tests): drops every listener and puts the data back to the seed. */
    public static void reset() {
        Object seed = loadSeed();
        synchronized (LOCK) {
            for (Registration r : registrations) r.active = false;
            registrations.clear();
            root = seed;
        }
    }

    static Object read(List<String> path) {
        synchronized (LOCK) {
            return Values.at(root, path);
        }
    }

    /** Applies each (path below base, value) of updates, then notifies the listeners concerned. */
    static void write(List<String> base, Map<String, Object> updates) {
        Map<List<String>, Object> stored = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : updates.entrySet()) {
            List<String> path = new ArrayList<>(base);
            path.addAll(Values.segments(e.getKey()));
            stored.put(path, Values.toStored(e.getValue()));
        }
        List<Registration> concerned = new ArrayList<>();
        synchronized (LOCK) {
            for (Map.Entry<List<String>, Object> e : stored.entrySet()) {
                root = Values.put(root, e.getKey(), 0, e.getValue());
            }
            for (Registration r : registrations) {
                for (List<String> path : stored.keySet()) {
                    if (related(r.path, path)) {
                        concerned.add(r);
                        break;
                    }
                }
            }
        }
        for (Registration r : concerned) post(r);
    }

    static void listen(List<String> path, ValueEventListener listener, boolean once) {
        Registration r = new Registration(path, listener, once);
        synchronized (LOCK) {
            registrations.add(r);
        }
        post(r);
    }

    static void unlisten(List<String> path, ValueEventListener listener) {
        synchronized (LOCK) {
            registrations.removeIf(r -> {
                boolean match = r.listener == listener && r.path.equals(path);
                if (match) r.active = false;
                return match;
            });
        }
    }

    private static boolean related(List<String> a, List<String> b) {
        int n = Math.min(a.size(), b.size());
        return a.subList(0, n).equals(b.subList(0, n));
    }

    private static void post(Registration r) {
        new Handler(Looper.getMainLooper()).post(() -> deliver(r));
    }

    private static void deliver(Registration r) {
        Object now;
        synchronized (LOCK) {
            if (!r.active) return;
            now = Values.at(root, r.path);
            if (r.delivered && Objects.equals(now, r.last)) return;
            r.delivered = true;
            r.last = now;
            if (r.once) {
                r.active = false;
                registrations.remove(r);
            }
        }
        // Only onDataChange is ever called in this stub; Firebase also calls onCancelled, for
        // example when security rules deny the read at this location.
        r.listener.onDataChange(new DataSnapshot(r.path.isEmpty() ? null : r.path.get(r.path.size() - 1), now));
    }

    private static Object loadSeed() {
        try (InputStream in = FirebaseDatabase.class.getResourceAsStream(SEED)) {
            if (in == null) throw new IllegalStateException(SEED + " is not on the classpath");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return Values.toStored(fromJson(new JSONObject(bytes.toString(StandardCharsets.UTF_8))));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read " + SEED, e);
        }
    }

    private static Object fromJson(Object json) throws JSONException {
        if (json instanceof JSONObject o) {
            Map<String, Object> map = new TreeMap<>();
            for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(o.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray a) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) list.add(fromJson(a.get(i)));
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }

    private static final class Registration {
        final List<String> path;
        final ValueEventListener listener;
        final boolean once;
        boolean active = true;
        boolean delivered;
        Object last;

        Registration(List<String> path, ValueEventListener listener, boolean once) {
            this.path = path;
            this.listener = listener;
            this.once = once;
        }
    }
}
