/*
 * Drives the list of test days, each row showing a day's checkboxes, proof image, submit time and
 * verification mark, with a banner ad after every two days when ads are on. Two database reads
 * decide ads: a one-time read of the user's premium flag and a live AppConfig showAd flag, and
 * each refreshes the whole list. Picking a proof image goes out through the hosting activity, and
 * the picked Uri reaches rows only through setImageUri. A valid Mark Done tap hands the day to the
 * submit listener, and the loading dialog it opens is closed through stopLoading.
 */
package com.zentara.protesters.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.zentara.protesters.FireBaseUtility.RealtimeDBHelper;
import com.zentara.protesters.R;
import com.zentara.protesters.TestingDashboard;
import com.zentara.protesters.enums.Values;
import com.zentara.protesters.interfaces.OnSubmitClickListener;
import com.zentara.protesters.utility.Common;
import com.zentara.protesters.utility.ImageViewer;
import com.zentara.protesters.utility.LoadingDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

public class DayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_AD = 1;
    /**
     * Request code sent with the gallery intent; the hosting activity sees it again in its
     * activity result callback.
     */
    private static final int PICK_IMAGE_REQUEST = 1;
    /**
     * Shared by every instance and row: set true by a touch on either checkbox and reset by the
     * checked-change listeners. This lets touch-driven changes, not the setChecked calls made
     * while binding, launch the app or the store page.
     */
    static boolean isUserInteraction;
    private final OnSubmitClickListener onSubmitClickListener;
    private final Context context;
    private final String userId;
    private final String appName;
    private final String appUrl;
    private List<RealtimeDBHelper.Days> data;
    /**
     * Adapter position of the row whose gallery button was tapped last, -1 until then; setImageUri
     * refreshes this row, and binding shows the picked image only there.
     */
    private int selectedPosition = -1;
    /**
     * The last image picked from the gallery, held once for the adapter rather than per day.
     */
    private Uri imageUri;
    /**
     * While true, every third row is an ad, and both the item count and the data index are
     * adjusted to match.
     */
    private boolean showAds = false; // fetched from Firebase
    /**
     * Once the premium read returns true, later showAd updates are skipped so ads stay off.
     */
    private boolean isPremiumUser = false;
    private FirebaseUser currentUser;
    private LoadingDialog loadingDialog;

    public DayAdapter(List<RealtimeDBHelper.Days> data, Context context, OnSubmitClickListener onSubmitClickListener, String userId, String appName, String appUrl) {
        this.data = data;
        this.context = context;
        this.onSubmitClickListener = onSubmitClickListener;
        this.userId = userId;
        this.appName = appName;
        this.appUrl = appUrl;
        currentUser = FirebaseAuth.getInstance().getCurrentUser();

        // The context must be an Activity, since both this loading dialog and the gallery launch
        // cast it.
        loadingDialog = new LoadingDialog((Activity) context);

        // Without a signed-in user the premium read is skipped, and ads follow the showAd flag
        // alone.
        if (currentUser != null) {
            FirebaseDatabase.getInstance()
                    .getReference("Users")
                    .child(currentUser.getUid())
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            // Resets first so that a missing or null premium child counts as not
                            // premium.
                            isPremiumUser = false;
                            if (snapshot.hasChild("premium")) {
                                Boolean premium = snapshot.child("premium").getValue(Boolean.class);
                                isPremiumUser = premium != null && premium;
                            }

                            if (isPremiumUser) {
                                showAds = false; // Premium users never see ads
                            }

                            notifyDataSetChanged(); // refresh ads handling
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {
                        }
                    });
        }

        // This listener stays attached and reapplies showAd on every change. It may fire before or
        // after the premium read; either way a premium user ends with ads off, because the premium
        // callback clears showAds and later updates are skipped.
        FirebaseDatabase.getInstance().getReference("AppConfig").child("showAd").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (!isPremiumUser) {
                    // A missing value reads as null and counts as false, since only Boolean.TRUE
                    // matches.
                    showAds = Boolean.TRUE.equals(snapshot.getValue(Boolean.class));
                    notifyDataSetChanged();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_AD) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_banner_ad, parent, false);
            return new AdViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_day, parent, false);
            return new DayViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == VIEW_TYPE_AD) {
            AdViewHolder adHolder = (AdViewHolder) holder;
            adHolder.adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                }
            });
            // A fresh ad request is made on every bind of an ad row, including when a recycled ad
            // row scrolls back into view.
            adHolder.adView.loadAd(new AdRequest.Builder().build());
        } else {
            DayViewHolder dayHolder = (DayViewHolder) holder;
            // adjust index if ads are shown
            int dataIndex = showAds ? position - (position / 3) : position;
            // Each group of three positions holds two days and one ad, so position minus
            // position/3 counts the day rows before it: positions 0, 1, 3, 4 and 6 map to days 0,
            // 1, 2, 3 and 4, while 2 and 5 are ads.
            RealtimeDBHelper.Days day = data.get(dataIndex);
            dayHolder.tvDayLabel.setText(day.day);


            // Looks up help text under the day name with spaces turned into underscores, so a day
            // named "Day 1" is looked up as "Day_1". The "null" fallback keeps startsWith from
            // failing when no value exists.
            String helpText = ObjectUtils.firstNonNull(
                    Values.getValuesByName(day.day.replaceAll(" ", "_")),
                    "null"
            );
            // Only text beginning with an asterisk is shown; it is looked up again for display,
            // and it is hidden further down if the day is already submitted.
            if (helpText.startsWith("*")) {
                dayHolder.helpText.setVisibility(View.VISIBLE);
                dayHolder.helpText.setText(Values.getValuesByName(day.day.replaceAll(" ", "_")));
            }else {
                dayHolder.helpText.setVisibility(View.GONE);
            }

            // The stored flags are strings, so anything other than "true" in any letter case
            // leaves the box unchecked.
            dayHolder.cbOpenApp.setChecked(Boolean.parseBoolean(day.getOpenedApp()));
            dayHolder.cbFeedbackProvided.setChecked(Boolean.parseBoolean(day.getFeedBackedProvide()));

            // A date of 0 means no submission time is stored, so the line is hidden.
            if(day.date !=0){
                dayHolder.dateTimeSubmitted.setVisibility(View.VISIBLE);
                dayHolder.dateTimeSubmitted.setText("Submitted on: "+ Common.convertMillisToFormattedDate(day.date));
            }else {
                dayHolder.dateTimeSubmitted.setVisibility(View.GONE);
            }

            // Resetting both image and tag first keeps a recycled row from showing another day's
            // proof. The tag drives validateAndSubmit, which refuses a row still tagged "default".
            dayHolder.ivTestDayProof.setImageResource(R.drawable.logo);
            dayHolder.ivTestDayProof.setTag("default"); // reset tag
            // Picasso loads asynchronously, but the tag becomes "loaded" at once, so a stored
            // proof passes validation without a new pick.
            if (day.proofUrl != null && !day.proofUrl.isEmpty()) {
                Picasso.get().load(day.getProofUrl()).placeholder(R.drawable.logo).into(dayHolder.ivTestDayProof);
                dayHolder.ivTestDayProof.setTag("loaded"); // mark loaded
            }

            // Verified days hide Mark Done with INVISIBLE, which keeps its layout space;
            // unverified days show it.
            if(day.getVerified().equalsIgnoreCase("Yes")){
                dayHolder.verified.setVisibility(View.VISIBLE);
                dayHolder.btnMarkDone.setVisibility(View.INVISIBLE);
            }else {
                dayHolder.verified.setVisibility(View.GONE);
                dayHolder.btnMarkDone.setVisibility(View.VISIBLE);
            }

            // Submitted days lock their inputs, which also removes Mark Done with GONE whatever
            // the verified branch set. The proof image stays visible and clickable for viewing.
            if (day.isSubmitted()) {
                dayHolder.helpText.setVisibility(View.GONE);
                disableFunction(dayHolder);
                dayHolder.ivTestDayProof.setVisibility(View.VISIBLE);
            } else {
                enableFunction(dayHolder);
            }

            // Mark that the next check change comes from the user
            dayHolder.cbOpenApp.setOnTouchListener((v, event) -> {
                isUserInteraction = true;
                return false;
            });
            dayHolder.cbFeedbackProvided.setOnTouchListener((v, event) -> {
                isUserInteraction = true;
                return false;
            });

            // Records which row asked for an image so the Uri later passed to setImageUri lands on
            // it. getAdapterPosition counts ad rows, the same way as the position used in binding.
            dayHolder.imageButton.setOnClickListener(v -> {
                selectedPosition = dayHolder.getAdapterPosition();
                openGallery();
            });

            dayHolder.ivTestDayProof.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ImageViewer imageViewer = new ImageViewer(String.valueOf(imageUri), context);
                        imageViewer.showProfile();
                    } catch (Exception e) {
                        Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Checking the box by touch opens the app named by the last path segment of appUrl,
            // meaning everything after the final "/", or the whole string when there is none.
            // Unchecking only clears the flag.
            dayHolder.cbOpenApp.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isUserInteraction) {
                    if (isChecked) {
                            Common.openApp(context,appUrl.substring(appUrl.lastIndexOf("/") + 1));
                    }
                    isUserInteraction = false;
                }
            });

            // Open the Play Store listing when feedback is checked
            dayHolder.cbFeedbackProvided.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isUserInteraction) {
                    if (isChecked) {

                        // The package id is taken the same way as for opening the app, so
                        // "a/b/com.x" gives "com.x".
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + appUrl.substring(appUrl.lastIndexOf("/") + 1)));
                        context.startActivity(intent);

                    }
                    isUserInteraction = false;
                }
            });

            dayHolder.ivTestDayProof.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // String.valueOf turns a null proof URL into the text "null"; any
                        // exception from the viewer is shown as a toast instead of being thrown.
                        ImageViewer imageViewer = new ImageViewer(String.valueOf(day.proofUrl), context);
                        imageViewer.showProfile();
                    } catch (Exception e) {
                        Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // A valid tap plays the button animation, shows the loading dialog and hands the
            // listener the adapter position (which counts ad rows when ads are on), the day name
            // and both checkbox states. The row is locked at once, before the listener closes the
            // dialog through stopLoading.
            dayHolder.btnMarkDone.setOnClickListener(v -> {
                if (validateAndSubmit(dayHolder)) {
                    dayHolder.btnMarkDone.playAnimation();
                    loadingDialog.showLoading();
                    onSubmitClickListener.onSubmitClick(dayHolder.getAdapterPosition(), day.day, dayHolder.cbOpenApp.isChecked(), dayHolder.cbFeedbackProvided.isChecked()

                    );
                    disableFunction(dayHolder);
                }
            });

            // Shows the gallery pick on the selected row only. Because this runs after the stored
            // proof was applied, a fresh pick replaces it and marks the row "uploaded".
            if (imageUri != null && position == selectedPosition) {
                dayHolder.ivTestDayProof.setImageURI(imageUri);
                dayHolder.ivTestDayProof.setTag("uploaded"); // when user selects new one
            }
        }
    }

    /**
     * Locks a row: Mark Done and the gallery button disappear and both checkboxes stop responding,
     * while the proof image stays enabled for viewing.
     */
    private void disableFunction(DayViewHolder dayHolder) {
        dayHolder.btnMarkDone.setEnabled(false);
        dayHolder.btnMarkDone.setVisibility(View.GONE);
        dayHolder.cbOpenApp.setEnabled(false);
        dayHolder.cbFeedbackProvided.setEnabled(false);
        dayHolder.ivTestDayProof.setEnabled(true);
        dayHolder.imageButton.setEnabled(false);
        dayHolder.imageButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Unlocks a recycled holder that an earlier day may have locked; Mark Done's visibility is
     * left to the verified branch.
     */
    private void enableFunction(DayViewHolder dayHolder) {
        dayHolder.btnMarkDone.setEnabled(true);
        dayHolder.cbOpenApp.setEnabled(true);
        dayHolder.cbFeedbackProvided.setEnabled(true);
        dayHolder.ivTestDayProof.setEnabled(true);
        dayHolder.imageButton.setEnabled(true);
        dayHolder.imageButton.setVisibility(View.VISIBLE);
    }

    /**
     * Asks for any image through ACTION_GET_CONTENT. The cast means this works only inside
     * TestingDashboard, whose activity result callback receives the pick.
     */
    private void openGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        ((TestingDashboard) context).startActivityForResult(intent, PICK_IMAGE_REQUEST);
    }

    /**
     * Checks in order: a proof image must be loaded or picked, then the open-app box must be
     * checked, while the feedback box is optional. Each failure shows a toast and returns false.
     */
    private boolean validateAndSubmit(DayViewHolder holder) {
        if ("default".equals(holder.ivTestDayProof.getTag())) {
            Toast.makeText(context, "Please select an image", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!holder.cbOpenApp.isChecked()) {
            Toast.makeText(context, "Please open App and provide feedback if you can", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    public int getItemCount() {
        // With ads on, one ad row is added per two days, rounding down: 4 days give 6 rows with
        // ads at 2 and 5, and 5 days give 7 rows.
        return showAds ? data.size() + (data.size() / 2) : data.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (showAds) {
            // While ads are on, every third position (2, 5, 8 and so on) is an ad.
            if ((position + 1) % 3 == 0) {
                return VIEW_TYPE_AD;
            }
        }
        return VIEW_TYPE_ITEM;
    }
    // The submit listener calls this when the submission it was handed is over
    public void stopLoading() {
        loadingDialog.stop();
    }

    /**
     * Stores the picked image and rebinds only the row whose gallery button was tapped last.
     */
    public void setImageUri(Uri uri) {
        this.imageUri = uri;
        notifyItemChanged(selectedPosition);
    }

    /**
     * Holds one day row's views, including the verified mark and the Mark Done animation.
     */
    public static class DayViewHolder extends RecyclerView.ViewHolder {
        TextView tvDayLabel;
        TextView helpText;
        CheckBox cbOpenApp, cbFeedbackProvided;
        ImageView ivTestDayProof,verified;
        LottieAnimationView btnMarkDone;
        ImageButton imageButton;
        TextView dateTimeSubmitted;

        public DayViewHolder(@NonNull View itemView) {
            super(itemView);
            tvDayLabel = itemView.findViewById(R.id.tvDayLabel);
            helpText = itemView.findViewById(R.id.helpText);
            cbOpenApp = itemView.findViewById(R.id.cbOpenApp);
            cbFeedbackProvided = itemView.findViewById(R.id.cbFeedbackProvided);
            ivTestDayProof = itemView.findViewById(R.id.ivTestDayProof);
            btnMarkDone = itemView.findViewById(R.id.btnMarkDone);
            imageButton = itemView.findViewById(R.id.ImageButton);
            verified = itemView.findViewById(R.id.verififyed);
            dateTimeSubmitted = itemView.findViewById(R.id.dateTimeSubmitted);
        }
    }

    /**
     * Holds the banner view of an ad row; the banner gets a new request on each bind.
     */
    public static class AdViewHolder extends RecyclerView.ViewHolder {
        AdView adView;

        public AdViewHolder(@NonNull View itemView) {
            super(itemView);
            adView = itemView.findViewById(R.id.adViewRecycler);
        }
    }

}
