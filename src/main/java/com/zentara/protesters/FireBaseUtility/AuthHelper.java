/*
 * Wraps Firebase Authentication for email sign-in, sign-up, password reset and sign-out, and
 * writes user profile records to the Realtime Database. Each auth method starts an asynchronous
 * Firebase task and reports its outcome through one AuthCallback: onSuccess with the signed-in
 * user, or onFailure with the task's exception. The nested User class is the record shape that
 * insertUser stores and that other code reads back from the database.
 */
package com.zentara.protesters.FireBaseUtility;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

public class AuthHelper {

    /**
     * Shared Firebase singletons; calls on them return at once and complete later through
     * listeners.
     */
    private final FirebaseAuth mAuth;
    private final DatabaseReference mDatabase;

    public AuthHelper() {
        mAuth = FirebaseAuth.getInstance();
        mDatabase = FirebaseDatabase.getInstance().getReference();
    }

    // Sign in with email and password
    public void signInWithEmail(String email, String password, final AuthCallback callback) {
        mAuth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // The user comes from the auth instance's current user, not from the
                            // AuthResult, so it is whoever is signed in when the listener runs.
                            FirebaseUser user = mAuth.getCurrentUser();
                            callback.onSuccess(user);
                        } else {
                            callback.onFailure(task.getException());
                        }
                    }
                });
    }

    // Sign up with email and password
    public void signUpWithEmail(String email, String password, final AuthCallback callback) {
        mAuth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // A successful createUserWithEmailAndPassword also signs the new
                            // account in, so the current user here is the account just created.
                            FirebaseUser user = mAuth.getCurrentUser();
                            callback.onSuccess(user);
                        } else {
                            callback.onFailure(task.getException());
                        }
                    }
                });
    }

    // Password reset
    public void forgotPassword(String email, final AuthCallback callback) {
        mAuth.sendPasswordResetEmail(email)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // Success only means the reset email was accepted for sending, so the
                        // callback must handle a null user.
                        if (task.isSuccessful()) {
                            callback.onSuccess(null); // No user object for this
                        } else {
                            callback.onFailure(task.getException());
                        }
                    }
                });
    }

    // Logout
    public void logout() {
        mAuth.signOut();
    }

    // Callback interface for communicating success/failure
    public interface AuthCallback {
        void onSuccess(FirebaseUser user);

        void onFailure(Exception e);
    }

    /**
     * Plain record mapped to and from the database: the public fields and the no-argument
     * constructor let Firebase serialize it and rebuild it with getValue(User.class).
     */
    public static class User {
        public String userEmail;
        public String developerName;
        public long optedDate;
        public String userId;
        /**
         * Whole-unit counter that ChildAdapter reads and raises by one for each verified test day.
         */
        public int earningBalance;
        public String fcmToken;

        public User() {
        }

        public User(String userEmail, String developerName, long optedDate, String userId, int earningBalance, String fcmToken) {
            this.userEmail = userEmail;
            this.developerName = developerName;
            this.optedDate = optedDate;
            this.userId = userId;
            this.earningBalance = earningBalance;
            this.fcmToken = fcmToken;
        }
    }

    public void insertUser(DatabaseReference databaseRef, User user) {
        // setValue replaces everything stored at databaseRef with this object's fields; the
        // outcome is only printed, so callers get no success or failure signal.
        databaseRef.setValue(user).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                System.out.println("User inserted successfully.");
            } else {
                System.err.println("Failed to insert user: " + task.getException());
            }
        });
    }
}
