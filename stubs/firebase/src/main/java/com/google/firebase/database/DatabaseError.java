package com.google.firebase.database;

/** Stands in for a Realtime Database failure report; the local tree never fails, so none is made. */
public class DatabaseError {

    private final String message;

    public DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
