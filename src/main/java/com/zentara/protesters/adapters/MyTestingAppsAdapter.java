/*
 * Shows the apps the signed-in user is testing and, when ads are on, inserts a banner row after
 * every two app rows. The constructor starts three asynchronous reads: the tester's developerName
 * into a static field, a one-time premium check, and a lasting listener on AppConfig/showAd. The
 * last two set showAds and refresh the whole list. getItemCount, getItemViewType and
 * onBindViewHolder all derive their layout from showAds, so they agree only while it is unchanged
 * between refreshes. Each app row can open the testing dashboard or an issue report, or can opt
 * the user out. Opting out removes both database links between tester and app, lowers the owner's
 * opted-tester count and notifies the owner.
 */
package com.zentara.protesters.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.zentara.protesters.FireBaseUtility.RealtimeDBHelper;
import com.zentara.protesters.R;
import com.zentara.protesters.ReportIssueActivity;
import com.zentara.protesters.TestingDashboard;
import com.zentara.protesters.helper.FCMHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.List;

public class MyTestingAppsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and read back in onCreateViewHolder and
     * onBindViewHolder to pick the layout and the holder class.
     */
    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_AD = 1;
    /**
     * Starts false, so no ad rows appear until the AppConfig flag arrives. It decides the item
     * count, the view types and the mapping from positions to list indexes.
     */
    private boolean showAds = false;
    /**
     * Set by the premium read; while it is true, the showAd listener leaves showAds untouched.
     */
    private boolean isPremiumUser = false;
    private List<RealtimeDBHelper.UserAppWithTester> appList;
    private Context context;
    private FirebaseUser currentUser;
    RealtimeDBHelper dbHelper;
    /**
     * Fixed for the life of the adapter. When false, the opt-out and report buttons are hidden,
     * and a recycled row never needs them shown again.
     */
    private boolean showOption;
    /**
     * Kept so that removeShowAdListener can detach exactly this listener instance.
     */
    private ValueEventListener showAdListener;

    /**
     * Static, so every instance of this adapter shares one value. It is null until getUserName's
     * callback runs and is read when an opt-out notification is built.
     */
    private static String currentUserName;


    /**
     * Holder for app rows; AdViewHolder below holds the banner rows.
     */
    public static class MyTestingAppsViewHolder extends RecyclerView.ViewHolder {
        public CircleImageView ivTestMyAppImage;
        public TextView tvTestMyAppName;
        public TextView tvTestMyAppDeveloperName;
        public LottieAnimationView myAppTestingCompleteTest;
        Button reportIssue;

        LottieAnimationView btnOptOut;
        public CardView myTestAppCardView;

        public MyTestingAppsViewHolder(@NonNull View itemView) {
            super(itemView);
            ivTestMyAppImage = itemView.findViewById(R.id.ivTestMyAppImage);
            tvTestMyAppName = itemView.findViewById(R.id.tvTestMyAppName);
            tvTestMyAppDeveloperName = itemView.findViewById(R.id.tvTestMyAppDeveloperName);
            myAppTestingCompleteTest = itemView.findViewById(R.id.myAppTestingCompleteTest);
            reportIssue = itemView.findViewById(R.id.reportIssue);
            btnOptOut = itemView.findViewById(R.id.btnremove);
            myTestAppCardView = itemView.findViewById(R.id.myTestAppCardView);
        }
    }

    public static class AdViewHolder extends RecyclerView.ViewHolder {
        AdView adView;

        public AdViewHolder(View itemView) {
            super(itemView);
            adView = itemView.findViewById(R.id.adViewRecycler);
        }
    }

    public MyTestingAppsAdapter(Context context, List<RealtimeDBHelper.UserAppWithTester> appList,boolean showOption) {
        this.context = context;
        this.appList = appList;
        this.showOption=showOption;

        currentUser = FirebaseAuth.getInstance().getCurrentUser();
        dbHelper=new RealtimeDBHelper();
        if (currentUser != null) {
            // Fetches the tester's display name ahead of time for use in the opt-out notification.
            getUserName(currentUser.getUid());
        }
        if (currentUser != null) {
            DatabaseReference userDatabase = FirebaseDatabase.getInstance().getReference("Users").child(currentUser.getUid());

            // Fires once. Whichever finishes first, this read or the showAd listener, a premium
            // user ends with showAds false. If showAd comes first it may set true and this read
            // then sets false; if this read comes first, the showAd listener skips its update.
            userDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    isPremiumUser = false; // Default to not premium

                    if (snapshot.hasChild("premium")) {
                        Boolean premiumStatus = snapshot.child("premium").getValue(Boolean.class);

                        if (premiumStatus != null && premiumStatus) {
                            isPremiumUser = true;
                        }
                    }

                    if (isPremiumUser) {
                        showAds = false;
                    }
                    // Refreshes everything, because a change in showAds changes the item count and
                    // the index of every row after the first ad.
                    notifyDataSetChanged();
                }

                @Override
                public void onCancelled(DatabaseError error) {

                }
            });
        }

        // A lasting listener: it fires now and again on every later change to AppConfig/showAd,
        // until removeShowAdListener detaches it.
        showAdListener = FirebaseDatabase.getInstance().getReference("AppConfig").child("showAd").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (!isPremiumUser) {
                    Boolean showAdFlag = snapshot.getValue(Boolean.class);
                    // Boolean.TRUE.equals turns a missing or null flag into false instead of
                    // failing on unboxing.
                    showAds = Boolean.TRUE.equals(showAdFlag);
                    notifyDataSetChanged();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });

    }

    @Override
    public int getItemViewType(int position) {
        // With ads on, positions 2, 5, 8 and so on are ads: (2+1)%3 is 0. So every two app rows
        // are followed by one ad.
        if (showAds && (position + 1) % 3 == 0) {
            return VIEW_TYPE_AD; // Show an ad at every third position
        } else {
            return VIEW_TYPE_ITEM; // Show regular item
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_AD) {
            // Inflate the AdView layout
            View adView = LayoutInflater.from(context).inflate(R.layout.item_banner_ad, parent, false);
            return new AdViewHolder(adView);
        } else {
            // Inflate the normal app item layout
            View view = LayoutInflater.from(context).inflate(R.layout.item_my_testing_apps, parent, false);
            return new MyTestingAppsViewHolder(view);
        }
    }

    private void getUserName(String userId) {

        // The callback writes the shared static name, converting the stored value with toString.
        // Any failure stores "Random Tester" instead.
        dbHelper.getProperty(FirebaseDatabase.getInstance().getReference().child("Users").child(userId), "developerName", new RealtimeDBHelper.PropertyCallback() {
            @Override
            public void onSuccess(Object value) {
                currentUserName = value.toString();
            }
            @Override
            public void onFailure(Exception e) {
                currentUserName = "Random Tester";
            }
        });


    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Recomputes the view type to decide which holder class to cast to; it must match the type
        // this holder was created for.
        if (getItemViewType(position) == VIEW_TYPE_AD) {
            // Load AdView
            AdViewHolder adHolder = (AdViewHolder) holder;
            adHolder.adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Ad loaded successfully
                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    // Ad failed to load
                }
            });
            // A fresh ad request is made each time an ad row is bound, including when a recycled
            // ad row scrolls back into view.
            AdRequest adRequest = new AdRequest.Builder().build();
            adHolder.adView.loadAd(adRequest);
        } else {
            // Bind normal app item
            MyTestingAppsViewHolder itemHolder = (MyTestingAppsViewHolder) holder;
            // Maps a screen position to a list index by subtracting the ads above it. Position 4
            // has 4/3 = 1 ad above and shows appList[3]; position 6 has 2 ads above and shows
            // appList[4]. Ad positions never reach this branch.
            final RealtimeDBHelper.UserAppWithTester app = showAds ? appList.get(position - (position / 3)) : appList.get(position);

            if (!showOption) {
                itemHolder.btnOptOut.setVisibility(View.GONE);
                itemHolder.reportIssue.setVisibility(View.GONE);
            }

            itemHolder.tvTestMyAppName.setText("App Name: " + app.appName);
            itemHolder.tvTestMyAppDeveloperName.setText("Developer Name: " + app.developerName);
            Picasso.get().load(app.imageUrl).placeholder(R.drawable.logo).into(itemHolder.ivTestMyAppImage);


            itemHolder.myAppTestingCompleteTest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(context, TestingDashboard.class);
                    i.putExtra("url", app.appURL);
                    i.putExtra("userId", app.ownerUserId);
                    i.putExtra("appName", app.appName);
                    // The extra key here is "showAd". The value is read from the field at tap time
                    // and sent as "true" or "false".
                    i.putExtra("showAd", String.valueOf(showAds));
                    context.startActivity(i);
                }
            });

            itemHolder.reportIssue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(context, ReportIssueActivity.class);
                    i.putExtra("userId", app.ownerUserId);
                    i.putExtra("appName", app.appName);
                    i.putExtra("developerName", app.developerName);
                    context.startActivity(i);
                }
            });

            itemHolder.btnOptOut.setOnClickListener(v -> {
                SpannableString spannableMessage = new SpannableString("Do you really want to Opt-out from \"" +app.appName+ "\" Testing?");

                // The span starts at the name's first occurrence in the message and its end is
                // exclusive. For a five-letter name that does not appear earlier in the text,
                // start is 36 (the length of the text before the name) and end is 41.
                int start = spannableMessage.toString().indexOf(app.appName);
                int end = start + app.appName.length();
                spannableMessage.setSpan(new StyleSpan(android.graphics.Typeface.BOLD_ITALIC), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableMessage.setSpan(new ForegroundColorSpan(Color.RED), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableMessage.setSpan(new RelativeSizeSpan(1.2f), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Alert dialog for confirmation
                AlertDialog.Builder confirmationDialog = new AlertDialog.Builder(context);
                confirmationDialog.setMessage(spannableMessage);

                // EditText for the required opt-out reason
                EditText reasonInput = new EditText(context);
                reasonInput.setHint("Reason for opting out (required)");
                reasonInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                reasonInput.setMinLines(2);
                reasonInput.setMaxLines(4);

                LinearLayout dialogLayout = new LinearLayout(context);
                dialogLayout.setOrientation(LinearLayout.VERTICAL);
                dialogLayout.setPadding(50, 20, 50, 0);
                dialogLayout.addView(reasonInput);

                confirmationDialog.setView(dialogLayout);

                confirmationDialog.setNegativeButton("No", (dialog1, which1) -> {
                    dialog1.dismiss();
                });

                // A listener added through the builder would close the dialog on every tap. The
                // real listener is attached after show(), so an empty reason can keep the dialog
                // open.
                confirmationDialog.setPositiveButton("Yes Remove me", null);

                AlertDialog dialog = confirmationDialog.create();
                dialog.show();

                // getButton returns the buttons only after show() has created them, which is why
                // these calls follow it.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);

                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v1 -> {
                    String reason = reasonInput.getText().toString().trim();

                    // Input that is only whitespace counts as empty because of the trim; the
                    // dialog stays open with an error shown on the field.
                    if(reason.isEmpty()) {
                        reasonInput.setError("Reason is required");
                        reasonInput.requestFocus();
                        return;
                    }

                    DatabaseReference currentUserRef = FirebaseDatabase.getInstance().getReference("Users").child(currentUser.getUid());

                    DatabaseReference ownerTesterRef = FirebaseDatabase.getInstance().getReference("Users").child(app.ownerUserId).child("OwnApps").child(app.appName).child("Testers").child(currentUser.getUid());

                    // Runs in order: first the tester entry under the owner's app, then, only if
                    // that succeeds, the app under the user's own Testing node. The count update
                    // and the owner notification start only after both removals succeed, and they
                    // run independently of each other.
                    ownerTesterRef.removeValue().addOnCompleteListener(removeTesterTask -> {
                        if (removeTesterTask.isSuccessful()) {
                            currentUserRef.child("Testing").child(app.appName).removeValue().addOnCompleteListener(removeTestingTask -> {
                                if (removeTestingTask.isSuccessful()) {
                                    DatabaseReference ownerRef=FirebaseDatabase.getInstance().getReference("Users").child(app.ownerUserId).child("OwnApps").child(app.appName);
                                    // The owner's current count: this row's copy holds the count of the day the user joined
                                    dbHelper.getProperty(ownerRef, "numberOfOptedTesters", new RealtimeDBHelper.PropertyCallback() {
                                        @Override
                                        public void onSuccess(Object value) {
                                            // Casting through Number accepts whichever numeric
                                            // type the helper returns; a stored count of 5 is
                                            // written back as 4.
                                            int currentCount = ((Number) value).intValue();
                                            int newCount = currentCount - 1;

                                            dbHelper.updateProperty(ownerRef, "numberOfOptedTesters", newCount, new RealtimeDBHelper.UpdateCallback() {
                                                @Override
                                                public void onUpdateSuccess() {
                                                }
                                                @Override
                                                public void onUpdateFailure(Exception e) {
                                                    Toast.makeText(context, "Failed to update the testers count", Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }
                                        @Override
                                        public void onFailure(Exception e) {

                                        }
                                    });

                                    // Reads the owner's fcmToken, which identifies where the
                                    // opt-out notification is sent.
                                    DatabaseReference userRef = FirebaseDatabase.getInstance().getReference().child("Users").child(app.ownerUserId);

                                    dbHelper.getProperty(userRef, "fcmToken", new RealtimeDBHelper.PropertyCallback() {
                                        @Override
                                        public void onSuccess(Object value) {
                                            String fcmToken = value.toString();

                                            // The send runs on a new thread instead of the thread
                                            // delivering this database callback. The message uses
                                            // the shared currentUserName and the trimmed reason.
                                            new Thread(() -> {
                                                try {
                                                    FCMHelper fcmHelper = new FCMHelper();
                                                    fcmHelper.sendNotificationToUser(fcmToken, context,
                                                            "Tester Opt-Out Notification",
                                                            "User " + currentUserName + " has opted out of testing your app " + app.appName + "  reason: "+ reason);
                                                } catch (IOException e) {

                                                }
                                            }).start();
                                        }

                                        @Override
                                        public void onFailure(Exception e) {

                                        }
                                    });
                                } else {
                                    Toast.makeText(context, "Failed to opt out. Please try again.", Toast.LENGTH_SHORT).show();
                                }
                            });

                        } else {
                            Toast.makeText(context, "Failed to opt out. Please try again.", Toast.LENGTH_SHORT).show();
                        }
                    });

                    // Closes as soon as the first removal starts, without waiting for it; the user
                    // learns of a problem only through the failure toasts.
                    dialog.dismiss();
                });

            });

            // Cycles eleven colours by adapter position, ad rows included, so with ads on the
            // colour follows the screen slot rather than the list index. Position 10 gives 0 and
            // the first case; position 0 gives 1.
            int colorIndex = (position + 1) % 11;
            switch (colorIndex) {
                case 0:
                    itemHolder.myTestAppCardView.setCardBackgroundColor(Color.parseColor("#F8F9FA"));
                    break;
                case 1:
                    itemHolder.myTestAppCardView.setCardBackgroundColor(Color.parseColor("#EAF4FC"));
                    break;
                case 2:
                    itemHolder.myTestAppCardView.setCardBackgroundColor(Color.parseColor("#E0E8F9"));
                    break;
                case 3:
                    itemHolder.myTestAppCardView.setCardBackgroundColor(Color.parseColor("#F7D9E3"));
                    break;
                case 4:
                    itemHolder.myTestAppCardView.setCardBackgroundColor(Color.parseColor("#E3FCEC"));
                    break;
                case 5:
                    itemHolder.myTestAppCardView.setCardBackgroundColor(Color.parseColor("#DEE2E6"));
                    break;
                case 6:
                    itemHolder.myTestAppCardView.setCardBackgroundColor(Color.parseColor("#F1F3F5"));
                    break;
                case 7:
                    itemHolder.myTestAppCardView.setCardBackgroundColor(Color.parseColor("#FFF3E0"));
                    break;
                case 8:
                    itemHolder.myTestAppCardView.setCardBackgroundColor(Color.parseColor("#FFEFD5"));
                    break;
                case 9:
                    itemHolder.myTestAppCardView.setCardBackgroundColor(Color.parseColor("#EBF8FF"));
                    break;
                case 10:
                    itemHolder.myTestAppCardView.setCardBackgroundColor(Color.parseColor("#DEE2E6"));
                    break;
            }
        }
    }

    @Override
    public int getItemCount() {
        // Adds one ad per two apps, rounded down. 5 apps give 5 + 2 = 7 rows with ads at 2 and 5;
        // 4 apps give 6 rows with ads at 2 and 5, so the last row is an ad.
        if (showAds) {
            return appList.size() + (appList.size() / 2);
        } else {
            return appList.size();
        }
    }

    // The list's screen calls this when its view goes, so that the "showAd" listener goes with it
    public void removeShowAdListener() {
        FirebaseDatabase.getInstance().getReference("AppConfig").child("showAd").removeEventListener(showAdListener);
    }
}
