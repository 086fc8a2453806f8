/* Stand-in for Firebase Realtime Database (com.google.firebase.database.DatabaseException): thrown for
   an invalid path or a value that can't be stored or converted; DatabaseError.toException() gives one. */
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
