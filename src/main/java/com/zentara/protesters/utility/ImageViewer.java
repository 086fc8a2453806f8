/*
 * Holds a URL and a context and, on showProfile, opens a full-screen dialog whose image Picasso
 * loads from that URL.
 */
package com.zentara.protesters.utility;

import android.app.Dialog;
import android.content.Context;
import android.widget.ImageView;

import com.zentara.protesters.R;
import com.squareup.picasso.Picasso;

// Shows an image full screen in a dialog
public class ImageViewer {
    private final String url;
    private final Context context;

    public ImageViewer(String url, Context context) {
        this.url = url;
        this.context = context;
    }

    public void showProfile() {
        Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.activity_image_viewer);
        ImageView imageView = dialog.findViewById(R.id.imageViewer);
        // The logo shows until the download finishes.
        Picasso.get().load(url).placeholder(R.drawable.logo).into(imageView);
        // A tap anywhere on the image closes the viewer.
        imageView.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }
}
