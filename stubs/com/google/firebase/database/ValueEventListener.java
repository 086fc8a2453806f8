/* Stand-in for Firebase Realtime Database (com.google.firebase.database.ValueEventListener): called on
   the main looper with the data at a location, first when added and then whenever that data changes. */
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
