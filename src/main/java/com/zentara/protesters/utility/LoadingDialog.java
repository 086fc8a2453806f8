/*
 * Wraps one spinner dialog tied to an activity; showLoading and stop work as a pair, and a second
 * showLoading while one is visible does nothing.
 */
package com.zentara.protesters.utility;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.zentara.protesters.R;

public class LoadingDialog {
    private final Activity activity;
    private Dialog dialog;

    public LoadingDialog(Activity activity) {
        this.activity = activity;
    }

    public void showLoading() {
        // Skips when the activity is null, ending or destroyed, because a window can't be shown on
        // an activity that is gone; also skips when a dialog is already up.
        if (activity == null || activity.isFinishing() || activity.isDestroyed() || (dialog != null && dialog.isShowing())) {
            return;
        }
        dialog = new Dialog(activity);
        dialog.setContentView(R.layout.customloading);
        // Back presses and outside taps can't close it; only stop does.
        dialog.setCancelable(false);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.show();
    }

    public void stop() {
        if (dialog != null && dialog.isShowing() && !activity.isDestroyed()) {
            dialog.dismiss();
        }
        // Cleared even when nothing was dismissed, so the next showLoading builds a fresh dialog.
        dialog = null;
    }
}
