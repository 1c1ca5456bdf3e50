// Stand-in for com.google.firebase.database.ChildEventListener (Firebase is not served by Maven Central).
package com.google.firebase.database;

/**
 * previousChildName is the key of the child before this one in key order, or null for the first.
 * The stand-in never calls onChildMoved or onCancelled.
 */
public interface ChildEventListener {

    void onChildAdded(DataSnapshot dataSnapshot, String previousChildName);

    void onChildChanged(DataSnapshot dataSnapshot, String previousChildName);

    void onChildRemoved(DataSnapshot dataSnapshot);

    void onChildMoved(DataSnapshot dataSnapshot, String previousChildName);

    void onCancelled(DatabaseError databaseError);
}
