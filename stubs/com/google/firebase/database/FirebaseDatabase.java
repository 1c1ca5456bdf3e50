// Stand-in for com.google.firebase.database.FirebaseDatabase (Firebase is not served by Maven Central).
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * A small working tree database in memory, one for the process (one per FirebaseApp, see there).
 * Nothing is sent anywhere and nothing outlives the process. The tree is made of maps that are
 * never changed once stored (a write copies the maps on its path), so snapshots stay as they were.
 * All callbacks are posted to the main looper, as the real client delivers them.
 */
public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    private final FirebaseApp app;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();
    private Object root;

    private FirebaseDatabase(FirebaseApp app) {
        this.app = app;
    }

    /**
     * Never throws, even with no running application, unlike Firebase, whose getInstance() throws
     * when no default FirebaseApp has been initialized.
     */
    public static synchronized FirebaseDatabase getInstance() {
        FirebaseApp current = FirebaseApp.getInstance();
        if (instance == null || instance.app != current) {
            instance = new FirebaseDatabase(current);
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new String[0]);
    }

    static String[] splitPath(String pathString) {
        List<String> keys = new ArrayList<>();
        for (String key : pathString.split("/")) {
            if (key.isEmpty()) {
                continue;
            }
            ValueMapper.checkKey(key);
            keys.add(key);
        }
        return keys.toArray(new String[0]);
    }

    synchronized void write(String[] path, Object node) {
        Object oldRoot = root;
        root = ValueMapper.setAt(oldRoot, path, 0, node);
        if (root == oldRoot) {
            return;
        }
        for (Registration registration : new ArrayList<>(registrations)) {
            if (!registration.once) {
                dispatchChanges(registration, oldRoot, root);
            }
        }
    }

    synchronized void addValueListener(Query query, ValueEventListener listener, boolean once) {
        Registration registration = new Registration(query, listener, null, once);
        registrations.add(registration);
        postValue(registration, query.select(root));
    }

    synchronized void addChildListener(Query query, ChildEventListener listener) {
        Registration registration = new Registration(query, null, listener, false);
        registrations.add(registration);
        NavigableMap<String, Object> children = asMap(query.select(root));
        List<ChildEvent> events = new ArrayList<>();
        for (Map.Entry<String, Object> entry : children.entrySet()) {
            // previousChildName here always follows key order, because asMap builds a key-ordered
            // map, while Firebase uses the query's own order, which for orderByChild without
            // equalTo is by that child's value.
            events.add(new ChildEvent(ChildEvent.ADDED, entry.getKey(), entry.getValue(),
                    children.lowerKey(entry.getKey())));
        }
        postChildEvents(registration, events);
    }

    synchronized void removeListener(Query query, Object listener) {
        for (Registration registration : new ArrayList<>(registrations)) {
            if (registration.listener() == listener && registration.query.sameQueryAs(query)) {
                registration.active = false;
                registrations.remove(registration);
            }
        }
    }

    private synchronized boolean takeForDelivery(Registration registration) {
        if (!registration.active) {
            return false;
        }
        if (registration.once) {
            registration.active = false;
            registrations.remove(registration);
        }
        return true;
    }

    private void dispatchChanges(Registration registration, Object oldRoot, Object newRoot) {
        Object before = registration.query.select(oldRoot);
        Object after = registration.query.select(newRoot);
        if (before == null ? after == null : before.equals(after)) {
            return;
        }
        if (registration.valueListener != null) {
            postValue(registration, after);
            return;
        }
        NavigableMap<String, Object> oldChildren = asMap(before);
        NavigableMap<String, Object> newChildren = asMap(after);
        List<ChildEvent> events = new ArrayList<>();
        for (Map.Entry<String, Object> entry : oldChildren.entrySet()) {
            if (!newChildren.containsKey(entry.getKey())) {
                events.add(new ChildEvent(ChildEvent.REMOVED, entry.getKey(), entry.getValue(), null));
            }
        }
        for (Map.Entry<String, Object> entry : newChildren.entrySet()) {
            Object old = oldChildren.get(entry.getKey());
            String previous = newChildren.lowerKey(entry.getKey());
            if (old == null) {
                events.add(new ChildEvent(ChildEvent.ADDED, entry.getKey(), entry.getValue(), previous));
            } else if (!old.equals(entry.getValue())) {
                events.add(new ChildEvent(ChildEvent.CHANGED, entry.getKey(), entry.getValue(), previous));
            }
        }
        postChildEvents(registration, events);
    }

    private void postValue(final Registration registration, Object node) {
        final DataSnapshot snapshot = new DataSnapshot(registration.query.lastKey(), node);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (takeForDelivery(registration)) {
                    registration.valueListener.onDataChange(snapshot);
                }
            }
        });
    }

    private void postChildEvents(final Registration registration, final List<ChildEvent> events) {
        if (events.isEmpty()) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ChildEvent event : events) {
                    // A listener removed by an earlier callback of this batch hears no more.
                    if (!takeForDelivery(registration)) {
                        return;
                    }
                    DataSnapshot snapshot = new DataSnapshot(event.key, event.node);
                    if (event.kind == ChildEvent.ADDED) {
                        registration.childListener.onChildAdded(snapshot, event.previousKey);
                    } else if (event.kind == ChildEvent.CHANGED) {
                        registration.childListener.onChildChanged(snapshot, event.previousKey);
                    } else {
                        registration.childListener.onChildRemoved(snapshot);
                    }
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static NavigableMap<String, Object> asMap(Object node) {
        if (node instanceof NavigableMap) {
            return (NavigableMap<String, Object>) node;
        }
        return new TreeMap<>(ValueMapper.KEY_ORDER);
    }

    private static final class Registration {
        final Query query;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        final boolean once;
        boolean active = true;

        Registration(Query query, ValueEventListener valueListener,
                     ChildEventListener childListener, boolean once) {
            this.query = query;
            this.valueListener = valueListener;
            this.childListener = childListener;
            this.once = once;
        }

        Object listener() {
            return valueListener != null ? valueListener : childListener;
        }
    }

    private static final class ChildEvent {
        static final int ADDED = 0;
        static final int CHANGED = 1;
        static final int REMOVED = 2;

        final int kind;
        final String key;
        final Object node;
        final String previousKey;

        ChildEvent(int kind, String key, Object node, String previousKey) {
            this.kind = kind;
            this.key = key;
            this.node = node;
            this.previousKey = previousKey;
        }
    }
}
