/* Stand-in for Firebase Authentication (com.google.firebase.auth.AuthResult): the outcome of a
   successful sign-in or sign-up with the in-memory FirebaseAuth stand-in. */
package com.google.firebase.auth;

public interface AuthResult {
}
