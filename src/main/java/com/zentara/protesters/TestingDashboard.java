/*
 * Shows a tester's day-by-day test reports for one app, kept under Users/<tester
 * uid>/Testing/<appName>, and lets the tester submit each day. On start it reads the owner id, app
 * name, URL and ad flag from the launching intent, may load an interstitial ad, looks up the
 * tester's developerName, and runs a one-time check that may create the next Day node. A
 * persistent listener on the same node rebuilds the adapter's list whenever it changes, so days
 * written by the check or by a submission appear without further calls. A submission coming back
 * from the adapter uploads the picked image through Common.generateLink, writes the same Days
 * record under the owner's tester entry and the tester's own entry, stores a notification for the
 * owner and pushes an FCM message to the owner's token.
 */
package com.zentara.protesters;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zentara.protesters.FireBaseUtility.AuthHelper;
import com.zentara.protesters.FireBaseUtility.RealtimeDBHelper;
import com.zentara.protesters.adapters.DayAdapter;
import com.zentara.protesters.helper.FCMHelper;
import com.zentara.protesters.interfaces.OnSubmitClickListener;
import com.zentara.protesters.utility.Common;
import com.zentara.protesters.utility.LoadingDialog;
import com.zentara.protesters.utility.NetworkChangeReceiver;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class TestingDashboard extends AppCompatActivity implements OnSubmitClickListener {

    private static final String PREFS_NAME = "DayListPrefs";
    /**
     * Request code that onActivityResult matches to recognise the image picker's result.
     */
    private static final int PICK_IMAGE_REQUEST = 1;
    private RecyclerView recyclerView;
    /**
     * Built only when the intent's showAd extra is "true"; otherwise it stays null and no ad is
     * loaded.
     */
    AdRequest adRequest;

    /**
     * Last image the tester picked; onSubmitClick hands it to Common.generateLink. It stays null
     * until a pick succeeds, and a cancelled pick leaves the previous value in place.
     */
    private Uri imageUri;

    private DayAdapter dayAdapter;
    /**
     * The same list object is given to DayAdapter, so fetchAllDay refills it in place instead of
     * replacing it, and the adapter sees every change.
     */
    private List<RealtimeDBHelper.Days> data;

    private List<String> dayList;
    private RealtimeDBHelper dbHelper;
    DatabaseReference reference;
    private FirebaseUser currentUser;
    /**
     * Kept with daysListener so that onDestroy can detach the persistent listener attached by
     * fetchAllDay.
     */
    private DatabaseReference daysRef;
    private ValueEventListener daysListener;

    /**
     * Filled in asynchronously by getUserName and used as the sender name in notifications; it is
     * null until that lookup answers.
     */
    private String currentUserName;

    LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_testing_dashboard);

        Intent intent = getIntent();
        // requireNonNull throws a NullPointerException when an extra is absent, so the launching
        // intent must supply userId, appName, url and showAd.
        String currentUserId = Objects.requireNonNull(intent.getStringExtra("userId"));
        String appName = Objects.requireNonNull(intent.getStringExtra("appName"));
        String appUrl = Objects.requireNonNull(intent.getStringExtra("url"));
        String showAd = Objects.requireNonNull(intent.getStringExtra("showAd"));

        // The comparison ignores case, so "TRUE" also enables the ad; any other value skips it.
        if (showAd.equalsIgnoreCase("true")){
            adRequest = new AdRequest.Builder().build();
            loadInterstitialAd();
        }
        reference = FirebaseDatabase.getInstance().getReference();
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        currentUser = FirebaseAuth.getInstance().getCurrentUser();

        loadingDialog = new LoadingDialog(this);
        dbHelper = new RealtimeDBHelper();

        // Needs a signed-in user, because getUid is called on the result of getCurrentUser.
        getUserName(currentUser.getUid());
        dayList = new ArrayList<>();
        data = new ArrayList<>();
        try {
            // Wrapped in try because getSupportActionBar can return null; without an action bar
            // the title is skipped.
            Objects.requireNonNull(getSupportActionBar()).setTitle(appName);
        }catch (Exception e){

        }
        // Firebase delivers callbacks on the main thread after onCreate returns, so dayAdapter is
        // already set by the time this check's callbacks call notifyDataSetChanged.
        checkAndAddNewDay(appName);
        dayAdapter = new DayAdapter(data,this, this, currentUserId, appName, appUrl);
        recyclerView.setAdapter(dayAdapter);
        // Attached after the adapter exists because its callback calls
        // dayAdapter.notifyDataSetChanged.
        fetchAllDay(appName);
    }

    private void loadInterstitialAd() {

        InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // The ad is shown as soon as it loads. The content callback is attached
                        // after show is called, and each of its handlers does nothing.
                        showInterstitialAd(interstitialAd);

                        // Set full screen content callback
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {

                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {

                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Code to be invoked when the interstitial ad is shown
                            }
                        });
                    }

                    // A failed load is ignored and the screen works without an ad.
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {

                    }
                });
    }

    private void showInterstitialAd(InterstitialAd interstitialAd) {
        if (interstitialAd != null) {
            interstitialAd.show(this);
        }
    }

    /**
     * Watches the tester's node for this app for as long as the activity lives. Each change
     * replaces the shared list with the node's current Day children.
     */
    private void fetchAllDay(String appName){
        DatabaseReference userRef = FirebaseDatabase.getInstance().getReference("Users").child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child("Testing").child(appName);
        daysRef = userRef;
        daysListener = userRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Clearing first keeps repeated updates from adding the same days again.
                data.clear();
                for (DataSnapshot ss : snapshot.getChildren()){
                    // Only keys beginning with "Day" are taken, so sibling fields such as
                    // ownerUserId, which checkAndAddNewDay reads, stay out of the list.
                    if (ss.getKey().startsWith("Day")){
                        Log.d("SnapShot",ss.toString());
                        RealtimeDBHelper.Days days = ss.getValue(RealtimeDBHelper.Days.class);
                        if (days != null){
                            data.add(days);
                        }
                    }
                }
                dayAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // Dismissing the dialog is wrapped in try, so an exception from stop is ignored.
                try {
                    loadingDialog.stop();
                }catch (Exception e){

                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All four conditions must hold: the picker's request code, an OK result, and a non-null
        // intent carrying a URI.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null) {
            imageUri = data.getData();
            // Update the imageUri in the adapter
            dayAdapter.setImageUri(imageUri);
        }
    }

    private void getUserName(String uid){
        // Reads the developerName property of Users/<uid>; on failure the name falls back to
        // "Random Tester".
        dbHelper.getProperty(reference.child("Users").child(uid),"developerName" ,new RealtimeDBHelper.PropertyCallback() {
            @Override
            public void onSuccess(Object value) {
                currentUserName = value.toString();
            }

            @Override
            public void onFailure(Exception e) {
                currentUserName = "Random Tester";
                loadingDialog.stop();
            }
        });
    }

    @Override
    public void onSubmitClick(int position, String dayName, boolean checkOne, boolean checkTwo) {
        Intent intent = getIntent();
        // The picked image is uploaded first, and all the database writes happen only after it
        // returns a download URL. On error only the loading indicators are stopped.
        Common.generateLink(this, imageUri, intent.getStringExtra("appName"), new Common.GenerateLinkCallback() {
            @Override
            public void onSuccess(String downloadUrl) {
                loadingDialog.showLoading();
                RealtimeDBHelper.Notification notification = new RealtimeDBHelper.Notification(dayName +" Submitted kindly approve",
                        "Hi, I have submitted "+dayName+" for your app.\nkindly Approve the test report in order to unlock another day!\nThanks",
                        intent.getStringExtra("appName"),
                        currentUserName,
                        System.currentTimeMillis(),
                        currentUser.getUid());
                // Owner-side copy at Users/<ownerId>/OwnApps/<appName>/Testers/<tester
                // uid>/<dayName>, which is where the owner reads this tester's report.
                DatabaseReference recordRef = FirebaseDatabase.getInstance().getReference("Users").child( Objects.requireNonNull(intent.getStringExtra("userId"))).child("OwnApps").child(Objects.requireNonNull(intent.getStringExtra("appName"))).child("Testers").child(currentUser.getUid()).child(dayName);
                // Both checks are stored as the strings "true" or "false". verified is left empty
                // and submitted is set to true, and the date becomes the submit time.
                dbHelper.insertUserApp(recordRef,new RealtimeDBHelper.Days(dayName, String.valueOf(checkOne), String.valueOf(checkTwo), downloadUrl, "",  System.currentTimeMillis(),true));
                // The notification's key is the current time in milliseconds, so two notifications
                // written in the same millisecond share one key.
                dbHelper.insertUserApp(reference.child("Users").child(Objects.requireNonNull(intent.getStringExtra("userId"))).child("Notification").child(String.valueOf(System.currentTimeMillis())), notification);
                // The reference is reused for the tester's own copy. fetchAllDay's listener
                // watches this node, so the list refreshes from this write.
                recordRef = FirebaseDatabase.getInstance().getReference("Users").child(currentUser.getUid()).child("Testing").child(Objects.requireNonNull(intent.getStringExtra("appName"))).child(dayName);
                // Because the date is overwritten with the submit time, the 20-hour wait in
                // checkAndAddNewDay counts from submission, not from when the day was created.
                dbHelper.insertUserApp(recordRef,new RealtimeDBHelper.Days(dayName, String.valueOf(checkOne), String.valueOf(checkTwo), downloadUrl, "",  System.currentTimeMillis(),true));
                // The indicators are stopped right after the writes are issued, without waiting
                // for them to complete.
                dayAdapter.notifyDataSetChanged();
                dayAdapter.stopLoading();
                loadingDialog.stop();
                // Reads the owner's fcmToken property so a push message can be sent to the owner's
                // device.
                dbHelper.getProperty(reference.child("Users").child(intent.getStringExtra("userId")),"fcmToken",new RealtimeDBHelper.PropertyCallback() {
                    @Override
                    public void onSuccess(Object value) {
                        // The send runs on its own thread so that its blocking I/O does not hold
                        // up the main thread. An IOException simply ends that thread.
                        new Thread(() -> {
                        FCMHelper fcmHelper = new FCMHelper();
                        //get user Fcm token and pass it in below method
                        try {
                            fcmHelper.sendNotificationToUser(value.toString(),
                                    TestingDashboard.this,
                                    dayName+" Submitted kindly approve from "+currentUserName,
                                    "Hi, I have submitted "+dayName+" for your app "+intent.getStringExtra("appName")+".\nApprove the report to unlock another day!\nThanks");
                        } catch (IOException e) {
                        }
                    }).start();
                        // Runs as soon as the thread is started, not after the send finishes.
                        loadingDialog.stop();
                    }

                    @Override
                    public void onFailure(Exception e) {
                        loadingDialog.stop();
                    }
                });
            }

            @Override
            public void onError(String errorMessage) {
                dayAdapter.stopLoading();
                loadingDialog.stop();
            }
        });
    }

    /**
     * Reads the tester's node once, then the owner's premium flag, and decides whether to write
     * the next Day node. fetchAllDay's listener then shows any node written here.
     */
    private void checkAndAddNewDay(String appName) {
        // Taken once, so every time comparison in this check uses the same instant.
        final long currentDate = System.currentTimeMillis();

        DatabaseReference userRef = FirebaseDatabase.getInstance().getReference("Users").child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child("Testing").child(appName);
        userRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                String ownerId = snapshot.child("ownerUserId").getValue(String.class);
                // Without an ownerUserId child, nothing is created, not even Day 1.
                if (ownerId == null) {
                    // ownerUserId not found
                    return;
                }

                DatabaseReference ownerRef = FirebaseDatabase.getInstance().getReference("Users").child(ownerId).child("premium");
                ownerRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot ownerSnapshot) {
                        // A missing premium value counts as false.
                        boolean isOwnerPremium = ownerSnapshot.getValue(Boolean.class) != null && ownerSnapshot.getValue(Boolean.class);
                        boolean daysExist = false;
                        int lastWorkingDay = 0;
                        // The number of Day children is used as the number of the last day. For
                        // example, Day 1 to Day 3 give lastWorkingDay 3 and lastDayKey "Day 3", so
                        // keys are expected to run from Day 1 upward without gaps.
                        for (DataSnapshot ss : snapshot.getChildren()) {
                            if (ss.getKey().startsWith("Day")) {
                                lastWorkingDay++;
                                daysExist = true;
                            }
                        }

                        if (daysExist) {
                            String lastDayKey = "Day " + lastWorkingDay;
                            RealtimeDBHelper.Days lastDay = snapshot.child(lastDayKey).getValue(RealtimeDBHelper.Days.class);
                            if (lastDay != null) {
                                // Premium owners don't need to verify a day before the next one unlocks
                                if (isOwnerPremium) {
                                    // For a premium owner, the next day unlocks when at least 20
                                    // hours have passed since the last day's date, fewer than 14
                                    // days exist and the last day is submitted. For example, a
                                    // submission at 08:00 allows Day 4 after 04:00 the next day.
                                    if (Common.getTimeDifferenceInHours(lastDay.date, currentDate)>=20 && lastWorkingDay < 14 && lastDay.submitted) {
                                        dayList.add("Day " + (lastWorkingDay + 1));
                                        // The new day starts unsubmitted and unchecked, with the
                                        // current time as its date.
                                        userRef.child("Day " + (lastWorkingDay + 1)).setValue(new RealtimeDBHelper.Days("Day " + (lastWorkingDay + 1), "false", "false", "", "", System.currentTimeMillis(), false));

                                        // Creating Day 14 shows the completion message straight
                                        // away.
                                        if ((lastWorkingDay + 1) == 14) {
                                            Toast.makeText(TestingDashboard.this, "Congrats You have Completed the App Testing", Toast.LENGTH_LONG).show();
                                        }
                                    } else if (lastWorkingDay >= 14) {
                                        Toast.makeText(TestingDashboard.this, "Maximum of 14 days reached", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    // Same as the premium rule, but the owner must also have
                                    // marked the last day verified as "Yes", in any case.
                                    if (Common.getTimeDifferenceInHours(lastDay.date, currentDate)>=20 && lastWorkingDay < 14 && lastDay.submitted && "Yes".equalsIgnoreCase(lastDay.verified)) {
                                        dayList.add("Day " + (lastWorkingDay + 1));
                                        userRef.child("Day " + (lastWorkingDay + 1)).setValue(new RealtimeDBHelper.Days("Day " + (lastWorkingDay + 1), "false", "false", "", "", System.currentTimeMillis(), false));

                                        if ((lastWorkingDay + 1) == 14) {
                                            Toast.makeText(TestingDashboard.this, "Congrats You have Completed the App Testing", Toast.LENGTH_LONG).show();
                                        }
                                    } else if (lastWorkingDay >= 14) {
                                        Toast.makeText(TestingDashboard.this, "Maximum of 14 days reached", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        } else {
                            // Add the first day
                            dayList.add("Day 1");
                            // Day 1 is created with date 0; its date gets a real value only when
                            // the tester submits it.
                            userRef.child("Day 1").setValue(new RealtimeDBHelper.Days("Day 1", "false", "false", "", "", 0, false));
                            dayAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                    }
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // A failed first read only shows a message; no day is created.
                Toast.makeText(TestingDashboard.this, "Failed to check days", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Reads the user's earningBalance, adds 1 and writes the result back through updateProperty. A
     * missing user node counts as a balance of 0.
     */
    private void insertCashIntoUserAccount() {
        DatabaseReference userRef = FirebaseDatabase.getInstance().getReference("Users").child(currentUser.getUid());
        userRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A node that exists is mapped to AuthHelper.User, and its earningBalance field is
                // taken.
                int currentCash = snapshot.exists() ? snapshot.getValue(AuthHelper.User.class).earningBalance : 0;
                int newCash = currentCash + 1;
                dbHelper.updateProperty(userRef,"earningBalance", newCash, new RealtimeDBHelper.UpdateCallback() {
                    @Override
                    public void onUpdateSuccess() {
                        Toast.makeText(TestingDashboard.this, "1 cash has been added to your account", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onUpdateFailure(Exception exception) {
                        Toast.makeText(TestingDashboard.this, "Failed to add cash to your account", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Toast.makeText(TestingDashboard.this, "Failed to retrieve current cash balance", Toast.LENGTH_SHORT).show();
            }
        });
    }

        @Override
    public void onResume() {
        super.onResume();
        // Registered while the screen is in the foreground and unregistered in onPause, so the two
        // calls stay paired.
        NetworkChangeReceiver.registerReceiver(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        NetworkChangeReceiver.unregisterReceiver(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the listener from fetchAllDay so that it stops firing for this activity after
        // it is destroyed.
        daysRef.removeEventListener(daysListener);
    }

}
