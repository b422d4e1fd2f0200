package com.google.firebase.database;

/** Stands in for the Realtime Database's value listener, as the app implements it. */
public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
