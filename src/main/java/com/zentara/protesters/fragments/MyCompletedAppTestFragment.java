/*
 * Shows, in a one-column list, the apps under the signed-in user's Testing node whose "Day 14"
 * entry is marked submitted. onCreateView wires the views and adapter, builds the database
 * reference and starts fetchAllApp, which a swipe refresh also calls. fetchAllApp keeps one live
 * listener on the Testing node; each delivery clears the shared appList, then starts a one-time
 * read per app whose callback appends completed apps and refreshes the adapter. The fetchRound
 * counter ties these reads to the delivery that started them, and onDestroyView detaches the live
 * listener.
 */
package com.zentara.protesters.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.zentara.protesters.FireBaseUtility.RealtimeDBHelper;
import com.zentara.protesters.R;
import com.zentara.protesters.adapters.MyTestingAppsAdapter;
import com.zentara.protesters.utility.LoadingDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class MyCompletedAppTestFragment extends Fragment {

    SwipeRefreshLayout myCompletedRefreshLayout;
    LottieAnimationView noApps;
    private DatabaseReference mDatabase;
    private ValueEventListener appListener;
    private int fetchRound; // lookups of an earlier round drop their results
    private RecyclerView recyclerView;
    private MyTestingAppsAdapter appAdapter;
    private List<RealtimeDBHelper.UserAppWithTester> appList;
    private FirebaseUser currentUser;
    private LoadingDialog loadingDialog;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_completed_app_test, container, false);
        recyclerView = view.findViewById(R.id.myAppTestCompletedRecyclerView);
        myCompletedRefreshLayout = view.findViewById(R.id.myCompletedRefreshLayout);
        noApps = view.findViewById(R.id.noApps);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 1, GridLayoutManager.VERTICAL, false));
        appList = new ArrayList<>();
        // The adapter holds this same list instance, so later clear and add calls on appList
        // followed by notifyDataSetChanged are what update the screen.
        appAdapter = new MyTestingAppsAdapter(getContext(), appList, false);
        recyclerView.setAdapter(appAdapter);

        // Firebase setup
        currentUser = FirebaseAuth.getInstance().getCurrentUser();
        // Points at Users/<uid>/Testing; the live listener watches this node, and each per-app
        // read below rebuilds the same path before adding the app name.
        mDatabase = FirebaseDatabase.getInstance().getReference("Users").child(currentUser.getUid()).child("Testing");

        loadingDialog = new LoadingDialog(requireActivity());

        // Fetch apps
        fetchAllApp();

        // A refresh reruns fetchAllApp, which swaps in a new listener; that listener receives the
        // current data at once, so each pull starts a new round.
        myCompletedRefreshLayout.setOnRefreshListener(this::fetchAllApp);

        return view;
    }

    private void fetchAllApp() {
        loadingDialog.showLoading();
        // Drop the listener from an earlier fetch so only one stays attached
        if (appListener != null) {
            mDatabase.removeEventListener(appListener);
        }
        // Fires once when attached and again on every later change anywhere under the Testing
        // node.
        appListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Each delivery claims a new round number. If round 1's lookups are still pending
                // when a change delivers round 2, those older lookups see 1 != 2 and return, so
                // they cannot add apps to the list that round 2 just cleared.
                final int round = ++fetchRound;
                appList.clear();
                // The children are copied into a list so the per-app callbacks can compare their
                // own position against the size to spot the last app.
                List<DataSnapshot> snapshots = new ArrayList<>();
                for (DataSnapshot post : dataSnapshot.getChildren()) {
                    snapshots.add(post);
                }
                // With no children no lookup is started, so the empty view, the dialog and the
                // refresh spinner are settled here instead.
                if (snapshots.isEmpty()) {
                    appAdapter.notifyDataSetChanged();
                    noApps.setVisibility(View.VISIBLE);
                    loadingDialog.stop();
                    if (myCompletedRefreshLayout.isRefreshing()) {
                        myCompletedRefreshLayout.setRefreshing(false);
                    }
                }
                for (DataSnapshot appSnapshot : snapshots) {
                    RealtimeDBHelper.UserAppWithTester app = appSnapshot.getValue(RealtimeDBHelper.UserAppWithTester.class);
                    if (app != null) {
                        // One-time read of this app's own child, keyed by appName, to inspect its
                        // day entries.
                        FirebaseDatabase.getInstance().getReference("Users").child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child("Testing")
                                .child(app.appName).addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                        if (round != fetchRound) return;
                                        for (DataSnapshot daySnapshot : dataSnapshot.getChildren()) {
                                            // Only the child keyed exactly "Day 14" matters; once
                                            // it is submitted the app is added and scanning stops,
                                            // so one read adds the app at most once.
                                            if (daySnapshot.getKey().startsWith("Day")) {
                                                if (daySnapshot.getKey().equals("Day 14")) {
                                                    RealtimeDBHelper.Days day14Object = daySnapshot.getValue(RealtimeDBHelper.Days.class);
                                                    if (day14Object != null) {
                                                        if (day14Object.submitted) {
                                                            appList.add(app);
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // Runs after every lookup, so the list fills in as reads
                                        // return and the empty view reflects only the apps found
                                        // so far.
                                        appAdapter.notifyDataSetChanged();
                                        if (appList.isEmpty()) {
                                            noApps.setVisibility(View.VISIBLE);
                                        } else noApps.setVisibility(View.GONE);
                                        // Ends the loading state when the lookup for the last
                                        // child returns; with three children that is the one
                                        // started for index 2, since 2 == 3 - 1.
                                        if (snapshots.indexOf(appSnapshot) == snapshots.size() - 1) {
                                            loadingDialog.stop();
                                            if (myCompletedRefreshLayout.isRefreshing()) {
                                                myCompletedRefreshLayout.setRefreshing(false);
                                            }
                                        }
                                        if (snapshots.isEmpty()) {
                                            loadingDialog.stop();
                                            noApps.setVisibility(View.VISIBLE);
                                            if (myCompletedRefreshLayout.isRefreshing()) {
                                                myCompletedRefreshLayout.setRefreshing(false);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {
                                        // A failed lookup only ends the loading state; apps
                                        // already added stay in the list.
                                        loadingDialog.stop();
                                        if (myCompletedRefreshLayout.isRefreshing()) {
                                            myCompletedRefreshLayout.setRefreshing(false);
                                        }
                                    }
                                });
                    } else {
                        // A child that cannot be mapped to UserAppWithTester starts no lookup and
                        // ends the loading state at once.
                        loadingDialog.stop();
                        if (myCompletedRefreshLayout.isRefreshing()) {
                            myCompletedRefreshLayout.setRefreshing(false);
                        }
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // The live listener was cancelled, so the dialog and spinner are stopped and the
                // list keeps its last contents.
                loadingDialog.stop();
                if (myCompletedRefreshLayout.isRefreshing()) {
                    myCompletedRefreshLayout.setRefreshing(false);
                }
            }
        };
        // Attaching here triggers the first onDataChange, which begins round one.
        mDatabase.addValueEventListener(appListener);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        appAdapter.removeShowAdListener();
        // Detaching stops further deliveries to the fragment once its views are gone.
        if (appListener != null) {
            mDatabase.removeEventListener(appListener);
        }
    }
}
