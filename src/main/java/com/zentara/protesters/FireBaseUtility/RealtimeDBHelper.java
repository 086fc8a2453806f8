/*
 * Provides data models and generic asynchronous helpers over Firebase Realtime Database and
 * Storage. The models form an inheritance chain, UserAppWithTester to Days to Notification, so a
 * subclass record also carries the base app fields when written. Helpers take a DatabaseReference
 * built by the caller and act on it or on a named child. They report through small callback
 * interfaces: PropertyCallback for reads, UpdateCallback for writes, ChildExistenceCallback for
 * existence checks and ImageUploadCallback for Storage uploads. Writes through insertUserApp only
 * log their result.
 */
package com.zentara.protesters.FireBaseUtility;

import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

public class RealtimeDBHelper {
    static String value;
    private final DatabaseReference mDatabase;
    /**
     * Root of Firebase Storage; uploadImage builds per-user file paths under it.
     */
    private final StorageReference mStorageRef;
public RealtimeDBHelper() {
        mDatabase = FirebaseDatabase.getInstance().getReference();
        mStorageRef = FirebaseStorage.getInstance().getReference();
    }

    /**
     * App listing record; the verification counters start at zero and verifiedStatus at an empty
     * string, and they are written with these values unless set.
     */
    public static class UserAppWithTester {
        public String appName;
        public int numberOfTesters;
        public String imageUrl;
        public int numberOfOptedTesters;
        public String ownerUserId;
        public String developerName;
        public String appURL;
        public long uploadedDate;
        public String description;
        public int totalVerified = 0;
        public int totalDays = 0;
        public boolean isOwnerVerifyingOnTime = false;
        public int verifiedPercent = 0;
        public String verifiedStatus="";

        public UserAppWithTester() {
        }

        /**
         * Leaves the verification counters and status at their field defaults.
         */
        public UserAppWithTester(String appName, int numberOfTesters, String imageUrl, int numberOfOptedTesters, String ownerUserId, String developerName, String appURL, long uploadedDate, String description) {
            this.appName = appName;
            this.numberOfTesters = numberOfTesters;
            this.imageUrl = imageUrl;
            this.numberOfOptedTesters = numberOfOptedTesters;
            this.ownerUserId = ownerUserId;
            this.developerName = developerName;
            this.appURL = appURL;
            this.uploadedDate = uploadedDate;
            this.description = description;
        }
    }

    // Data model for Days
    public static class Days extends UserAppWithTester {
        /**
         * One day's test report. Because Days extends UserAppWithTester, a serialized Days also
         * includes every app field at its default. openedApp and feedBackedProvide hold true or
         * false as text, which ChildAdapter reads with Boolean.parseBoolean, and verified holds
         * text such as "Yes".
         */
        public String verified;
        public String day;
        public String feedBackedProvide;
        public String openedApp;
        public String proofUrl;
        /**
         * Submission time in epoch milliseconds; 0 means nothing was submitted, and ChildAdapter
         * then hides the submitted-on label.
         */
        public long date;
        public boolean submitted;

        public String getVerified() {
            return verified;
        }

        public void setVerified(String verified) {
            this.verified = verified;
        }

        public Days() {
        }

        /**
         * Sets only the day-report fields; inherited app fields keep their defaults.
         */
        public Days(String day, String openedApp, String feedBackedProvide, String proofUrl, String verified, long date, boolean submitted) {
            this.feedBackedProvide = feedBackedProvide;
            this.openedApp = openedApp;
            this.day = day;
            this.proofUrl = proofUrl;
            this.verified = verified;
            this.date = date;
            this.submitted = submitted;
        }

        public String getDay() {
            return day;
        }

        public void setDay(String day) {
            this.day = day;
        }

        public String getFeedBackedProvide() {
            return feedBackedProvide;
        }

        public void setFeedBackedProvide(String feedBackedProvide) {
            this.feedBackedProvide = feedBackedProvide;
        }

        public String getOpenedApp() {
            return openedApp;
        }

        public void setOpenedApp(String openedApp) {
            this.openedApp = openedApp;
        }

        public String getProofUrl() {
            return proofUrl;
        }

        public void setProofUrl(String proofUrl) {
            this.proofUrl = proofUrl;
        }

        public long getDate() {
            return date;
        }

        public void setDate(long date) {
            this.date = date;
        }

        public boolean isSubmitted() {
            return submitted;
        }

        public void setSubmitted(boolean submitted) {
            this.submitted = submitted;
        }
    }

    // Data model for Notification
    public static class Notification extends Days {
        /**
         * Message record stored under a user's Notification node; since it extends Days, a written
         * notification also carries every Days and app field at its default value.
         */
        public String subject;
        public String body;
        public String appName;
        public String reporter;
        public String reporterId;
        public long notificationDate;

        public Notification() {
        }

        /**
         * Argument order differs from field order: notificationDate comes before reporterId.
         */
        public Notification(String subject, String body, String appName, String reporter, long notificationDate, String reporterId) {
            this.subject = subject;
            this.body = body;
            this.appName = appName;
            this.reporter = reporter;
            this.notificationDate = notificationDate;
            this.reporterId = reporterId;
        }
    }

    // Callback interface for communicating success/failure
    public interface ImageUploadCallback {
        /**
         * Receives the download URL of the uploaded file as text.
         */
        void onSuccess(String imageUrl);

        void onFailure(Exception e);
    }

    // Method to insert data
    public void insertUserApp(DatabaseReference databaseRef, UserAppWithTester userApp) {
        // The record replaces whatever is stored at databaseRef; the result is only logged under
        // the RealtimeDBHelper tag.
        databaseRef.setValue(userApp).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                Log.d("RealtimeDBHelper", "App data inserted successfully.");
            } else {
                Log.e("RealtimeDBHelper", "Failed to insert app data: " + task.getException());
            }
        });
    }


    // Method to upload image to Firebase Storage
    public void uploadImage(Uri imageUri, String userId, String folder, final ImageUploadCallback callback) {
        // With a null imageUri nothing is uploaded and neither callback is called.
        if (imageUri != null) {
            // The path is uploads/<userId>/<folder>/<current millis>.jpg, for example
            // uploads/u1/proof/<millis>.jpg, so uploads to the same folder get distinct names
            // unless two fall in the same millisecond; the .jpg suffix is fixed whatever the file
            // type.
            StorageReference fileRef = mStorageRef.child("uploads/" + userId + "/" + folder + "/" + System.currentTimeMillis() + ".jpg");
            // Two steps run in turn: the file is uploaded, then its download URL is requested. A
            // failure in either step reaches onFailure, and only the second step's result reaches
            // onSuccess, as uri.toString().
            fileRef.putFile(imageUri)
                    .addOnSuccessListener(taskSnapshot -> fileRef.getDownloadUrl().addOnSuccessListener(uri -> callback.onSuccess(uri.toString())).addOnFailureListener(callback::onFailure))
                    .addOnFailureListener(callback::onFailure);
        }
    }

    // Method to get a property from Firebase Realtime Database
    public void getProperty(DatabaseReference databaseRef, String propertyName, final PropertyCallback callback) {
        // Reads the child once; a single-value listener is removed after its first result.
        databaseRef.child(propertyName).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    // getValue returns the raw database type, such as String, Long, Boolean or a
                    // Map, so callers convert it themselves, for example with toString.
                    Object value = dataSnapshot.getValue();
                    callback.onSuccess(value);
                } else {
                    // An absent child is reported as a failure, never as a null success.
                    callback.onFailure(new Exception("Property not found"));
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                callback.onFailure(databaseError.toException());
            }
        });
    }

    /**
     * Only a boolean comes back; a cancelled read also reports false, so callers cannot tell
     * missing data from a failed read.
     */
    public interface ChildExistenceCallback {
        void onChildExists(boolean exists);
    }

    public void checkIfChildExists(DatabaseReference databaseRef, String childName, final ChildExistenceCallback callback) {
        databaseRef.child(childName).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    callback.onChildExists(true);
                } else {
                    callback.onChildExists(false);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.e("RealtimeDBHelper", "Database error: " + databaseError.getMessage());
                callback.onChildExists(false);
            }
        });
    }

    // Callback interface for communicating property retrieval success/failure
    public interface PropertyCallback {
        /**
         * Receives only non-null values, because missing data goes to onFailure.
         */
        void onSuccess(Object value);

        void onFailure(Exception e);
    }

    // Method to update a property in Firebase Realtime Database
    public void updateProperty(DatabaseReference databaseRef, String propertyName, Object newValue, final UpdateCallback callback) {
        // setValue replaces the child's whole value; per Firebase, a null newValue deletes the
        // child.
        databaseRef.child(propertyName).setValue(newValue)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        callback.onUpdateSuccess();
                    } else {
                        callback.onUpdateFailure(task.getException());
                    }
                });
    }

    // Callback interface for communicating update success/failure
    public interface UpdateCallback {
        void onUpdateSuccess();

        void onUpdateFailure(Exception e);
    }
}
