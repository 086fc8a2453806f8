/*
 * Collects an app listing (icon image, name, testing URL, description and tester count), checks
 * it, and saves it under the signed-in user's OwnApps node in Firebase Realtime Database.
 * Submitting runs a chain of callbacks: local checks, then a scan of every user's apps for the
 * same name, then Common.generateLink for the picked image, then a read of developerName, then the
 * insert, a balance change for non-premium users and a move to HomeActivity. The failure branches
 * along that chain stop the loading dialog. The picker result in onActivityResult sets imageUri,
 * which must be non-null before validation passes. The network receiver is registered in onResume
 * and unregistered in onPause.
 */
package com.zentara.protesters;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.zentara.protesters.FireBaseUtility.AuthHelper;
import com.zentara.protesters.FireBaseUtility.RealtimeDBHelper;
import com.zentara.protesters.utility.Common;
import com.zentara.protesters.utility.DialogUtils;
import com.zentara.protesters.utility.LoadingDialog;
import com.zentara.protesters.utility.NetworkChangeReceiver;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;

public class UploadAppActivity extends AppCompatActivity {

    private CircleImageView ivAppImage;
    private TextInputEditText etURL, etAppName, etDescription, etNumberOfTesters;
    private Button btnSubmit;
    /**
     * Matched in onActivityResult so that only the image picker's result sets the icon.
     */
    private static final int PICK_IMAGE_REQUEST = 1;
    /**
     * Null until a pick succeeds, and validation rejects a null value.
     */
    private Uri imageUri;
    private RealtimeDBHelper dbHelper;
    private FirebaseUser currentUser;
    private LoadingDialog loadingDialog;
    /**
     * Submission stays blocked while this box is unticked; the unticked case shows a dialog
     * instead of a field error.
     */
    CheckBox emailAdded;

    static boolean appExist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_upload_app);

        dbHelper = new RealtimeDBHelper();
        // Read once when the screen is created; getUid is called on it throughout the submit
        // chain, so a signed-in user is a precondition.
        currentUser = FirebaseAuth.getInstance().getCurrentUser();
        loadingDialog = new LoadingDialog(this);

        ivAppImage = findViewById(R.id.ivAppImage);
        etURL = findViewById(R.id.etURL);
        etAppName = findViewById(R.id.etAppName);
        etDescription = findViewById(R.id.etDescription);
        etNumberOfTesters = findViewById(R.id.etNumberOfTesters);
        btnSubmit = findViewById(R.id.btnSubmit);
        emailAdded=findViewById(R.id.emailAdded);

        //Ad ..............................
        AdView mAdView = findViewById(R.id.adViewAppupload);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Open file chooser when the image is clicked
        ivAppImage.setOnClickListener(v -> openFileChooser());

        // Submit button click listener
        btnSubmit.setOnClickListener(v -> {

            // Shown before validation because the final check waits on a database read; each
            // branch that ends the flow must stop it.
            loadingDialog.showLoading();
            // Validate inputs and check if the app name exists globally
            validateInputsAndProceed(isValid -> {
                if (isValid) {
                    // Generate the link for the app icon
                    Common.generateLink(this, imageUri, "AppIcons", new Common.GenerateLinkCallback() {
                        @Override
                        public void onSuccess(String imageUrl) {

                            // Fetch developerName
                            dbHelper.getProperty(
                                    FirebaseDatabase.getInstance().getReference("Users").child(currentUser.getUid()),
                                    "developerName",
                                    new RealtimeDBHelper.PropertyCallback() {
                                        @Override
                                        public void onSuccess(Object value) {
                                            // Proceed with inserting the app into user's database
                                            dbHelper.insertUserApp(
                                                    FirebaseDatabase.getInstance().getReference()
                                                            .child("Users")
                                                            .child(currentUser.getUid())
                                                            .child("OwnApps")
                                                            .child(etAppName.getText().toString().trim()),
                                                    new RealtimeDBHelper.UserAppWithTester(
                                                            etAppName.getText().toString().trim(),
                                                            Integer.parseInt(etNumberOfTesters.getText().toString()), // Parse string to integer
                                                            imageUrl,
                                                            0,
                                                            currentUser.getUid(),
                                                            value.toString(),
                                                            etURL.getText().toString(),
                                                            System.currentTimeMillis(),
                                                            etDescription.getText().toString().trim()
                                                    )
                                            );

                                            // Runs right after insertUserApp is called, with no
                                            // result from the insert to wait on; the balance read
                                            // and write happen in their own callback.
                                            deductCashFromUserAccount();

                                            // Stopped before navigation, because finish() ends
                                            // this screen.
                                            loadingDialog.stop();

                                            // Navigate to the homepage
                                            navigateToHomepage();
                                        }

                                        @Override
                                        public void onFailure(Exception e) {
                                            loadingDialog.stop();
                                            Toast.makeText(UploadAppActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                            );
                        }

                        @Override
                        public void onError(String message) {
                            loadingDialog.stop();
                            Toast.makeText(UploadAppActivity.this, message, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    loadingDialog.stop();
                }
            });
        });
    }

    private void openFileChooser() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, PICK_IMAGE_REQUEST);
    }

    /**
     * Reads the whole user node once and leaves premium users untouched. For other users it maps
     * the node to AuthHelper.User, takes earningBalance, subtracts 14 and writes the result back.
     * For example, a balance of 20 is written as 6. The update callbacks and onCancelled are
     * empty, so a failed read or write shows nothing to the user.
     */
    private void deductCashFromUserAccount() {

        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference("Users").child(currentUser.getUid());

        // Retrieve the user's current cash value
        databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                boolean isPremium = false;

                // Premium counts only when the child exists and holds true; a missing or null
                // value is treated as not premium.
                if (dataSnapshot.hasChild("premium")) {
                    Boolean premiumValue = dataSnapshot.child("premium").getValue(Boolean.class);
                    isPremium = premiumValue != null && premiumValue;
                }
                if (!isPremium) {
                    int cashBalance= 0;

                    // When the node does not exist the balance starts at 0, so the value written
                    // is -14.
                    if (dataSnapshot.exists()) {
                        // Retrieve the user object from the dataSnapshot
                        AuthHelper.User user = dataSnapshot.getValue(AuthHelper.User.class);

                        cashBalance = user.earningBalance;
                    }
                    //Already fetched the balance. If it was not present in DB, it should be 0
                    cashBalance -= 14;

                    dbHelper.updateProperty(databaseReference, "earningBalance", cashBalance, new RealtimeDBHelper.UpdateCallback() {
                        @Override
                        public void onUpdateSuccess() {
                        }

                        @Override
                        public void onUpdateFailure(Exception e) {
                        }
                    });
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or one with no data URI, leaves imageUri as it was, including null.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null) {
            imageUri = data.getData();
            try {
                // Decoding the image here turns an unreadable file into an IOException and a toast
                // before Picasso shows the preview.
                MediaStore.Images.Media.getBitmap(this.getContentResolver(), imageUri);
                Picasso.get().load(imageUri).into(ivAppImage);

            } catch (IOException e) {
                Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * finish() removes the form from the back stack, so pressing back from HomeActivity does not
     * return to it.
     */
    private void navigateToHomepage() {
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * The checks run in a fixed order and stop at the first one that fails. Every failing branch
     * reports false at once; only the last branch reports later, after the database scan. For
     * example, the name "my.app" fails at the character check, so the URL is never looked at.
     */
    private void validateInputsAndProceed(ValidationCallback callback) {
        String appName = etAppName.getText().toString().trim();
        String appURL = etURL.getText().toString().trim();
        String numberOfTesters = etNumberOfTesters.getText().toString().trim();

        if (imageUri == null) {
            Toast.makeText(this, "Please select an image", Toast.LENGTH_SHORT).show();
            callback.onValidationResult(false);
        } else if (appName.isEmpty()) {
            etAppName.setError("App Name cannot be blank");
            etAppName.requestFocus();
            callback.onValidationResult(false);
        } else if (appName.matches(".*[.#$\\[\\]/].*")) {
            etAppName.setError("App Name cannot contain . # $ [ ] or /");
            etAppName.requestFocus();
            callback.onValidationResult(false);
        } else if (appURL.isEmpty()) {
            etURL.setError("App URL cannot be blank");
            etURL.requestFocus();
            callback.onValidationResult(false);
        } else if (!appURL.contains("testing")) {
            etURL.setError("Not a Valid Test Web URL");
            etURL.requestFocus();
            callback.onValidationResult(false);
        } else if (numberOfTesters.isEmpty()) {
            etNumberOfTesters.setError("Number of Testers cannot be blank");
            etNumberOfTesters.requestFocus();
            callback.onValidationResult(false);
        } else if(!emailAdded.isChecked()){
            DialogUtils.showMessageDialog(this,"Make sure you have added community email(testers-group@mail.example) to tester list in your Play Console");
            callback.onValidationResult(false);
        }else if(Integer.parseInt(numberOfTesters)>12){
            etNumberOfTesters.setError("Number of Testers cannot be more than 12");
            etNumberOfTesters.requestFocus();
            etNumberOfTesters.setText("");
            callback.onValidationResult(false);
        }
        else {
            // Check if the app name already exists globally
            checkIfAppNameExistsGlobally(appName, exists -> {
                if (exists) {
                    Toast.makeText(this, "An App with the same name already exists", Toast.LENGTH_SHORT).show();
                    etAppName.requestFocus();
                    etAppName.setText("");
                    callback.onValidationResult(false);
                } else {
                    callback.onValidationResult(true);
                }
            });
        }
    }

    /**
     * Downloads the whole Users tree once and looks for a child of OwnApps named exactly appName
     * under any user, the current one included. The loop stops at the first match. Key matching is
     * exact, so names that differ only in case count as different.
     */
    private void checkIfAppNameExistsGlobally(String appName, AppNameExistenceCallback callback) {
        DatabaseReference usersRef = FirebaseDatabase.getInstance().getReference("Users");

        usersRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                boolean exists = false;

                // Iterate through each user to check if the app name exists
                for (DataSnapshot userSnapshot : dataSnapshot.getChildren()) {
                    DataSnapshot ownAppsSnapshot = userSnapshot.child("OwnApps");
                    if (ownAppsSnapshot.hasChild(appName)) {
                        exists = true;
                        break; // Exit the loop if the app name exists
                    }
                }

                callback.onExistenceChecked(exists);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // The callback is not called on this path, so the dialog has to be stopped here or
                // it would stay on screen.
                loadingDialog.stop();
                Toast.makeText(UploadAppActivity.this, databaseError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    // Callback interface to return validation result
    public interface ValidationCallback {
        /**
         * Called once for each submit attempt, with true only when every check, the global name
         * check included, has passed.
         */
        void onValidationResult(boolean isValid);
    }

    // Callback interface to return app name existence check result
    public interface AppNameExistenceCallback {
        /**
         * Called once, with true when any user already owns an app with that exact key.
         */
        void onExistenceChecked(boolean exists);
    }
    @Override
    public void onResume() {
        super.onResume();
        // The receiver is active only while the screen is in the foreground, paired with the
        // unregister call in onPause.
        NetworkChangeReceiver.registerReceiver(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        NetworkChangeReceiver.unregisterReceiver(this);
    }
}
