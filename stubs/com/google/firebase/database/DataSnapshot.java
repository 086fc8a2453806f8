/* Stand-in for Firebase Realtime Database (com.google.firebase.database.DataSnapshot): the data at one
   location at one moment. It holds a node of the immutable tree, so later writes never change it. */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object node;

    DataSnapshot(String key, Object node) {
        this.key = key;
        this.node = node;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return node != null;
    }

    public Object getValue() {
        return Values.toJava(node);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) Values.convert(node, valueType);
    }

    public DataSnapshot child(String path) {
        List<String> segments = Values.segments(path);
        return new DataSnapshot(segments.isEmpty() ? key : segments.get(segments.size() - 1), Values.at(node, segments));
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    /** Children in Firebase key order. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> e : map.entrySet()) children.add(new DataSnapshot((String) e.getKey(), e.getValue()));
        }
        return children;
    }

    public long getChildrenCount() {
        return node instanceof Map<?, ?> map ? map.size() : 0;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + node + " }";
    }
}
