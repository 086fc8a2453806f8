/*
 * Shows published apps as cards in a RecyclerView and, when banner ads are enabled, puts an ad row
 * in every third slot. The constructor starts two Firebase reads. One is a one-time read of the
 * current user's premium flag. The other is a live listener on AppConfig/showAd. Both set showAds
 * and rebuild the list, and showAds drives getItemCount, getItemViewType and how onBindViewHolder
 * maps a position to an app. Each card's details can be expanded, and the expanded rows are
 * remembered in expandedApps. The screen must call removeShowAdListener when it goes away.
 */
package com.zentara.protesters.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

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
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PublishedAppsHomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Both view types come from getItemViewType, and onCreateViewHolder inflates a layout by this
     * value.
     */
    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_AD = 1;
    /**
     * Written from both Firebase callbacks and read by the count, type and binding methods, so any
     * change to it must be followed by notifyDataSetChanged.
     */
    private boolean showAds = false; // Track if ads should be shown
    /**
     * A row's expanded state is kept here, not in its holder, so a recycled holder shows the right
     * state for the app it now binds. Apps with the same owner and name share one entry. The set
     * is not cleared by updateList.
     */
    final Set<String> expandedApps = new HashSet<>(); // rows showing their details, by owner and app name


    private RealtimeDBHelper dbHelper;
    /**
     * The user is read once, in the constructor; later sign-in changes do not reach this adapter.
     */
    private FirebaseUser currentUser;
    private Context context;
    private List<UserAppWithTester> appList;
    private AuthHelper authHelper;
    /**
     * The listener is kept so removeShowAdListener can detach this same instance.
     */
    private ValueEventListener showAdListener;

    // Track user premium status
    private boolean isPremiumUser = false;

    public PublishedAppsHomeAdapter(Context context, List<UserAppWithTester> appList) {
        this.context = context;
        this.appList = appList;
        this.currentUser = FirebaseAuth.getInstance().getCurrentUser();
        this.dbHelper = new RealtimeDBHelper();
        this.authHelper = new AuthHelper();

        // Fetch Premium Status from Firebase
        if (currentUser != null) {
            // This runs once and has no listener to remove. With no signed-in user it is skipped,
            // so isPremiumUser stays false.
            FirebaseDatabase.getInstance().getReference("Users")
                    .child(currentUser.getUid())
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            // The result is true only when the premium child exists, is non-null
                            // and is true, so a missing flag counts as not premium.
                            isPremiumUser = snapshot.hasChild("premium")
                                    && snapshot.child("premium").getValue(Boolean.class) != null
                                    && snapshot.child("premium").getValue(Boolean.class);

                            // INSTANTLY HIDE ADS IF PREMIUM
                            if (isPremiumUser) {
                                // The showAd listener may have answered first and set showAds to
                                // true, so it is forced off here as well as blocked for later
                                // updates.
                                showAds = false;
                            }
                            notifyDataSetChanged();
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {}
                    });
        }

        // Fetch Ad Visibility Setting from Firebase
        showAdListener = FirebaseDatabase.getInstance().getReference("AppConfig")
                .child("showAd")
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // Once the user is premium, later showAd changes are ignored and showAds
                        // stays false.
                        if (!isPremiumUser) { // ONLY UPDATE ADS IF USER IS NOT PREMIUM
                            Boolean value = snapshot.getValue(Boolean.class);
                            // A missing or null config value turns ads off.
                            showAds = value != null && value;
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
        // An ad slot gets the banner layout and every other slot gets an app card.
        if (viewType == VIEW_TYPE_AD) {
            View adView = LayoutInflater.from(context).inflate(R.layout.item_banner_ad, parent, false);
            return new AdViewHolder(adView);
        } else {
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_all_published_app, parent, false);
            return new HomeViewHolder(itemView);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == VIEW_TYPE_AD) {
            AdViewHolder adHolder = (AdViewHolder) holder;

            // The listener does nothing with either result, so a failed ad leaves an empty banner
            // row in its slot.
            adHolder.adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Do nothing here
                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    // Do nothing if ad fails to load
                }
            });

            // A new request is sent on each bind, including the rebinds caused by every
            // notifyDataSetChanged.
            adHolder.adView.loadAd(new AdRequest.Builder().build()); // Always load ad

        } else {
            // With ads on, position - position/3 drops one for each ad slot before this row. For
            // example, position 3 maps to app 2 and position 4 to app 3. Positions 2 and 5 are ads
            // and never reach this branch.
            HomeViewHolder itemHolder = (HomeViewHolder) holder;

            // Adjust index due to ads being inserted
            UserAppWithTester app = showAds ? appList.get(position - (position / 3)) : appList.get(position);

            itemHolder.tvAppName.setText(app.appName + " by " + app.developerName);
            itemHolder.tvNumberOfTesters.setText("Required Testers: " + app.numberOfTesters);
            itemHolder.tvNumberOfTestersOpted.setText("Testers Opted: " + app.numberOfOptedTesters);
            // The uploaded time is stored in milliseconds and formatted by the shared helper.
            itemHolder.uploadedDate.setText("Uploaded on: " + Common.convertMillisToFormattedDate(app.uploadedDate));

            Picasso.get().load(app.imageUrl).placeholder(R.drawable.logo).into(itemHolder.ivAppImage);

            // A null or empty description shows a fixed fallback text, so the expanded area is
            // never blank.
            if (app.description != null && !app.description.isEmpty()) {
                itemHolder.tvDetails.setText(app.description);
            } else {
                itemHolder.tvDetails.setText("No information available");
            }

            // Visibility is set again on each bind because a recycled holder may carry an earlier
            // state.
            itemHolder.tvOnTimeStatus.setVisibility(View.VISIBLE);
            itemHolder.tvOnTimeStatus.setText(app.verifiedStatus);

            // Set the text color based on the status
            itemHolder.tvOnTimeStatus.setTextColor(app.isOwnerVerifyingOnTime
                    ? Color.parseColor("#388E3C") // Green for on-time
                    : Color.parseColor("#D32F2F")); // Red for delayed



             //for details
                String key = app.ownerUserId + "/" + app.appName;
                // The arrow and the details are restored from expandedApps by owner and app name,
                // not by position.
                itemHolder.tvDetails.setVisibility(expandedApps.contains(key) ? View.VISIBLE : View.GONE);
                itemHolder.btnExpand.setImageResource(expandedApps.contains(key) ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down);
                // The click toggles the set and updates this holder at once, without a rebind. The
                // lambda captures this bind's key, and a later bind replaces the listener.
                itemHolder.btnExpand.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!expandedApps.contains(key)) {
                            // Expand and show details
                            itemHolder.tvDetails.setVisibility(View.VISIBLE);
                            itemHolder.btnExpand.setImageResource(R.drawable.ic_arrow_up);
                            expandedApps.add(key);

                        } else {
                            // Collapse and hide details
                            itemHolder.tvDetails.setVisibility(View.GONE);
                            itemHolder.btnExpand.setImageResource(R.drawable.ic_arrow_down);
                            expandedApps.remove(key);
                        }
                    }
                });





            // Set different background colors based on position
            switch ((position + 1) % 6) {
                // The cycle counts adapter positions, ad slots included, so the colour depends on
                // where a card sits on screen, not on which app it is. For example, position 0
                // gives (0+1)%6 = 1, and position 5 (an ad) would give 0.
                case 0:
                    itemHolder.cardView.setCardBackgroundColor(Color.parseColor("#D5BBB1"));
                    break;
                case 1:
                    itemHolder.cardView.setCardBackgroundColor(Color.parseColor("#DDF7E3"));
                    break;
                case 2:
                    itemHolder.cardView.setCardBackgroundColor(Color.parseColor("#F9B5D0"));
                    break;
                case 3:
                    itemHolder.cardView.setCardBackgroundColor(Color.parseColor("#C98CA7"));
                    break;
                case 4:
                    itemHolder.cardView.setCardBackgroundColor(Color.parseColor("#F6EEC8"));
                    break;
                case 5:
                    itemHolder.cardView.setCardBackgroundColor(Color.parseColor("#E76D83"));
                    break;
            }
        }
    }

    @Override
    public int getItemCount() {
        if (showAds) {
            // Five apps give 5 + 2 = 7 rows, with ads at positions 2 and 5. Four apps give 6 rows,
            // so the last row is an ad.
            return appList.size() + (appList.size() / 2); // One ad after every two items
        }
        return appList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Ad slots fall at positions 2, 5, 8 and so on. With ads off, every position is an app
        // card.
        return (showAds && (position + 1) % 3 == 0) ? VIEW_TYPE_AD : VIEW_TYPE_ITEM;
    }

    /**
     * Looks up the card's views once, when the holder is created, so binding only fills them in.
     */
    public static class HomeViewHolder extends RecyclerView.ViewHolder {
        public CircleImageView ivAppImage;
        public TextView tvAppName, tvNumberOfTesters, tvNumberOfTestersOpted, uploadedDate;
        public CardView cardView;
        public TextView tvOnTimeStatus;
        ImageButton btnExpand;
        TextView tvDetails;

        public HomeViewHolder(View itemView) {
            super(itemView);
            ivAppImage = itemView.findViewById(R.id.ivAppImage);
            tvAppName = itemView.findViewById(R.id.tvAppName);
            tvNumberOfTesters = itemView.findViewById(R.id.tvNumberOfTesters);
            tvNumberOfTestersOpted = itemView.findViewById(R.id.tvNumberOfTestersOpted);
            cardView = itemView.findViewById(R.id.cardView);
            uploadedDate = itemView.findViewById(R.id.uploadedDate);
            btnExpand = itemView.findViewById(R.id.btnExpand);

            tvDetails = itemView.findViewById(R.id.tvDetails);

            tvOnTimeStatus = itemView.findViewById(R.id.tvOnTimeStatus);
        }
    }

    /**
     * Holds the banner view that onBindViewHolder loads a request into.
     */
    public static class AdViewHolder extends RecyclerView.ViewHolder {
        AdView adView;

        public AdViewHolder(View itemView) {
            super(itemView);
            adView = itemView.findViewById(R.id.adViewRecycler);
        }
    }

    /**
     * Only the list reference is replaced. The premium and ad flags and the expanded set stay as
     * they were.
     */
    public void updateList(List<UserAppWithTester> newData) {
        this.appList = newData;
        notifyDataSetChanged();
    }

    // The list's screen calls this when its view goes, so that the "showAd" listener goes with it
    public void removeShowAdListener() {
        // This detaches the same listener instance that the constructor added. Until it is called,
        // config changes keep reaching this adapter and rebuilding its list.
        FirebaseDatabase.getInstance().getReference("AppConfig").child("showAd").removeEventListener(showAdListener);
    }


}
