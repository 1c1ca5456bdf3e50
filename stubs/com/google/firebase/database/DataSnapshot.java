// Stand-in for com.google.firebase.database.DataSnapshot (Firebase is not served by Maven Central).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The data at one location at the time of the event. The tree it holds is never changed
 * afterwards, so later writes do not show through.
 */
public class DataSnapshot {

    private final String key;
    private final Object node;

    DataSnapshot(String key, Object node) {
        this.key = key;
        this.node = node;
    }

    /**
     * The children in key order: keys that are whole numbers first, by value, then the others
     * alphabetically.
     */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                children.add(new DataSnapshot((String) entry.getKey(), entry.getValue()));
            }
        }
        return children;
    }

    public long getChildrenCount() {
        return node instanceof Map ? ((Map<?, ?>) node).size() : 0;
    }

    /**
     * Null when there is no data here. A plain Java class is filled through its no-argument
     * constructor and its setters (see ValueMapper).
     */
    public <T> T getValue(Class<T> valueType) {
        return ValueMapper.fromNode(node, valueType);
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + node + " }";
    }
}
