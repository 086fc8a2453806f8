/*
 * Checks that the package's launch intent resolves to LoginActivity, and that the activity opens
 * in sign-in mode: email, password and sign-in button shown, sign-up button gone.
 */
package com.zentara.protesters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LauncherTest extends AppTestSupport {

    @Test
    public void launcherStartsOnTheSignInForm() {
        // getLaunchIntentForPackage finds the activity declared for MAIN and LAUNCHER; it returns
        // null when none is declared.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());

        LoginActivity login = start(LoginActivity.class);
        assertTrue(login.findViewById(R.id.etEmail).isShown());
        assertTrue(login.findViewById(R.id.etPassword).isShown());
        assertTrue(login.findViewById(R.id.btnSignIn).isShown());
        assertEquals(View.GONE, login.findViewById(R.id.btnSignUp).getVisibility());
    }
}
