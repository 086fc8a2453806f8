/* Stand-in for Firebase Cloud Storage (com.google.firebase.storage.StorageReference): an object path in
   the local bucket folder. putFile copies the Uri's bytes there; getDownloadUrl gives the copy's file: Uri. */
package com.google.firebase.storage;

import android.content.ContentResolver;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder p = new StringBuilder(path);
        for (String s : pathString.split("/")) {
            if (s.isEmpty()) continue;
            if (s.equals(".") || s.equals("..")) throw new IllegalArgumentException("Invalid storage path: " + pathString);
            if (p.length() > 0) p.append('/');
            p.append(s);
        }
        return new StorageReference(p.toString());
    }

    /** Uploads (copies) the bytes behind uri; the Task's result stands for the upload's snapshot. */
    public Task<Void> putFile(Uri uri) {
        if (path.isEmpty()) return Tasks.forException(new IllegalArgumentException("Can't upload to the root of the bucket"));
        try {
            File target = file();
            File parent = target.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) throw new IOException("Cannot create " + parent);
            File partial = new File(parent, target.getName() + ".part");
            try (InputStream in = open(uri); OutputStream out = new FileOutputStream(partial)) {
                in.transferTo(out);
            }
            if (!partial.renameTo(target)) throw new IOException("Cannot write " + target);
            // This Task is already complete when it is returned, while Firebase's UploadTask runs
            // in the background and reports progress.
            return Tasks.forResult(null);
        } catch (IOException | RuntimeException e) {
            return Tasks.forException(new FirebaseException("Upload of " + uri + " failed: " + e.getMessage(), e));
        }
    }

    public Task<Uri> getDownloadUrl() {
        File file = file();
        // This fails with a plain FirebaseException, where Firebase gives a StorageException with
        // an object-not-found error code.
        if (path.isEmpty() || !file.isFile()) return Tasks.forException(new FirebaseException("Object does not exist at location."));
        return Tasks.forResult(Uri.fromFile(file));
    }

    private File file() {
        return new File(FirebaseStorage.bucket(), path);
    }

    private static InputStream open(Uri uri) throws IOException {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) return new FileInputStream(uri.getPath());
        InputStream in = FirebaseStorage.application().getContentResolver().openInputStream(uri);
        if (in == null) throw new IOException("Cannot open " + uri);
        return in;
    }
}
