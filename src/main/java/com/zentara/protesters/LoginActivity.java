/*
 * Signs users in or up with email and password and sends them to HomeActivity, skipping this
 * screen when someone is already signed in. One layout serves both modes: the newUser link toggles
 * the developer-name field and swaps which of the two buttons is visible. Sign-up also fetches the
 * messaging token and stores a user record under Users before opening home. Errors appear in
 * loginSignUpError, and a loading dialog covers the sign-in and sign-up calls until their
 * callbacks run.
 */
package com.zentara.protesters;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zentara.protesters.FireBaseUtility.AuthHelper;
import com.zentara.protesters.utility.LoadingDialog;
import com.zentara.protesters.utility.NetworkChangeReceiver;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessaging;

public class LoginActivity extends AppCompatActivity {

    private EditText etEmail, etPassword;
    private TextInputLayout etDeveloperNameLayout;
    private Button btnSignIn, btnSignUp;
    private TextView newUser, loginSignUpError;
    private AuthHelper authHelper;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked before setContentView, so a signed-in user never sees the form; the return skips
        // the rest of the setup.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            openHome();
            return;
        }
        setContentView(R.layout.activity_login);

        etEmail = findViewById(R.id.etEmail);
        etPassword = findViewById(R.id.etPassword);
        etDeveloperNameLayout = findViewById(R.id.etDeveloperNameLayout);
        btnSignIn = findViewById(R.id.btnSignIn);
        btnSignUp = findViewById(R.id.btnSignUp);
        newUser = findViewById(R.id.newUser);
        loginSignUpError = findViewById(R.id.loginSignUpError);
        TextView tvForgotPassword = findViewById(R.id.tvForgotPassword);
        authHelper = new AuthHelper();
        loadingDialog = new LoadingDialog(this);

        newUser.setOnClickListener(v -> {
            // A visible sign-up button means the form is in sign-up mode; each tap flips all three
            // views to the other mode and hides any old error.
            boolean signingUp = btnSignUp.getVisibility() == View.VISIBLE;
            etDeveloperNameLayout.setVisibility(signingUp ? View.GONE : View.VISIBLE);
            btnSignUp.setVisibility(signingUp ? View.GONE : View.VISIBLE);
            btnSignIn.setVisibility(signingUp ? View.VISIBLE : View.GONE);
            newUser.setText(signingUp ? "New user? Sign Up" : "Already have an account? Sign In");
            loginSignUpError.setVisibility(View.GONE);
        });

        btnSignIn.setOnClickListener(v -> {
            String email = etEmail.getText().toString().trim();
            // The password is trimmed too, so spaces at its ends are not sent.
            String password = etPassword.getText().toString().trim();
            if (email.isEmpty() || password.isEmpty()) {
                showError("Please enter your email and password");
                return;
            }
            // Shown before the async call and stopped in both callbacks, so it does not stay up
            // after a result.
            loadingDialog.showLoading();
            authHelper.signInWithEmail(email, password, new AuthHelper.AuthCallback() {
                @Override
                public void onSuccess(FirebaseUser user) {
                    loadingDialog.stop();
                    openHome();
                }

                @Override
                public void onFailure(Exception e) {
                    loadingDialog.stop();
                    showError(e.getMessage());
                }
            });
        });

        btnSignUp.setOnClickListener(v -> {
            String email = etEmail.getText().toString().trim();
            String password = etPassword.getText().toString().trim();
            String developerName = etDeveloperNameLayout.getEditText().getText().toString().trim();
            // The developer name is checked before email and password, so with every field empty
            // this message is the one shown.
            if (developerName.isEmpty()) {
                showError("Please enter your developer name");
                return;
            }
            if (email.isEmpty() || password.isEmpty()) {
                showError("Please enter your email and password");
                return;
            }
            loadingDialog.showLoading();
            authHelper.signUpWithEmail(email, password, new AuthHelper.AuthCallback() {
                @Override
                public void onSuccess(FirebaseUser user) {
                    // A failed token fetch still completes sign-up, with an empty token stored.
                    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                        String token = task.isSuccessful() ? task.getResult() : "";
                        // Keyed by the new uid, the record takes the email, developer name,
                        // current time, uid, 0 and the token; home opens right after this call
                        // returns, without waiting on a callback.
                        authHelper.insertUser(FirebaseDatabase.getInstance().getReference("Users").child(user.getUid()),
                                new AuthHelper.User(email, developerName, System.currentTimeMillis(), user.getUid(), 0, token));
                        // The dialog stays up until the token task ends, not just until the
                        // sign-up call ends.
                        loadingDialog.stop();
                        openHome();
                    });
                }

                @Override
                public void onFailure(Exception e) {
                    loadingDialog.stop();
                    showError(e.getMessage());
                }
            });
        });

        tvForgotPassword.setOnClickListener(v -> {
            String email = etEmail.getText().toString().trim();
            if (email.isEmpty()) {
                showError("Please enter your email to reset the password");
                return;
            }
            // No loading dialog here; success hides any old error and confirms with a toast.
            authHelper.forgotPassword(email, new AuthHelper.AuthCallback() {
                @Override
                public void onSuccess(FirebaseUser user) {
                    loginSignUpError.setVisibility(View.GONE);
                    Toast.makeText(LoginActivity.this, "Password reset email sent to " + email, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFailure(Exception e) {
                    showError(e.getMessage());
                }
            });
        });
    }

    /**
     * Shared by the validation checks and the failure callbacks; the message stays until the mode
     * toggle or a reset success hides it.
     */
    private void showError(String message) {
        loginSignUpError.setText(message);
        loginSignUpError.setVisibility(View.VISIBLE);
    }

    private void openHome() {
        startActivity(new Intent(this, HomeActivity.class));
        // Finishing removes the login screen, so pressing back from home does not return to it.
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        NetworkChangeReceiver.registerReceiver(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        NetworkChangeReceiver.unregisterReceiver(this);
    }
}
