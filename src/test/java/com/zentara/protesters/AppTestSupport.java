/*
 * Base for Robolectric tests: before each test the database and auth are reset and Picasso's
 * content provider is set up. The static helpers seed users and values, read them back, and drain
 * the main looper after each step, since listener callbacks and UI updates arrive on it.
 */
package com.zentara.protesters;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.zentara.protesters.FireBaseUtility.AuthHelper;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The host's part for every test: fresh stand-ins, Picasso's provider, and helpers to seed and read data
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

    @Before
    public void startHost() {
        FirebaseDatabase.reset();
        FirebaseAuth.reset();
        // Picasso.get() takes its context from this provider.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    static void idle() {
        // Runs every task queued on the main looper, so writes, reads and listener callbacks
        // finish before the next line.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Activity> T start(Class<T> activityClass) {
        T activity = Robolectric.buildActivity(activityClass).setup().get();
        idle();
        return activity;
    }

    // An account and its Users record as sign-up makes them; leaves that user signed in
    static String createUser(String email, String name, int balance) {
        // Uses the same fixed password as signIn, so any user created here can sign back in.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The balance seeds earningBalance, and the token is built from the name.
        write("Users/" + uid, new AuthHelper.User(email, name, System.currentTimeMillis(), uid, balance, "token-" + name));
        return uid;
    }

    static void signIn(String email) {
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret1");
    }

    static void write(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
        idle();
    }

    static DataSnapshot read(String path) {
        // A one-slot array lets the anonymous listener hand the snapshot out; it stays null if the
        // read is cancelled.
        DataSnapshot[] result = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                result[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return result[0];
    }
}
