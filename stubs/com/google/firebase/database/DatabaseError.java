// Stand-in for com.google.firebase.database.DatabaseError (Firebase is not served by Maven Central).
package com.google.firebase.database;

/**
 * The in-memory stand-in database never cancels a listener, so it never creates one of these.
 */
public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
