/*
 * Sends a push notification to one device token through the FCM endpoint declared by FCMService.
 * The constructor builds a Retrofit client on the FCM base URL with Gson conversion.
 * sendNotificationToUser gets an OAuth access token from a service-account JSON in the app's
 * assets, fills an FCMMessage, and posts it with a Bearer header.
 */
package com.zentara.protesters.helper;

import android.content.Context;

import com.zentara.protesters.interfaces.FCMService;
import com.google.auth.oauth2.GoogleCredentials;

import java.io.IOException;
import java.io.InputStream;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class FCMHelper {
    private final FCMService fcmService;

    public FCMHelper() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://fcm.googleapis.com/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        fcmService = retrofit.create(FCMService.class);
    }

    public String getAccessToken(Context context) throws IOException {
        // Try-with-resources closes the stream once the credentials are read; a missing asset
        // makes open() throw IOException to the caller.
        try (InputStream serviceAccount = context.getAssets().open("service-account-fcm.json")) {
            GoogleCredentials googleCredentials = GoogleCredentials.fromStream(serviceAccount)
                    .createScoped("https://www.googleapis.com/auth/firebase.messaging");
            // refreshIfExpired fetches a token when none is held yet, so getAccessToken() has a
            // value afterwards; each call re-reads the file and builds fresh credentials.
            googleCredentials.refreshIfExpired();
            return googleCredentials.getAccessToken().getTokenValue();
        }
    }

    /**
     * Blocks on the network for both the token refresh and execute(), so it must run off the
     * Android main thread; a non-2xx reply becomes an IOException carrying the error body.
     */
    public void sendNotificationToUser(String token, Context context, String title, String body) throws IOException {
        String accessToken = getAccessToken(context);

        FCMMessage message = new FCMMessage();
        FCMMessage.Message msg = new FCMMessage.Message();
        msg.token = token;

        FCMMessage.Notification notification = new FCMMessage.Notification();
        notification.title = title;
        notification.body = body;

        msg.notification = notification;
        message.message = msg;

        Call<?> call = fcmService.sendMessage("Bearer " + accessToken, "YOUR_FIREBASE_PROJECT_ID", message);
        Response<?> response = call.execute();

        if (!response.isSuccessful()) {
            throw new IOException("Failed to send FCM message: " + response.errorBody().string());
        }
    }

}
