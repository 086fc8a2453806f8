/*
 * Lists the testers recorded for one app of a user, read once from
 * Users/userId/OwnApps/appName/Testers and shown through ParentAdapter. The app name, owner id and
 * an ads switch come from the intent. When the switch is "true" in any letter case, an
 * interstitial ad is loaded and shown as soon as it arrives. An empty result or a cancelled read
 * shows the no-data view instead.
 */
package com.zentara.protesters;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zentara.protesters.FireBaseUtility.AuthHelper;
import com.zentara.protesters.adapters.ParentAdapter;
import com.zentara.protesters.utility.NetworkChangeReceiver;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

// The testers of one of my apps, with their days
public class MyAppReport extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_app_report);

        String appName = getIntent().getStringExtra("appName");
        String userId = getIntent().getStringExtra("userId");
        setTitle(appName);
        // Compared as text, so a missing extra counts as off; calling equalsIgnoreCase on the
        // literal avoids dereferencing a null extra.
        if ("true".equalsIgnoreCase(getIntent().getStringExtra("showAds"))) {
            InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000", new AdRequest.Builder().build(),
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                            // Shown straight from the load callback, with no further check.
                            interstitialAd.show(MyAppReport.this);
                        }
                    });
        }
        RecyclerView rvParentItems = findViewById(R.id.rvParentItems);
        View tvNoData = findViewById(R.id.tvNoData);
        rvParentItems.setLayoutManager(new LinearLayoutManager(this));

        // The same list object goes to the adapter and is later filled in place, then announced
        // with notifyDataSetChanged.
        List<AuthHelper.User> testerList = new ArrayList<>();
        ParentAdapter parentAdapter = new ParentAdapter(testerList, appName, this);
        rvParentItems.setAdapter(parentAdapter);

        FirebaseDatabase.getInstance().getReference("Users").child(userId).child("OwnApps").child(appName).child("Testers")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        testerList.clear();
                        for (DataSnapshot ss : snapshot.getChildren()) {
                            AuthHelper.User tester = ss.getValue(AuthHelper.User.class);
                            // Children that do not map to a user are skipped.
                            if (tester != null) {
                                testerList.add(tester);
                            }
                        }
                        parentAdapter.notifyDataSetChanged();
                        tvNoData.setVisibility(testerList.isEmpty() ? View.VISIBLE : View.GONE);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        // A failed read looks the same as an app with no testers.
                        tvNoData.setVisibility(View.VISIBLE);
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        NetworkChangeReceiver.registerReceiver(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        NetworkChangeReceiver.unregisterReceiver(this);
    }
}
