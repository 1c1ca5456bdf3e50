// Stand-in for com.google.firebase.database.DatabaseReference (Firebase is not served by Maven Central).
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * A location in the in-memory database. Writes take effect at once; the listeners hear of them
 * later on the main looper.
 */
public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, String[] path) {
        super(database, path, null, false, null);
    }

    /**
     * The path may hold several keys separated by '/'. Keys must not contain '.', '#', '$', '['
     * or ']', as in the real database.
     */
    public DatabaseReference child(String pathString) {
        String[] extra = FirebaseDatabase.splitPath(pathString);
        String[] childPath = new String[path.length + extra.length];
        System.arraycopy(path, 0, childPath, 0, path.length);
        System.arraycopy(extra, 0, childPath, path.length, extra.length);
        return new DatabaseReference(database, childPath);
    }

    /**
     * Replaces the data here. Accepted: null (removes), String, Boolean, numbers (stored as Long,
     * or Double for float and double), Map with String keys, List, enums (by name) and plain Java
     * objects, stored as maps of their getters (see ValueMapper).
     */
    public Task<Void> setValue(Object value) {
        database.write(path, ValueMapper.toNode(value));
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        database.write(path, null);
        return Tasks.forResult(null);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (String key : path) {
            builder.append('/').append(key);
        }
        return builder.length() == 0 ? "/" : builder.toString();
    }
}
