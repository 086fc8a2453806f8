/* Stand-in for Firebase Authentication (com.google.firebase.auth.FirebaseUser): an account of the
   in-memory FirebaseAuth stand-in (uid of 28 letters and digits, lower-cased e-mail). */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final String uid;
    volatile String email;

    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public Task<Void> updateEmail(String email) {
        return FirebaseAuth.getInstance().changeEmail(this, email);
    }

    /** Succeeds for an existing account; there is no mail service, so nothing is delivered. */
    public Task<Void> sendEmailVerification() {
        if (!FirebaseAuth.getInstance().isAccount(this)) {
            return FirebaseAuth.fail(FirebaseAuth.NO_USER);
        }
        return Tasks.forResult(null);
    }
}
