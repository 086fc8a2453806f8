/*
 * Exercises LoginActivity's sign-in, sign-up and password-reset paths through its real views.
 * Outcomes are checked in three places: the loginSignUpError text or latest toast, the next
 * activity started, and the auth user or its Users/<uid> record. Error cases must start no
 * activity and leave nobody signed in. Users made with createUser are signed out before
 * LoginActivity starts, because a signed-in user is sent straight to HomeActivity, as
 * signedInUserGoesStraightHome shows.
 */
package com.zentara.protesters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestSupport {

    /**
     * Each call overwrites both fields, so every attempt in a test starts from exactly the given
     * text.
     */
    private static void fill(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.etEmail)).setText(email);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
    }

    /**
     * newUser toggles the form into sign-up mode, revealing the name field and sign-up button. The
     * form must therefore be in sign-in mode when this is called.
     */
    private static void signUp(LoginActivity login, String name, String email, String password) {
        login.findViewById(R.id.newUser).performClick();
        ((TextInputLayout) login.findViewById(R.id.etDeveloperNameLayout)).getEditText().setText(name);
        fill(login, email, password);
        login.findViewById(R.id.btnSignUp).performClick();
        idle();
    }

    /**
     * Both forms write their failures into this single TextView, so one helper reads sign-in,
     * sign-up and reset errors.
     */
    private static String error(LoginActivity login) {
        return ((TextView) login.findViewById(R.id.loginSignUpError)).getText().toString();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so a later call sees only a later
     * start, or null.
     */
    private static Intent started(LoginActivity login) {
        return shadowOf(login).getNextStartedActivity();
    }

    @Test
    public void signUpWritesTheUserAndOpensHome() {
        LoginActivity login = start(LoginActivity.class);
        signUp(login, "Asha Dev", "asha@example.com", "secret1");

        assertEquals(HomeActivity.class.getName(), started(login).getComponent().getClassName());
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        DataSnapshot user = read("Users/" + uid);
        assertEquals("asha@example.com", user.child("userEmail").getValue());
        assertEquals("Asha Dev", user.child("developerName").getValue());
        assertEquals(uid, user.child("userId").getValue());
        // earningBalance is stored as a whole number, which the database reads back as a Long,
        // hence 0L.
        assertEquals(0L, user.child("earningBalance").getValue());
        assertTrue(user.child("optedDate").getValue(Long.class) > 0);
        assertFalse(user.child("fcmToken").getValue(String.class).isEmpty());
    }

    @Test
    public void signUpErrorsShowAndStayOnLogin() {
        createUser("taken@example.com", "Taken", 0);
        FirebaseAuth.getInstance().signOut();
        LoginActivity login = start(LoginActivity.class);

        // The empty name is rejected before any auth call, with the app's own message. The next
        // three attempts show the auth service's messages as they come.
        signUp(login, "", "new@example.com", "secret1");
        assertEquals("Please enter your developer name", error(login));
        login.findViewById(R.id.newUser).performClick(); // back to sign in: the next signUp reveals the form again
        signUp(login, "Dev", "not-an-email", "secret1");
        assertEquals("The email address is badly formatted.", error(login));
        login.findViewById(R.id.newUser).performClick();
        // "123" is under the six-character minimum. contains is used because the message carries
        // more text.
        signUp(login, "Dev", "new@example.com", "123");
        assertTrue(error(login).contains("at least 6 characters"));
        login.findViewById(R.id.newUser).performClick();
        signUp(login, "Dev", "taken@example.com", "secret1");
        assertEquals("The email address is already in use by another account.", error(login));

        // None of the four attempts started an activity or left anyone signed in.
        assertNull(started(login));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void signInOpensHome() {
        createUser("ravi@example.com", "Ravi", 0);
        FirebaseAuth.getInstance().signOut();
        LoginActivity login = start(LoginActivity.class);
        fill(login, "ravi@example.com", "secret1");
        login.findViewById(R.id.btnSignIn).performClick();
        idle();

        assertEquals(HomeActivity.class.getName(), started(login).getComponent().getClassName());
        assertEquals("ravi@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
    }

    @Test
    public void signInErrorsShowAndStayOnLogin() {
        createUser("ravi@example.com", "Ravi", 0);
        FirebaseAuth.getInstance().signOut();
        LoginActivity login = start(LoginActivity.class);

        fill(login, "ravi@example.com", "wrong-password");
        login.findViewById(R.id.btnSignIn).performClick();
        idle();
        assertEquals("The password is invalid or the user does not have a password.", error(login));
        fill(login, "nobody@example.com", "secret1");
        login.findViewById(R.id.btnSignIn).performClick();
        idle();
        // startsWith is used because the unknown-user message continues past this prefix.
        assertTrue(error(login).startsWith("There is no user record"));
        // An empty password is caught with the app's own prompt, checked after the two auth
        // failures above.
        fill(login, "ravi@example.com", "");
        login.findViewById(R.id.btnSignIn).performClick();
        idle();
        assertEquals("Please enter your email and password", error(login));

        assertNull(started(login));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    /**
     * Reset uses only the email field. A known address gets a toast naming it, an unknown one gets
     * the auth error, and an empty one gets the app's prompt in the error text.
     */
    @Test
    public void forgotPasswordConfirmsForAKnownEmailOnly() {
        createUser("ravi@example.com", "Ravi", 0);
        FirebaseAuth.getInstance().signOut();
        LoginActivity login = start(LoginActivity.class);

        fill(login, "ravi@example.com", "");
        login.findViewById(R.id.tvForgotPassword).performClick();
        idle();
        assertEquals("Password reset email sent to ravi@example.com", ShadowToast.getTextOfLatestToast());

        fill(login, "nobody@example.com", "");
        login.findViewById(R.id.tvForgotPassword).performClick();
        idle();
        assertTrue(error(login).startsWith("There is no user record"));
        fill(login, "", "");
        login.findViewById(R.id.tvForgotPassword).performClick();
        idle();
        assertEquals("Please enter your email to reset the password", error(login));
    }

    @Test
    public void signedInUserGoesStraightHome() {
        createUser("ravi@example.com", "Ravi", 0);
        // With no signOut, Ravi is still signed in, so during start LoginActivity launches
        // HomeActivity and finishes itself.
        LoginActivity login = start(LoginActivity.class);

        assertTrue(login.isFinishing());
        assertEquals(HomeActivity.class.getName(), started(login).getComponent().getClassName());
    }

    @Test
    public void logOutFromAccountReturnsToLogin() {
        createUser("ravi@example.com", "Ravi", 0);
        HomeActivity home = start(HomeActivity.class);
        home.findViewById(R.id.my_account).performClick();
        idle();
        // Logout opens an AlertDialog. Only its positive button signs out, starts LoginActivity
        // and finishes home.
        home.findViewById(R.id.logout_button).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }
}
