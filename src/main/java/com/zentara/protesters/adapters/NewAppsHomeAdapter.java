/*
 * Shows a feed of apps that are looking for testers, optionally with a banner ad after every two
 * app rows, and lets the signed-in user join one as a tester. The constructor starts two database
 * reads: a one-time read of the user's premium flag and a lasting listener on the "showAd" config
 * value. Both set showAds and call notifyDataSetChanged, because the item count, the view types
 * and the mapping from position to list index all depend on it. Binding an app row fills it, wires
 * an expand toggle, and wires a join dialog whose confirm writes the tester into the owner's app
 * record and the app into the user's Testing node, then raises the owner's opted count. The screen
 * must call removeShowAdListener when its view goes.
 */
package com.zentara.protesters.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.zentara.protesters.FireBaseUtility.AuthHelper;
import com.zentara.protesters.FireBaseUtility.RealtimeDBHelper;
import com.zentara.protesters.FireBaseUtility.RealtimeDBHelper.UserAppWithTester;
import com.zentara.protesters.R;
import com.zentara.protesters.utility.Common;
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

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NewAppsHomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    /**
     * View type codes that getItemViewType returns and that onCreateViewHolder and
     * onBindViewHolder switch on.
     */
    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_AD = 1;

    private Context context;
    private List<UserAppWithTester> appList;
    /**
     * Starts false, so no ad rows appear until the showAd listener reports true. getItemCount,
     * getItemViewType and onBindViewHolder all read it, so each change to it is followed by
     * notifyDataSetChanged.
     */
    private boolean showAds = false;
    final Set<String> expandedApps = new HashSet<>(); // rows showing their details, by owner and app name
    final Set<String> joinedApps = new HashSet<>(); // apps the user joined from this list
    /**
     * Set only by the one-time premium read. Once true, it keeps showAds false and makes the
     * showAd listener ignore later values, whichever of the two reads arrives first.
     */
    private boolean isPremiumUser = false;
    /**
     * Read once at construction; the join flow builds the user's own node and tester entry from
     * its uid.
     */
    private FirebaseUser currentUser;
    private RealtimeDBHelper dbHelper;
    private AuthHelper authHelper;
    /**
     * Kept so removeShowAdListener can detach this exact listener; the registration stays active
     * until then.
     */
    private ValueEventListener showAdListener;

    public NewAppsHomeAdapter(Context context, List<UserAppWithTester> appList) {
        this.context = context;
        this.appList = appList;

        currentUser = FirebaseAuth.getInstance().getCurrentUser();
        dbHelper = new RealtimeDBHelper();
        authHelper = new AuthHelper();

        // With no signed-in user the premium read is skipped, so isPremiumUser stays false and ads
        // follow showAd alone.
        if (currentUser != null) {
            // Check if the current user is premium
            DatabaseReference usersRef = FirebaseDatabase.getInstance().getReference("Users");
            usersRef.child(currentUser.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    // Premium only when the child exists and holds Boolean true; a missing child
                    // or a false value leaves it false.
                    isPremiumUser = snapshot.hasChild("premium") &&
                            Boolean.TRUE.equals(snapshot.child("premium").getValue(Boolean.class));

                    if (isPremiumUser) {
                        showAds = false;  // Never show ads if user is premium
                    }

                    // Runs for non-premium users too, so rows rebind; for a premium user it also
                    // drops any ad rows the showAd listener may already have added.
                    notifyDataSetChanged();
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {}
            });
        }

        // Load "showAd" value
        showAdListener = FirebaseDatabase.getInstance().getReference("AppConfig").child("showAd")
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        if (!isPremiumUser) {  // Only show ads if user is NOT premium
                            // A missing or null value reads as false, so ads appear only on an
                            // explicit true.
                            showAds = Boolean.TRUE.equals(snapshot.getValue(Boolean.class));
                            // Needed because the item count and every position-to-index mapping
                            // change with showAds.
                            notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {}
                });


    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_AD) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_banner_ad, parent, false);
            return new AdViewHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.item_all_app, parent, false);
            return new HomeViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == VIEW_TYPE_AD) {
            AdViewHolder adViewHolder = (AdViewHolder) holder;

            // A fresh listener and a fresh ad request are set on each bind, so a recycled ad row
            // loads a new ad each time it is bound again. The listener's callbacks do nothing.
            adViewHolder.adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                }
            });

            // Load the ad
            AdRequest adRequest = new AdRequest.Builder().build();
            adViewHolder.adView.loadAd(adRequest);

        } else {
            HomeViewHolder itemHolder = (HomeViewHolder) holder;
            UserAppWithTester app;
            if (showAds) {
                // Subtracts the ad rows that come before this position. Ads sit at each p with
                // (p+1)%3==0, so p/3 of them precede p. For example, position 4 has one ad before
                // it (at 2) and maps to index 3, and position 7 has ads at 2 and 5 and maps to
                // index 5.
                int adjustedPosition = position - (position / 3); // Adjust for ad positions
                app = appList.get(adjustedPosition);
            } else {
                app = appList.get(position);
            }

            // Set app details
            itemHolder.tvAppName.setText(app.appName + " by " + app.developerName);
            itemHolder.tvNumberOfTesters.setText("Required Testers: " + app.numberOfTesters);
            itemHolder.tvNumberOfTestersOpted.setText("Testers Opted: " + app.numberOfOptedTesters);
            itemHolder.uploadedDate.setText("Uploaded on: " + Common.convertMillisToFormattedDate(app.uploadedDate));
            // The logo shows as a placeholder until the app image loads into the row.
            Picasso.get().load(app.imageUrl).placeholder(R.drawable.logo).into(itemHolder.ivAppImage);
            // A null and an empty description both show the fallback text.
            if (app.description == null || app.description.isEmpty())
                itemHolder.tvDetails.setText("No information available");
            else
                itemHolder.tvDetails.setText(app.description);

            itemHolder.tvOnTimeStatus.setVisibility(View.VISIBLE);
            itemHolder.tvOnTimeStatus.setText(app.verifiedStatus);
            // The colour follows isOwnerVerifyingOnTime, while the text itself comes from
            // verifiedStatus.
            if (app.isOwnerVerifyingOnTime) {
                itemHolder.tvOnTimeStatus.setTextColor(Color.parseColor("#388E3C")); // Green
            } else {
                itemHolder.tvOnTimeStatus.setTextColor(Color.parseColor("#D32F2F")); // Red

            }

            // Identifies the app by owner and name, not by position, so the key stays valid across
            // reloads and recycling. For example, owner "u1" and app "Notes" give "u1/Notes", and
            // the same app name from two owners stays separate.
            String key = app.ownerUserId + "/" + app.appName;
            // Expanded state, arrow and join state are all set from the sets on every bind,
            // because a recycled holder still shows whatever the previous row left.
            itemHolder.tvDetails.setVisibility(expandedApps.contains(key) ? View.VISIBLE : View.GONE);
            itemHolder.btnExpand.setImageResource(expandedApps.contains(key) ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down);
            // Disabled only for apps joined through this adapter instance; joinedApps is filled
            // only by a successful count update further down.
            itemHolder.testApp.setEnabled(!joinedApps.contains(key));

            itemHolder.btnExpand.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Changes the views and the set together, so the expanded state survives
                    // scrolling away and rebinding.
                    if (!expandedApps.contains(key)) {
                        itemHolder.tvDetails.setVisibility(View.VISIBLE);
                        itemHolder.btnExpand.setImageResource(R.drawable.ic_arrow_up);
                        expandedApps.add(key);
                    } else {
                        itemHolder.tvDetails.setVisibility(View.GONE);
                        itemHolder.btnExpand.setImageResource(R.drawable.ic_arrow_down);
                        expandedApps.remove(key);
                    }
                }
            });

            itemHolder.testApp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Inflate the custom dialog layout
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    // Inflated with no parent, since the dialog supplies its own container.
                    View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_confirm_test, null);
                    builder.setView(dialogView);

                    // Initialize dialog views
                    TextView etTestApp = dialogView.findViewById(R.id.etTestApp);
                    Button btnCopyJoin = dialogView.findViewById(R.id.btnCopyJoin);
                    Button btnCancel = dialogView.findViewById(R.id.btnCancel);
                    Button btnConfirm = dialogView.findViewById(R.id.btnConfirm);

                    // Set the Google Group link to the UI
                    etTestApp.setText("https://groups.google.com/g/example-tester-group");

                    // Create the alert dialog
                    AlertDialog dialog = builder.create();
                    // Not cancelable, so the dialog closes only through Cancel or Confirm.
                    dialog.setCancelable(false);

                    // Handle the button clicks
                    btnCopyJoin.setOnClickListener(v -> {
                        // Opens the link shown in the dialog; the dialog stays open afterwards.
                        Common.openWebLink(context,etTestApp.getText().toString());
                    });

                    btnCancel.setOnClickListener(v -> {

                        dialog.dismiss();
                    });

                    btnConfirm.setOnClickListener(v -> {
                        // Nothing is written when openWebLink returns false; the dialog is still
                        // dismissed below either way.
                        if (Common.openWebLink(context, app.appURL)) {
                            // dataReference is the joining user's node, and targetReference is the
                            // owner's record of this app under OwnApps.
                            DatabaseReference dataReference = FirebaseDatabase.getInstance().getReference("Users").child(currentUser.getUid());
                            DatabaseReference targetReference = FirebaseDatabase.getInstance().getReference("Users").child(app.ownerUserId).child("OwnApps").child(app.appName);

                            // The email read and the name read are chained, so both values exist
                            // before the tester record is written. A failure at either step only
                            // shows a toast, and this chain then writes nothing.
                            dbHelper.getProperty(dataReference, "userEmail", new RealtimeDBHelper.PropertyCallback() {
                                @Override
                                public void onSuccess(Object value) {
                                    Object userEmail = value;
                                    dbHelper.getProperty(dataReference, "developerName", new RealtimeDBHelper.PropertyCallback() {
                                        @Override
                                        public void onSuccess(Object value) {
                                            // Adds the user under the app's Testers, keyed by the
                                            // user's uid and stamped with the current time.
                                            authHelper.insertUser(targetReference.child("Testers").child(currentUser.getUid()),
                                                    new AuthHelper.User(userEmail.toString(),
                                                            value.toString(),
                                                            System.currentTimeMillis(),
                                                            currentUser.getUid(), 0, ""));
                                            // The user's own Testing copy takes the opted count
                                            // from the bound row plus one, so 4 becomes 5. The
                                            // owner's count below is read fresh, so the two values
                                            // can differ.
                                            dbHelper.insertUserApp(dataReference.child("Testing").child(app.appName),
                                                    new UserAppWithTester(app.appName,
                                                            app.numberOfTesters,
                                                            app.imageUrl,
                                                            app.numberOfOptedTesters + 1,
                                                            app.ownerUserId,
                                                            app.developerName,
                                                            app.appURL,
                                                            System.currentTimeMillis(),
                                                            app.description));
                                        }

                                        @Override
                                        public void onFailure(Exception e) {
                                            Toast.makeText(context, "Failed to get developer name", Toast.LENGTH_SHORT).show();
                                        }
                                    });


                                }

                                @Override
                                public void onFailure(Exception e) {
                                    Toast.makeText(context, "Failed to get user email", Toast.LENGTH_SHORT).show();
                                }
                            });

                            // The owner's current count: the bound row may hold an older one
                            dbHelper.getProperty(targetReference, "numberOfOptedTesters", new RealtimeDBHelper.PropertyCallback() {
                                @Override
                                public void onSuccess(Object value) {
                                    // Runs alongside the email and name chain, not after it, so
                                    // the two finish independently. It reads the stored count and
                                    // writes it plus one, so 7 becomes 8; the cast requires the
                                    // stored value to be a Number.
                                    dbHelper.updateProperty(targetReference,
                                            "numberOfOptedTesters", ((Number) value).intValue() + 1,
                                            new RealtimeDBHelper.UpdateCallback() {
                                                @Override
                                                public void onUpdateSuccess() {
                                                    // Update local state after successful update
                                                    joinedApps.add(key);
                                                    // Disables the button at once; later binds keep it
                                                    // disabled through joinedApps.
                                                    itemHolder.testApp.setEnabled(false);
                                                    Toast.makeText(context, "You are now testing the app!", Toast.LENGTH_SHORT).show();
                                                }

                                                @Override
                                                public void onUpdateFailure(Exception e) {
                                                    Toast.makeText(context, "Failed to update. Please try again.", Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                }

                                @Override
                                public void onFailure(Exception e) {
                                    Toast.makeText(context, "Failed to update. Please try again.", Toast.LENGTH_SHORT).show();
                                }
                            });

                        }

                        // Dismissed as soon as the writes have been started, so their results
                        // arrive as toasts after the dialog has closed.
                        dialog.dismiss();
                    });

                    // Show the dialog
                    dialog.show();
                }
            });

            // Colours cycle every six adapter positions, with ad rows included in the count; for
            // example, position 5 gives (5+1)%6=0. The remainder is always 0 to 5, so each bind
            // sets exactly one colour.
            switch ((position + 1) % 6) {
                case 0 -> itemHolder.cardView.setCardBackgroundColor(Color.parseColor("#D5BBB1"));
                case 1 -> itemHolder.cardView.setCardBackgroundColor(Color.parseColor("#DDF7E3"));
                case 2 -> itemHolder.cardView.setCardBackgroundColor(Color.parseColor("#F9B5D0"));
                case 3 -> itemHolder.cardView.setCardBackgroundColor(Color.parseColor("#C98CA7"));
                case 4 -> itemHolder.cardView.setCardBackgroundColor(Color.parseColor("#F6EEC8"));
                case 5 -> itemHolder.cardView.setCardBackgroundColor(Color.parseColor("#E76D83"));
            }
        }
    }

    @Override
    public int getItemCount() {
        if (showAds) {
            // One ad row per two apps: n apps give n + n/2 rows, so 5 apps give 7 rows with ads at
            // positions 2 and 5. With an even count the last row is an ad; 4 apps give 6 rows, and
            // the sixth is an ad.
            return appList.size() + (appList.size() / 2);
        } else {
            return appList.size();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Insert ad every 3rd position
        if (showAds && (position + 1) % 3 == 0) {
            // Positions 2, 5, 8 and so on are ads; with showAds false, every row is an app.
            return VIEW_TYPE_AD;
        }
        return VIEW_TYPE_ITEM;
    }

    public void updateList(List<UserAppWithTester> appList) {
        // Only the reference is swapped, and the rebind then recomputes the count using the
        // current showAds.
        this.appList = appList;
        notifyDataSetChanged();
    }

    // The list's screen calls this when its view goes, so that the "showAd" listener goes with it
    public void removeShowAdListener() {
        // Detaches the stored listener from the same showAd reference it was registered on.
        FirebaseDatabase.getInstance().getReference("AppConfig").child("showAd").removeEventListener(showAdListener);
    }

    /**
     * Looks up each row view once per inflated item_all_app layout; onBindViewHolder refills them
     * on every bind.
     */
    public static class HomeViewHolder extends RecyclerView.ViewHolder {
        public CircleImageView ivAppImage;
        public TextView tvAppName, tvNumberOfTesters, tvNumberOfTestersOpted, uploadedDate;
        public LottieAnimationView testApp;
        public CardView cardView;
        ImageButton btnExpand;
        TextView tvDetails;
        public TextView tvOnTimeStatus;

        public HomeViewHolder(@NonNull View itemView) {
            super(itemView);
            ivAppImage = itemView.findViewById(R.id.ivAppImage);
            tvAppName = itemView.findViewById(R.id.tvAppName);
            tvNumberOfTesters = itemView.findViewById(R.id.tvNumberOfTesters);
            tvNumberOfTestersOpted = itemView.findViewById(R.id.tvNumberOfTestersOpted);
            testApp = itemView.findViewById(R.id.lottieTestApp);
            cardView = itemView.findViewById(R.id.cardView);
            uploadedDate = itemView.findViewById(R.id.uploadedDate);
            btnExpand = itemView.findViewById(R.id.btnExpand);
            tvDetails = itemView.findViewById(R.id.tvDetails);
            tvOnTimeStatus = itemView.findViewById(R.id.tvOnTimeStatus);
        }
    }

    /**
     * Holds the banner AdView from item_banner_ad, which is loaded anew on each bind.
     */
    public static class AdViewHolder extends RecyclerView.ViewHolder {
        AdView adView;

        public AdViewHolder(@NonNull View itemView) {
            super(itemView);
            adView = itemView.findViewById(R.id.adViewRecycler);
        }
    }
}
