/* Stand-in for Firebase Authentication (com.google.firebase.auth.FirebaseAuth): e-mail/password accounts
   kept in memory for the life of the process. Results are completed Tasks; failures carry a
   FirebaseException with a sentence like the service's. No e-mail is ever sent. */
package com.google.firebase.auth;

import android.util.Patterns;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FirebaseAuth {
    static final String BAD_EMAIL = "The email address is badly formatted.";
    static final String EMAIL_IN_USE = "The email address is already in use by another account.";
    private static final String EMPTY = "Given String is empty or null";
    private static final String WEAK_PASSWORD = "The given password is invalid. [ Password should be at least 6 characters ]";
    private static final String WRONG_PASSWORD = "The password is invalid or the user does not have a password.";
    static final String NO_USER = "There is no user record corresponding to this identifier. The user may have been deleted.";
    private static final String UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final Map<String, FirebaseUser> usersByEmail = new HashMap<>();
    private final Map<FirebaseUser, String> passwords = new HashMap<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** For the host (tests): forgets every account and signs out. */
    public static void reset() {
        synchronized (INSTANCE) {
            INSTANCE.usersByEmail.clear();
            INSTANCE.passwords.clear();
            INSTANCE.currentUser = null;
        }
    }

    /**
     * This returns an already completed Task, where Firebase completes it later. A failure here is
     * a plain FirebaseException, whereas Firebase uses subclasses such as
     * FirebaseAuthUserCollisionException or FirebaseAuthWeakPasswordException, so instanceof
     * checks on those never match.
     */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        // An empty or null argument gives a failed Task in this stub; Firebase throws
        // IllegalArgumentException at the call instead.
        if (isEmpty(email) || isEmpty(password)) return fail(EMPTY);
        if (!isEmail(email)) return fail(BAD_EMAIL);
        if (password.length() < 6) return fail(WEAK_PASSWORD);
        if (usersByEmail.containsKey(normalize(email))) return fail(EMAIL_IN_USE);
        FirebaseUser user = new FirebaseUser(newUid(), normalize(email));
        usersByEmail.put(user.getEmail(), user);
        passwords.put(user, password);
        return signedIn(user);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (isEmpty(email) || isEmpty(password)) return fail(EMPTY);
        if (!isEmail(email)) return fail(BAD_EMAIL);
        FirebaseUser user = usersByEmail.get(normalize(email));
        if (user == null) return fail(NO_USER);
        if (!password.equals(passwords.get(user))) return fail(WRONG_PASSWORD);
        return signedIn(user);
    }

    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        if (isEmpty(email)) return fail(EMPTY);
        if (!isEmail(email)) return fail(BAD_EMAIL);
        if (!usersByEmail.containsKey(normalize(email))) return fail(NO_USER);
        return Tasks.forResult(null);
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    /** Moves user to newEmail; called by FirebaseUser.updateEmail. */
    synchronized Task<Void> changeEmail(FirebaseUser user, String newEmail) {
        if (isEmpty(newEmail)) return fail(EMPTY);
        if (!isEmail(newEmail)) return fail(BAD_EMAIL);
        String email = normalize(newEmail);
        FirebaseUser holder = usersByEmail.get(email);
        if (holder != null && holder != user) return fail(EMAIL_IN_USE);
        if (usersByEmail.get(user.getEmail()) != user) return fail(NO_USER);
        usersByEmail.remove(user.getEmail());
        usersByEmail.put(email, user);
        user.email = email;
        return Tasks.forResult(null);
    }

    synchronized boolean isAccount(FirebaseUser user) {
        return usersByEmail.get(user.getEmail()) == user;
    }

    private Task<AuthResult> signedIn(FirebaseUser user) {
        currentUser = user;
        AuthResult result = new AuthResult() { };
        return Tasks.forResult(result);
    }

    static <T> Task<T> fail(String message) {
        return Tasks.forException(new FirebaseException(message));
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static boolean isEmail(String s) {
        return Patterns.EMAIL_ADDRESS.matcher(s).matches();
    }

    private static String normalize(String email) {
        return email.toLowerCase(Locale.ROOT);
    }

    private static String newUid() {
        StringBuilder uid = new StringBuilder(28);
        for (int i = 0; i < 28; i++) uid.append(UID_CHARS.charAt(RANDOM.nextInt(UID_CHARS.length())));
        return uid.toString();
    }
}
