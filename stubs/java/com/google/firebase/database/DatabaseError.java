/*
 * Stand-in for the Firebase Realtime Database's DatabaseError (see FirebaseDatabase). The in-process
 * database never fails, so it makes none.
 */
package com.google.firebase.database;

public class DatabaseError {

    private final String message;

    private DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
