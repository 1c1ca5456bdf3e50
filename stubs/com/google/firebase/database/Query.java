// Stand-in for com.google.firebase.database.Query (Firebase is not served by Maven Central).
package com.google.firebase.database;

import java.util.Arrays;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * A location, optionally narrowed by orderByChild(key).equalTo(value) to the children whose child
 * key holds that value. Numbers are compared by value, strings and booleans by equals, and values
 * of different kinds never match. Every callback is delivered later on the main looper.
 */
public class Query {

    final FirebaseDatabase database;
    final String[] path;
    private final String orderByChild;
    private final boolean hasEqualTo;
    private final Object equalToValue;

    Query(FirebaseDatabase database, String[] path, String orderByChild, boolean hasEqualTo,
          Object equalToValue) {
        this.database = database;
        this.path = path;
        this.orderByChild = orderByChild;
        this.hasEqualTo = hasEqualTo;
        this.equalToValue = equalToValue;
    }

    public Query orderByChild(String path) {
        if (path == null) {
            throw new NullPointerException("Key can't be null");
        }
        return new Query(database, this.path, path, hasEqualTo, equalToValue);
    }

    public Query equalTo(String value) {
        return new Query(database, path, orderByChild, true, value);
    }

    public Query equalTo(double value) {
        return new Query(database, path, orderByChild, true, value);
    }

    public Query equalTo(boolean value) {
        return new Query(database, path, orderByChild, true, value);
    }

    /**
     * Fires once with the current data, then again after every write that changes the data this
     * query sees, until removeEventListener is called.
     */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addValueListener(this, listener, false);
        return listener;
    }

    /**
     * Fires once with the current data.
     */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.addValueListener(this, listener, true);
    }

    /**
     * Fires onChildAdded for every child there now, then onChildAdded, onChildChanged and
     * onChildRemoved for later writes, until removeEventListener is called.
     */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.addChildListener(this, listener);
        return listener;
    }

    /**
     * Stops callbacks to this listener that were added on the same location and filter, including
     * ones already waiting on the main looper. A listener that was never added is ignored.
     */
    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        database.removeListener(this, listener);
    }

    boolean sameQueryAs(Query other) {
        return Arrays.equals(path, other.path)
                && equal(orderByChild, other.orderByChild)
                && hasEqualTo == other.hasEqualTo
                && equal(equalToValue, other.equalToValue);
    }

    String lastKey() {
        return path.length == 0 ? null : path[path.length - 1];
    }

    /**
     * What this query sees in the given tree: the node at the path, with the children filtered
     * when orderByChild and equalTo are both set. Null when there is nothing.
     */
    Object select(Object root) {
        Object node = ValueMapper.nodeAt(root, path, path.length);
        if (orderByChild == null || !hasEqualTo) {
            return node;
        }
        if (!(node instanceof Map)) {
            return null;
        }
        String[] childPath = FirebaseDatabase.splitPath(orderByChild);
        NavigableMap<String, Object> filtered = new TreeMap<>(ValueMapper.KEY_ORDER);
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
            Object value = ValueMapper.nodeAt(entry.getValue(), childPath, childPath.length);
            if (matches(value)) {
                filtered.put((String) entry.getKey(), entry.getValue());
            }
        }
        return filtered.isEmpty() ? null : filtered;
    }

    private boolean matches(Object value) {
        if (value instanceof Number && equalToValue instanceof Number) {
            return ((Number) value).doubleValue() == ((Number) equalToValue).doubleValue();
        }
        return value != null && !(value instanceof Map) && value.equals(equalToValue);
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
