/*
 * Static helpers that several screens share: an image upload that reports through a callback, hour
 * differences and date text from millisecond times, opening another app or a web link, and copying
 * to the clipboard. openApp falls back to openWebLink when the package has no launch intent, so an
 * app that is not installed leads to its store page.
 */
package com.zentara.protesters.utility;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.zentara.protesters.FireBaseUtility.RealtimeDBHelper;
import com.google.firebase.auth.FirebaseAuth;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Common {

    /**
     * Receives the download URL on success or the exception's message on failure; on failure a
     * toast has already been shown.
     */
    public interface GenerateLinkCallback {
        void onSuccess(String downloadUrl);

        void onError(String errorMessage);
    }

    // Uploads the image to Storage under the user's folder and hands on its download URL
    public static void generateLink(Context context, Uri imageUri, String folder, GenerateLinkCallback callback) {
        String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        new RealtimeDBHelper().uploadImage(imageUri, userId, folder, new RealtimeDBHelper.ImageUploadCallback() {
            @Override
            public void onSuccess(String imageUrl) {
                callback.onSuccess(imageUrl);
            }

            @Override
            public void onFailure(Exception e) {
                Toast.makeText(context, "Upload failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                callback.onError(e.getMessage());
            }
        });
    }

    public static long getTimeDifferenceInHours(long from, long to) {
        // Integer division truncates toward zero: from 0 to 5,400,000 ms (1.5 hours) gives 1, and
        // a reversed pair gives a negative count.
        return (to - from) / (60 * 60 * 1000);
    }

    public static String convertMillisToFormattedDate(long millis) {
        // A fixed English locale keeps month names and the AM/PM marker the same on every device:
        // day, short month, year, then 12-hour time.
        return new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH).format(new Date(millis));
    }

    // Opens the installed app, or its Play Store page when it isn't installed
    public static void openApp(Context context, String packageName) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launch == null) {
            // The store page goes through the same toast-on-failure path as any other link.
            openWebLink(context, "https://play.google.com/store/apps/details?id=" + packageName);
        } else {
            context.startActivity(launch);
        }
    }

    // True when a viewer for the link was started
    public static boolean openWebLink(Context context, String url) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "No app found to open the link", Toast.LENGTH_SHORT).show();
            // False after the toast, so callers can react when no app handles the link.
            return false;
        }
    }

    public static void copyTextToClipBoard(String text, Activity activity) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip label is fixed; only the text reaches a paste.
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
        Toast.makeText(activity, "Copied to clipboard", Toast.LENGTH_SHORT).show();
    }
}
