/*
 * Shows an alert with the given message and one OK button that just dismisses it; builder dialogs
 * can be cancelled by default.
 */
package com.zentara.protesters.utility;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

public class DialogUtils {
    public static void showMessageDialog(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton("OK", (dialog, which) -> dialog.dismiss())
                .show();
    }
}
