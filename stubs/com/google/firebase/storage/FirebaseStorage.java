/* Stand-in for Firebase Cloud Storage (com.google.firebase.storage.FirebaseStorage): the bucket is the
   folder firebase-storage/ in the app's files dir (getFilesDir() of ActivityThread.currentApplication()). */
package com.google.firebase.storage;

import android.app.Application;

import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }

    /** The running application: no call site hands the stand-in a Context. */
    static Application application() {
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            if (app == null) throw new IllegalStateException("No application is running");
            return (Application) app;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No application is running", e);
        }
    }

    static File bucket() {
        return new File(application().getFilesDir(), "firebase-storage");
    }
}
