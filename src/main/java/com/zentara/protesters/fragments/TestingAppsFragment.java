/*
 * Shows the signed-in user's testing apps whose Day 14 entry is not yet submitted, in a
 * single-column list with pull-to-refresh. fetchAllApp attaches a persistent listener to
 * Users/<uid>/Testing. Each time it fires, it clears the shared appList and starts one single-read
 * lookup per child; each lookup appends its app unless Day 14 is submitted, then notifies the
 * adapter. The fetchRound counter ties each lookup to the delivery that started it. The loading
 * dialog and refresh spinner are stopped from the empty, error, null-app and last-child paths, and
 * the listener is removed before re-adding and in onDestroyView.
 */
package com.zentara.protesters.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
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

public class TestingAppsFragment extends Fragment {

    private FirebaseUser currentUser;
    private DatabaseReference mDatabase;
    private RecyclerView recyclerView;
    private MyTestingAppsAdapter appAdapter;

    private List<RealtimeDBHelper.UserAppWithTester> appList;
    LottieAnimationView noApps;
    private LoadingDialog loadingDialog;
    private ValueEventListener testingAppsListener;
    private int fetchRound; // lookups of an earlier round drop their results

    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_testing_apps, container, false);

        recyclerView = view.findViewById(R.id.myAppTestingRecyclerView);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        noApps = view.findViewById(R.id.noApps);
        // A span count of 1 with vertical orientation makes the grid behave as a plain
        // single-column list.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 1, RecyclerView.VERTICAL, false));

        appList = new ArrayList<>();
        // The adapter holds this same appList, so the callbacks below change what it shows by
        // mutating appList and then calling notifyDataSetChanged.
        appAdapter = new MyTestingAppsAdapter(getContext(), appList, true);
        recyclerView.setAdapter(appAdapter);

        currentUser = FirebaseAuth.getInstance().getCurrentUser();
        // Needs a signed-in user: getCurrentUser() returns null otherwise, and getUid() would
        // throw here.
        mDatabase = FirebaseDatabase.getInstance().getReference("Users").child(currentUser.getUid()).child("Testing");

        loadingDialog = new LoadingDialog(requireActivity());

        fetchAllApp();

        // A pull calls fetchAllApp again, which swaps the registered listener for a new one
        // instead of adding a second.
        swipeRefreshLayout.setOnRefreshListener(this::fetchAllApp);

        return view;
    }

    private void fetchAllApp() {
        loadingDialog.showLoading();  // Show loading dialog
        // Drop the listener of an earlier fetch so refreshes don't stack listeners
        if (testingAppsListener != null) {
            mDatabase.removeEventListener(testingAppsListener);
        }
        testingAppsListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Each delivery of the node starts a new round; lookups begun by an earlier
                // delivery see a different fetchRound and return before touching appList.
                final int round = ++fetchRound;
                // The list is rebuilt from scratch on every delivery, so entries from the previous
                // delivery do not linger.
                appList.clear();

                // Children are copied into a list so the empty case can be tested up front and
                // each lookup can find its own position.
                List<DataSnapshot> snapshotList = new ArrayList<>();
                for (DataSnapshot childSnapshot : snapshot.getChildren()) {
                    snapshotList.add(childSnapshot);
                }

                // With no children, no lookup is started, so only this branch can stop the dialog
                // and spinner and show the empty animation.
                if (snapshotList.isEmpty()) {
                    appAdapter.notifyDataSetChanged();
                    loadingDialog.stop();  // Stop loading dialog if no apps
                    if (swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);  // Stop the SwipeRefreshLayout
                    }
                    noApps.setVisibility(View.VISIBLE);
                }

                for (DataSnapshot appSnapshot : snapshotList) {
                    RealtimeDBHelper.UserAppWithTester app = appSnapshot.getValue(RealtimeDBHelper.UserAppWithTester.class);
                    // getValue gives null for a child with no value; that child is skipped, but it
                    // still stops the loading indicators.
                    if (app != null) {
                        // A one-shot read of the app's own node under Users/<uid>/Testing, keyed
                        // by app.appName, to inspect its day entries.
                        FirebaseDatabase.getInstance().getReference("Users").child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child("Testing").child(app.appName).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                if (round != fetchRound) return;
                                boolean lastDayDataExists = false;
                                for (DataSnapshot child : snapshot.getChildren()) {
                                    // Only the child keyed exactly "Day 14" can mark the app as
                                    // finished.
                                    if (child.getKey().startsWith("Day") && child.getKey().equals("Day 14")) {
                                        RealtimeDBHelper.Days day = child.getValue(RealtimeDBHelper.Days.class);
                                        if (day != null && day.submitted) {
                                            lastDayDataExists = true;
                                            break;
                                        }
                                    }
                                }
                                // Apps whose Day 14 is submitted are left out. With children A
                                // (Day 14 submitted) and B (no Day 14), appList ends as [B]. Apps
                                // are appended as each lookup answers.
                                if (!lastDayDataExists) {
                                    appList.add(app);
                                }

                                // Notify the adapter of data changes
                                appAdapter.notifyDataSetChanged();

                                // Handle empty list case
                                if (appList.isEmpty()) {
                                    // Visibility is set after every answer, so the empty animation
                                    // reflects the list as it stands while other lookups may still
                                    // be pending.
                                    noApps.setVisibility(View.VISIBLE);
                                } else {
                                    noApps.setVisibility(View.GONE);
                                }

                                // Loading ends when the lookup for the last child by position
                                // answers; with three children, that is the one at index 2.
                                if (snapshotList.indexOf(appSnapshot) == snapshotList.size() - 1) {
                                    loadingDialog.stop();
                                    if (swipeRefreshLayout.isRefreshing()) {
                                        swipeRefreshLayout.setRefreshing(false);  // Stop the SwipeRefreshLayout
                                    }
                                }

                                if (snapshotList.isEmpty()) {
                                    loadingDialog.stop();
                                    noApps.setVisibility(View.VISIBLE);
                                    if (swipeRefreshLayout.isRefreshing()) {
                                        swipeRefreshLayout.setRefreshing(false);  // Stop the SwipeRefreshLayout
                                    }
                                }
                            }

                            // A failed lookup adds nothing and only stops the loading indicators.
                            @Override
                            public void onCancelled(@NonNull DatabaseError error) {
                                loadingDialog.stop();  // Stop loading if there is an error
                                if (swipeRefreshLayout.isRefreshing()) {
                                    swipeRefreshLayout.setRefreshing(false);  // Stop the SwipeRefreshLayout
                                }
                            }
                        });

                    } else {
                        loadingDialog.stop();  // Stop loading if app is null
                        if (swipeRefreshLayout.isRefreshing()) {
                            swipeRefreshLayout.setRefreshing(false);  // Stop the SwipeRefreshLayout
                        }
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                loadingDialog.stop();  // Stop loading dialog on error
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);  // Stop the SwipeRefreshLayout
                }
            }
        };

        // addValueEventListener delivers the current data once and again after every change under
        // the node, each time rerunning onDataChange.
        mDatabase.addValueEventListener(testingAppsListener);
    }

    /**
     * Removes the persistent listener when the view goes away, so later changes under the node do
     * not run callbacks against the destroyed views.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        appAdapter.removeShowAdListener();
        if (testingAppsListener != null) {
            mDatabase.removeEventListener(testingAppsListener);
        }
    }
}
