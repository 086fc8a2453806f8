/*
 * Lets a signed-in user report an issue on another user's app. The target user id, app name and
 * developer name come from the launching intent. On send, a Notification record is written under
 * that user's node in the Realtime Database, and the user's stored fcmToken is looked up so a push
 * message can be sent to them. The sender's own developerName is fetched once at start and saved
 * in currentUserName for the stored record. A network-change receiver is registered only while the
 * screen is resumed.
 */
package com.zentara.protesters;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.zentara.protesters.FireBaseUtility.RealtimeDBHelper;
import com.zentara.protesters.helper.FCMHelper;
import com.zentara.protesters.utility.LoadingDialog;
import com.zentara.protesters.utility.NetworkChangeReceiver;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.io.IOException;
import java.util.Objects;

public class ReportIssueActivity extends AppCompatActivity {

    /**
     * Set asynchronously by getUserName, which uses "Random Tester" if the lookup fails; it stays
     * null until a callback runs.
     */
    private String currentUserName;
    private EditText etSubject, etDescription;
    LoadingDialog loadingDialog;
    RealtimeDBHelper realtimeDBHelper;
    FirebaseUser currentUser;
    DatabaseReference reference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_report_issue);
        loadingDialog = new LoadingDialog(ReportIssueActivity.this);
        TextView tvUserName = findViewById(R.id.tvUserName);
        etSubject = findViewById(R.id.etSubject);
        etDescription = findViewById(R.id.etDescription);
        Button btnSendReport = findViewById(R.id.btnSendReport);
        reference = FirebaseDatabase.getInstance().getReference();
        currentUser = FirebaseAuth.getInstance().getCurrentUser();
        realtimeDBHelper = new RealtimeDBHelper();
        Intent intent = getIntent();

        // requireNonNull makes the activity throw at creation if any of the three extras is
        // absent, so every caller must pass userId, appName and developerName.
        String userId = Objects.requireNonNull(intent.getStringExtra("userId"));
        String appName = Objects.requireNonNull(intent.getStringExtra("appName"));
        String developerName = Objects.requireNonNull(intent.getStringExtra("developerName"));
        // getSupportActionBar returns null when the theme has no action bar; the resulting
        // exception is ignored and the title simply stays unset.
        try {
            Objects.requireNonNull(getSupportActionBar()).setTitle(appName);
        } catch (Exception e) {
        }
        tvUserName.setText(developerName);
        // Needs a signed-in user; currentUser is dereferenced here without a null check.
        getUserName(currentUser.getUid());

        btnSendReport.setOnClickListener(v -> {
            // The dialog is shown before validation, so the empty-field branch must stop it as
            // well.
            loadingDialog.showLoading();
            String subject = etSubject.getText().toString().trim();
            String description = etDescription.getText().toString().trim();
            if (!subject.isEmpty() && !description.isEmpty()) {
                // sendReport finishes this activity and opens HomeActivity right away, while the
                // token lookup below is still pending.
                sendReport(subject, description, userId, appName);
                realtimeDBHelper.getProperty(reference.child("Users").child(userId),"fcmToken",
                        new RealtimeDBHelper.PropertyCallback() {
                    @Override
                    public void onSuccess(Object value) {
                        // The FCM call does network I/O, which Android forbids on the main thread,
                        // so it runs on its own thread and reports failures back through
                        // runOnUiThread.
                        new Thread(() -> {
                            try {
                                new FCMHelper().sendNotificationToUser( value.toString() ,
                                        ReportIssueActivity.this,
                                        subject, description);
                            } catch (IOException e) {
                                // Toasts must be shown on the main thread
                                runOnUiThread(() -> Toast.makeText(ReportIssueActivity.this,
                                        "Failed to send Notification to App Owner",
                                        Toast.LENGTH_SHORT).show());
                            }
                        }).start();
                        // Stopped as soon as the thread starts, without waiting for the push to
                        // finish.
                        loadingDialog.stop();
                    }

                    @Override
                    public void onFailure(Exception e) {
                        Toast.makeText(ReportIssueActivity.this,"Failed to send Notification to App Owner",
                                Toast.LENGTH_SHORT).show();
                        loadingDialog.stop();
                    }
                });
            } else {
                Toast.makeText(this, "Please fill in all fields", Toast.LENGTH_SHORT).show();
                loadingDialog.stop();
            }
        });
    }

    /**
     * Stores the report at Users/<userId>/Notification/<current millis>, so reports are keyed and
     * roughly ordered by send time.
     */
    private void sendReport(String subject, String description, String userId, String appName) {
        realtimeDBHelper.insertUserApp(
                reference.child("Users").child(userId)
                        .child("Notification").child(String.valueOf(System.currentTimeMillis())),
                new RealtimeDBHelper.Notification(
                        subject,
                        description,
                        appName,
                        currentUserName,
                        System.currentTimeMillis(),
                        currentUser.getUid()
                )
        );

        // Navigation happens as soon as the write is issued; it does not wait for the database to
        // confirm.
        loadingDialog.stop();
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    private void getUserName(String uid) {
        realtimeDBHelper.getProperty(reference.child("Users").child(uid),"developerName", new RealtimeDBHelper.PropertyCallback() {
            @Override
            public void onSuccess(Object value) {
                currentUserName = value.toString();
            }
            @Override
            public void onFailure(Exception e) {
                currentUserName = "Random Tester";
                loadingDialog.stop();
            }
        });
    }
    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so the receiver is only active while the screen
        // is in the foreground.
        NetworkChangeReceiver.registerReceiver(this);
    }
    @Override
    public void onPause() {
        super.onPause();
        NetworkChangeReceiver.unregisterReceiver(this);
    }
}
