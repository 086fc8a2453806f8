/*
 * The Gson-mapped body of an FCM send, serialised as
 * {"message":{"token":...,"notification":{"title":...,"body":...}}}; callers such as FCMHelper
 * fill the public fields directly.
 */
package com.zentara.protesters.helper;

import com.google.gson.annotations.SerializedName;

public class FCMMessage {

    @SerializedName("message")
    public Message message;

    public static class Message {
        @SerializedName("token")
        public String token;

        @SerializedName("notification")
        public Notification notification;
    }

    public static class Notification {
        @SerializedName("title")
        public String title;

        @SerializedName("body")
        public String body;
    }
}
