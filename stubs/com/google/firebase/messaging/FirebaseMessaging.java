/* Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging.FirebaseMessaging): a
   registration token for this install, made at random once per process and then kept. */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public class FirebaseMessaging {
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    /**
     * New in every process, unlike FCM, whose token survives app restarts.
     */
    private final String token = random(22) + ":APA91b" + random(134);

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }

    private static String random(int length) {
        SecureRandom random = new SecureRandom();
        StringBuilder s = new StringBuilder(length);
        for (int i = 0; i < length; i++) s.append(CHARS.charAt(random.nextInt(CHARS.length())));
        return s.toString();
    }
}
