/*
 * Shows the signed-in user's uploaded apps and decides whether they may upload a new one. A live
 * listener on the user's "OwnApps" node refills appList in place and switches between the list and
 * an empty-state animation. The add button reads the user's record once. A true "premium" flag
 * opens UploadAppActivity directly, an earningBalance of at least 14 starts loading an
 * interstitial ad and opens the upload screen, and a lower balance shows a dialog offering to buy
 * credit. The apps listener is attached in onCreateView and removed in onDestroyView.
 */
package com.zentara.protesters.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.zentara.protesters.BuyCreditActivity;
import com.zentara.protesters.FireBaseUtility.AuthHelper;
import com.zentara.protesters.FireBaseUtility.RealtimeDBHelper;
import com.zentara.protesters.R;
import com.zentara.protesters.UploadAppActivity;
import com.zentara.protesters.adapters.MyAppsAdapter;
import com.zentara.protesters.utility.LoadingDialog;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class MyAppsFragment extends Fragment {

    TextView noAppUploadedText;
    LottieAnimationView noAppUploaded;
    FloatingActionButton fabAddApp;
    private RecyclerView recyclerView;
    private MyAppsAdapter appAdapter;
    /**
     * The adapter receives this same list at construction and the listener refills it in place, so
     * notifyDataSetChanged is enough to redraw.
     */
    private List<RealtimeDBHelper.UserAppWithTester> appList;
    private DatabaseReference mDatabase;
    private FirebaseUser currentUser;
    private LoadingDialog loadingDialog;
    /**
     * Kept so onDestroyView can detach the same listener. It is only set when a user is signed in.
     */
    private ValueEventListener appsListener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_my_apps, container, false);

        recyclerView = view.findViewById(R.id.myAppRecyclerView);
        noAppUploaded = view.findViewById(R.id.noAppUploaded);
        noAppUploadedText = view.findViewById(R.id.noAppUploadedText);
        // A span count of 1 makes the grid a single vertical column.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 1, RecyclerView.VERTICAL, false));

        appList = new ArrayList<>();
        appAdapter = new MyAppsAdapter(getContext(), appList);
        recyclerView.setAdapter(appAdapter);

        currentUser = FirebaseAuth.getInstance().getCurrentUser();

        loadingDialog = new LoadingDialog(requireActivity());
        fabAddApp = view.findViewById(R.id.fabAddApp);
        fabAddApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // currentUser is captured when the view is created, so a later sign-in is not seen
                // until the view is rebuilt.
                if (currentUser != null) {

                    loadingDialog.showLoading();

                    // Fetch the user's current earning balance
                    FirebaseDatabase.getInstance().getReference()
                            .child("Users")
                            .child(currentUser.getUid())
                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot snapshot) {
                                    // If the user record is missing, no screen is opened; the
                                    // loading dialog is still stopped below.
                                    if (snapshot.exists()) {
                                        AuthHelper.User user = snapshot.getValue(AuthHelper.User.class);
                                        int earningBalance = user.earningBalance;

                                        // Check if "premium" exists in Firebase
                                        if (snapshot.hasChild("premium")) {
                                            Boolean premium = snapshot.child("premium").getValue(Boolean.class);
                                            if (premium != null && premium) {
                                                loadingDialog.stop();
                                                // User has premium: Allow upload without any payment
                                                Intent intent = new Intent(getContext(), UploadAppActivity.class);
                                                startActivity(intent);

                                                loadingDialog.stop();
                                                return;
                                            }
                                        }
                                        // The threshold of 14 matches the "14 Credit = 1 App
                                        // Upload" rate shown in the dialog. A balance of 14
                                        // passes, while 13 leads to the dialog.
                                        if (earningBalance >= 14) {
                                            // Load and show an interstitial ad
                                            loadInterstitialAd();

                                            loadingDialog.stop();
                                            // Allow user to upload app
                                            Intent intent = new Intent(getContext(), UploadAppActivity.class);
                                            startActivity(intent);
                                        } else {
                                            // Insufficient credits message
                                            showInsufficientCreditDialog();
                                            loadingDialog.stop();
                                        }
                                    }

                                    // Runs for every outcome of the read, including a missing
                                    // record.
                                    loadingDialog.stop();
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError error) {
                                    Toast.makeText(requireActivity(), "Failed to retrieve current cash balance", Toast.LENGTH_SHORT).show();
                                    loadingDialog.stop();
                                }
                            });

                } else {
                    Toast.makeText(requireActivity(), "User not authenticated.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Get current user
        currentUser = FirebaseAuth.getInstance().getCurrentUser();

        // Without a signed-in user no listener is attached, mDatabase and appsListener stay null,
        // and the list stays empty.
        if (currentUser != null) {
            // Initialize Firebase database reference
            mDatabase = FirebaseDatabase.getInstance().getReference("Users").child(currentUser.getUid()).child("OwnApps");


            // Replaces the dialog created above. Later stop calls, including those from the
            // add-button flow, read the field and so reach this instance.
            loadingDialog = new LoadingDialog(requireActivity());
            fetchAllApp();
        }

        return view;
    }

    // Show a dialog when the user does not have enough balance
    private void showInsufficientCreditDialog() {
        // Cancel only closes the dialog, and Buy Credit opens BuyCreditActivity before closing it.
        AlertDialog alertDialog = new AlertDialog.Builder(requireContext())
                .setTitle("Not Enough Credits")
                .setMessage("You do not have enough earned credits to upload a new app.\n\n"
                        + "Please test other users' apps and complete testing to earn credits.\n\n" +
                        "14 Credit = 1 App Upload")
                .setNegativeButton("Cancel", (dialog, which) -> {
                    dialog.dismiss();
                })
                .setPositiveButton("Buy Credit", (dialog, which) -> {
                    // Open the credit purchase page
                    Intent intent = new Intent(requireContext(), BuyCreditActivity.class);
                    startActivity(intent);
                    dialog.dismiss();
                })
                .create();

        alertDialog.show();

        // getButton only returns the buttons once the dialog is shown, so the colours are set
        // after show.
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
    }


    /**
     * When the ad loads it is shown at once. Every outcome (loaded, shown, dismissed, failed to
     * load or failed to show) stops the loading dialog.
     */
    private void loadInterstitialAd() {
        // Load a new ad
        InterstitialAd.load(
                requireActivity(),
                "ca-app-pub-0000000000000000/0000000000",
                new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        showInterstitialAd(interstitialAd);
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // User closed the ad, now proceed with the task
                                loadingDialog.stop(); // Stop loading dialog when ad is dismissed
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                // Ad failed to show, proceed with the task
                                loadingDialog.stop(); // Stop loading dialog when ad fails to show
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                loadingDialog.stop(); // Stop loading dialog when ad is shown successfully
                            }
                        });
                    }


                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        loadingDialog.stop(); // Stop loading dialog when failed to load
                    }
                }
        );
    }

    // Show Interstitial Ad
    private void showInterstitialAd(@Nullable InterstitialAd interstitialAd) {
        // Stop loading dialog when ad is shown or failed to show
        if (interstitialAd != null) {
            // requireActivity throws if the fragment is no longer attached when the ad arrives.
            interstitialAd.show(requireActivity());
        }

        loadingDialog.stop();

    }


    private void fetchAllApp() {
        loadingDialog.showLoading();
        // addValueEventListener returns the listener it was given, which is stored for removal.
        // The first callback brings the current data, and later callbacks follow each change.
        appsListener = mDatabase.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Children that map to null are skipped.
                appList.clear();
                for (DataSnapshot ds : snapshot.getChildren()) {
                    RealtimeDBHelper.UserAppWithTester app = ds.getValue(RealtimeDBHelper.UserAppWithTester.class);
                    if(app != null) {
                        appList.add(app);
                    }
                }

                // An empty list shows the animation and text and hides the RecyclerView, and any
                // app reverses that.
                if (appList.isEmpty()) {
                    noAppUploaded.setVisibility(View.VISIBLE);
                    noAppUploadedText.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE); // Hide RecyclerView
                } else {
                    noAppUploaded.setVisibility(View.GONE);
                    noAppUploadedText.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE); // Show RecyclerView
                }

                appAdapter.notifyDataSetChanged();
                loadingDialog.stop();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // A cancelled read leaves the previous list on screen and only stops the dialog.
                loadingDialog.stop();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // appsListener is non-null only when mDatabase was set, so the removal always has a
        // reference to use.
        if (appsListener != null) {
            mDatabase.removeEventListener(appsListener);
        }
    }
}
