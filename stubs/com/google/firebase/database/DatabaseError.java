/* Stand-in for Firebase Realtime Database (com.google.firebase.database.DatabaseError): why a listener
   was cancelled. The in-process tree has no access rules, so the stand-in itself never cancels one. */
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + message);
    }
}
