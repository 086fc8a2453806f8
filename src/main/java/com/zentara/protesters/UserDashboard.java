/*
 * Shows a dashboard page bundled with the app in a WebView and passes the user's email, taken from
 * the intent extra, as the URL fragment. It also sizes a backdrop view to the status bar inset so
 * the edge-to-edge layout does not draw under the status bar.
 */
package com.zentara.protesters;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

public class UserDashboard extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_user_dashboard);

        View statusBarBackground = findViewById(R.id.status_bar_bg_buy);
        LinearLayout mainLayout = findViewById(R.id.main);
        // API 30 and later read the status-bar inset by type, and older versions use the
        // system-window top inset. The insets are returned unchanged, so child views still receive
        // them.
        mainLayout.setOnApplyWindowInsetsListener((v, insets) -> {
            int statusBarHeight;

            // Determine the status bar height based on Android version
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // Android 11+
                statusBarHeight = insets.getInsets(WindowInsets.Type.statusBars()).top;
            } else {
                statusBarHeight = insets.getSystemWindowInsetTop();
            }

            // Set status bar height to the height of the background view
            statusBarBackground.getLayoutParams().height = statusBarHeight;
            statusBarBackground.requestLayout();

            return insets; // Return the original insets
        });

        WebView webView = findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        // JavaScript and DOM storage are both enabled for the bundled page's script.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);


        String userEmail = getIntent().getStringExtra("USER_EMAIL");
        // The email is percent-encoded after the #, so the page can read it from the location hash
        // while the file path itself stays unchanged.
        webView.loadUrl("file:///android_asset/dashboard.html#" + Uri.encode(userEmail));
    }

}
