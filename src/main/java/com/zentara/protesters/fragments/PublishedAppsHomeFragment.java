/*
 * Lists other users' apps that are open for testing, leaves out the ones the signed-in user
 * already tests, and attaches each owner's report-verification record to its app. fetchAllApp
 * keeps a live listener on the Users node. Each snapshot rebuilds the lists, then makes one
 * Testing lookup per candidate app and, for each eligible app, one Testers lookup in
 * countVerifiedReportsAndOnTime. A shared counter finishes the round once every candidate of that
 * round is handled. originalAppList holds the eligible apps as fetched, while appList is the
 * working copy that applyFilters sorts and searchAppByName reads.
 */
package com.zentara.protesters.fragments;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zentara.protesters.FireBaseUtility.RealtimeDBHelper;
import com.zentara.protesters.R;
import com.zentara.protesters.adapters.FilterOptionAdapter;
import com.zentara.protesters.adapters.PublishedAppsHomeAdapter;
import com.zentara.protesters.utility.LoadingDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * The screen runs in one order: views and listeners are wired in onCreateView, loading starts in
 * onViewCreated, and the live database listener is removed in onDestroyView.
 */
public class PublishedAppsHomeFragment extends Fragment {

    private RecyclerView recyclerView;
    private PublishedAppsHomeAdapter appAdapter;
    /**
     * Assigned once and after that only cleared and refilled, never replaced, so the adapter and
     * the callbacks below always work on the same list object.
     */
    private List<RealtimeDBHelper.UserAppWithTester> appList;
    /**
     * Eligible apps in the order their lookups finished; applyFilters restores appList from this
     * list before it sorts.
     */
    private List<RealtimeDBHelper.UserAppWithTester> originalAppList = new ArrayList<>();
    private DatabaseReference mDatabase;
    private FirebaseUser currentUser;
    private LoadingDialog loadingDialog;
    public TextView allAppsCount;
    public TextView tvNoApps;
    private EditText searchView;
    /**
     * Kept so the live Users listener can be removed before a new one is added and when the view
     * is destroyed.
     */
    private ValueEventListener appsListener;
    /**
     * Incremented at the start of each Users snapshot; each Testing lookup captures the value that
     * was current when it started.
     */
    private int fetchRound; // lookups of an earlier round drop their results
    private FilterOptionAdapter filterOptionAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    TextView clearFilter;
    /**
     * These labels must match the case strings in applyFilters exactly, because that switch
     * compares plain strings.
     */
    private List<String> filterOptions = Arrays.asList("Name", "Uploaded Recently", "Maximum Required Testers", "Maximum Testers Opted");
    private RecyclerView filterOptionsRecyclerView;
    ImageButton filterButton;
    /**
     * Replaced by the adapter's set on every selection change, and cleared when the filter row is
     * hidden.
     */
    Set<String> selectedFilters = new HashSet<>();


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        recyclerView = view.findViewById(R.id.recyclerView);
        tvNoApps = view.findViewById(R.id.tvNoApps);
        allAppsCount = view.findViewById(R.id.allAppsCount);
        allAppsCount.setVisibility(View.GONE);
        searchView = view.findViewById(R.id.searchView);
        clearFilter = view.findViewById(R.id.clearFilter);
        filterButton = view.findViewById(R.id.filterButton);
        filterOptionsRecyclerView = view.findViewById(R.id.filterOptionsRecyclerView);
        filterOptionsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        filterOptionAdapter = new FilterOptionAdapter(filterOptions, new FilterOptionAdapter.OnFilterSelectionChangedListener() {
            @Override
            public void onSelectionChanged(Set<String> selectedFilters) {
                // Keeps the latest selection so the filter button can clear it when it hides the
                // row.
                PublishedAppsHomeFragment.this.selectedFilters = selectedFilters;
                applyFilters(selectedFilters);
            }
        });
        filterOptionsRecyclerView.setAdapter(filterOptionAdapter);
        // A vertical grid with a span of 1 gives a single-column list.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 1, GridLayoutManager.VERTICAL, false));

        appList = new ArrayList<>();
        appAdapter = new PublishedAppsHomeAdapter(getContext(), appList);
        recyclerView.setAdapter(appAdapter);

        // Initialize Firebase database
        mDatabase = FirebaseDatabase.getInstance().getReference();
        // Later code calls getUid() on this with no null check, so the fragment expects a user to
        // be signed in.
        currentUser = FirebaseAuth.getInstance().getCurrentUser();
        loadingDialog = new LoadingDialog(requireActivity());
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pulling to refresh re-registers the listener, and the completion paths in
                // fetchAllApp stop the spinner.
                fetchAllApp();
            }
        });

        // Setup search functionality
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Shows the clear button as soon as an edit starts; onTextChanged then hides it
                // again if the field ends up empty.
                clearFilter.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (searchView.getText().toString().equals(""))
                    clearFilter.setVisibility(View.GONE);
                else
                    clearFilter.setVisibility(View.VISIBLE);
                // The search reads appList, so its results keep whatever sort order is currently
                // applied.
                searchAppByName(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        clearFilter.setOnClickListener(v -> {
            // Clear search input
            searchView.setText("");
            // setText("") already fires onTextChanged with an empty query, which matches every
            // app; after that a full reload runs.
            appAdapter.updateList(appList);
            fetchAllApp();
        });

        filterButton.setOnClickListener(v -> {
            // The button toggles the row. Hiding it drops every selection and returns the list to
            // the default newest-first order, while showing it tints the icon green.
            if (filterOptionsRecyclerView.getVisibility() == View.VISIBLE) {
                filterOptionsRecyclerView.setVisibility(View.GONE);
                filterOptionAdapter.clearSelections();
                selectedFilters.clear();
                appList.clear();
                appList.addAll(originalAppList);
                // applyFilters restores from originalAppList on its own, so the result is the
                // default upload-date order.
                applyFilters(Collections.singleton("Uploaded Recently"));
                appAdapter.notifyDataSetChanged();
                filterButton.setColorFilter(ContextCompat.getColor(getContext(), android.R.color.black), PorterDuff.Mode.SRC_IN);
            } else {
                filterOptionsRecyclerView.setVisibility(View.VISIBLE);
                filterButton.setColorFilter(ContextCompat.getColor(getContext(), android.R.color.holo_green_light), PorterDuff.Mode.SRC_IN);
            }
        });
        return view;
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first load runs only once the view exists, because the callbacks touch the list, the
        // dialog and the refresh layout.
        fetchAllApp();
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        appAdapter.removeShowAdListener();
        // Unregister the listener to prevent memory leaks
        if (appsListener != null) {
            // The listener is removed from the same Users path it was added to; otherwise it would
            // keep firing after the view is gone.
            mDatabase.child("Users").removeEventListener(appsListener);
            appsListener = null;
        }
    }


    /**
     * Matches app names by case-insensitive substring. For example, "cam" matches "Camera Pro". An
     * empty query keeps every app.
     */
    private void searchAppByName(String query) {
        List<RealtimeDBHelper.UserAppWithTester> filteredList = new ArrayList<>();
        for (RealtimeDBHelper.UserAppWithTester app : appList) {
            if (app.appName.toLowerCase().contains(query.toLowerCase())) {
                filteredList.add(app);
            }
        }
        appAdapter.updateList(filteredList); // Update the adapter with filtered data
    }

    /**
     * Shows the loading dialog and then replaces the live Users listener. Each snapshot it
     * delivers starts a new round that rebuilds the list from scratch.
     */
    private void fetchAllApp() {
        loadingDialog.showLoading();
        // Remove previous listener if it exists
        if (appsListener != null) {
            // Without this step, repeated refreshes would stack listeners, and one database change
            // would start several rebuilds.
            mDatabase.child("Users").removeEventListener(appsListener);
        }

        // Create a new listener
        appsListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // The value captured here lets this round's Testing lookups tell whether a newer
                // snapshot has already started over.
                final int round = ++fetchRound;
                // Clear the app list before adding new data
                appList.clear();
                originalAppList.clear();

                List<RealtimeDBHelper.UserAppWithTester> potentialApps = new ArrayList<>();
                for (DataSnapshot userSnapshot : snapshot.getChildren()) {
                    // Skips the current user's own node, and the check on ownerUserId below also
                    // drops their apps if they are stored under another node.
                    if (!Objects.equals(userSnapshot.getKey(), currentUser.getUid())) {
                        DataSnapshot ownAppsSnapshot = userSnapshot.child("OwnApps");
                        for (DataSnapshot appSnapshot : ownAppsSnapshot.getChildren()) {
                            RealtimeDBHelper.UserAppWithTester app = appSnapshot.getValue(RealtimeDBHelper.UserAppWithTester.class);
                            if (app != null && !Objects.equals(app.ownerUserId, currentUser.getUid())) {
                                // An app with 12 testers required and 12 opted becomes a
                                // candidate. With 12 required and 9 opted, it qualifies only if
                                // gotProductionAccess is true.
                                if (app.numberOfTesters == app.numberOfOptedTesters) {
                                    potentialApps.add(app);
                                } else if (appSnapshot.hasChild("gotProductionAccess")) {
                                    Boolean gotProdAccess = appSnapshot.child("gotProductionAccess").getValue(Boolean.class);
                                    if (gotProdAccess != null && gotProdAccess) {
                                        potentialApps.add(app);
                                    }
                                }
                            }
                        }
                    }
                }

                // With no candidates, no lookup would ever reach the counter, so the round is
                // finished here directly.
                if (potentialApps.isEmpty()) {
                    // No apps to process further, hide loading and refresh UI
                    applyFilters(Collections.singleton("Uploaded Recently"));
                    appAdapter.notifyDataSetChanged();
                    loadingDialog.stop();
                    if (swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    allAppsCount.setText("All apps available for testing (0) sorted by 'Uploaded Recently' filter by default");
                } else {
                    // Counter to track how many apps have been fully processed
                    int[] processedCount = {0};
                    // Counts candidates, not eligible apps. Each candidate in the current round
                    // adds one through exactly one path: skipped, counted, or cancelled.
                    int totalApps = potentialApps.size();

                    // Process each potential app
                    for (RealtimeDBHelper.UserAppWithTester app : potentialApps) {
                        // Testing entries are keyed by app name under the current user, so the
                        // owner check below tells apart same-named apps from different owners.
                        DatabaseReference myTestingRef = FirebaseDatabase.getInstance()
                                .getReference("Users")
                                .child(currentUser.getUid())
                                .child("Testing")
                                .child(app.appName);
                        myTestingRef.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot testingSnapshot) {
                                // A newer snapshot has already cleared the lists, so this stale
                                // result is dropped.
                                if (round != fetchRound) return;
                                if (testingSnapshot.exists()) {
                                    String testingOwnerUserId = testingSnapshot.child("ownerUserId").getValue(String.class);
                                    // The user already tests this owner's app, so it is left out
                                    // of the list.
                                    if (Objects.equals(testingOwnerUserId, app.ownerUserId)) {
                                        // Not eligible, so we skip adding this app
                                        // Just mark processed and exit
                                        processedCount[0]++;
                                        if (processedCount[0] == totalApps) {
                                            // All apps processed, finalize
                                            applyFilters(Collections.singleton("Uploaded Recently"));
                                            appAdapter.notifyDataSetChanged();
                                            loadingDialog.stop();
                                            if (swipeRefreshLayout.isRefreshing()) {
                                                swipeRefreshLayout.setRefreshing(false);
                                            }
                                            allAppsCount.setText("All apps available for testing (" + appList.size() + ") sorted by 'Uploaded Recently' filter by default");
                                        }
                                        return;
                                    }
                                }
                                // App is eligible: add to list and count verified reports
                                appList.add(app);
                                originalAppList.add(app);
                                countVerifiedReportsAndOnTime(app.ownerUserId, app.appName, app, new Runnable() {
                                    @Override
                                    public void run() {
                                        appAdapter.notifyDataSetChanged();
                                        processedCount[0]++;
                                        if (processedCount[0] == totalApps) {
                                            // The last candidate finishes the round: sort newest
                                            // first, refresh, hide both loading indicators and
                                            // show the count.
                                            applyFilters(Collections.singleton("Uploaded Recently"));
                                            appAdapter.notifyDataSetChanged();
                                            loadingDialog.stop();
                                            if (swipeRefreshLayout.isRefreshing()) {
                                                swipeRefreshLayout.setRefreshing(false);
                                            }
                                            allAppsCount.setText("All apps available for testing (" + appList.size() + ") sorted by 'Uploaded Recently' filter by default");
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError error) {
                                // In case of error in fetching Testing, just treat it as not eligible
                                processedCount[0]++;
                                if (processedCount[0] == totalApps) {
                                    applyFilters(Collections.singleton("Uploaded Recently"));
                                    appAdapter.notifyDataSetChanged();
                                    loadingDialog.stop();
                                    if (swipeRefreshLayout.isRefreshing()) {
                                        swipeRefreshLayout.setRefreshing(false);
                                    }
                                    allAppsCount.setText("All apps available for testing (" + appList.size() + ") sorted by 'Uploaded Recently' filter by default");
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // Hide loading dialog on cancel
                loadingDialog.stop();
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        };

        // Add the listener to the database
        mDatabase.child("Users").addValueEventListener(appsListener);
    }

    /**
     * Reads the Testers node under the owner's app. Each tester's children whose keys start with
     * "Day" count as qualified when submitted is true, and as verified when verified also equals
     * "Yes", ignoring case. The counts go into app before callback runs.
     */
    private void countVerifiedReportsAndOnTime(String ownerUserId, String appName, RealtimeDBHelper.UserAppWithTester app, Runnable callback) {
        DatabaseReference testersRef = FirebaseDatabase.getInstance().getReference("Users")
                .child(ownerUserId).child("OwnApps").child(appName).child("Testers");

        testersRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                int totalVerifiedCount = 0;
                int totalQualifiedCount = 0;

                for (DataSnapshot testerSnapshot : snapshot.getChildren()) {
                    for (DataSnapshot daySnapshot : testerSnapshot.getChildren()) {
                        String key = daySnapshot.getKey();
                        if (key != null && key.startsWith("Day")) {
                            Boolean submitted = daySnapshot.child("submitted").getValue(Boolean.class);
                            if (submitted != null && submitted) {
                                totalQualifiedCount++;
                                String verifiedStatus = daySnapshot.child("verified").getValue(String.class);
                                if ("Yes".equalsIgnoreCase(verifiedStatus)) {
                                    totalVerifiedCount++;
                                }
                            }
                        }
                    }
                }
                app.totalVerified = totalVerifiedCount;
                app.totalDays = totalQualifiedCount;
                // Integer truncation: 2 verified out of 3 submitted gives 66, and 3 out of 4 gives
                // 75. Zero submissions gives 0, which avoids dividing by zero.
                app.verifiedPercent = (totalQualifiedCount == 0) ? 0 : (int) (totalVerifiedCount * 100.0F / totalQualifiedCount);

                if (totalQualifiedCount == 0) {
                    app.verifiedStatus = "No Reports Submitted Recommended for Testing";
                    app.isOwnerVerifyingOnTime = false;
                } else if (totalVerifiedCount == totalQualifiedCount) {
                    app.verifiedStatus = "Verifying Report (On Time) 100% Recommended for Testing";
                    app.isOwnerVerifyingOnTime = true;
                } else {
                    // 75% takes the "On Time" status. 1 of 3 gives 33% and falls to "Not
                    // Verifying".
                    if (app.verifiedPercent >= 50 && totalVerifiedCount > 0) {
                        app.verifiedStatus = "Verifying Report On Time (" + app.verifiedPercent + "%) Recommended for Testing";
                        app.isOwnerVerifyingOnTime = true;
                    } else {
                        app.verifiedStatus = "Not Verifying Report On Time (" + app.verifiedPercent + "%) Not Recommended for Testing";
                        app.isOwnerVerifyingOnTime = false;
                    }
                }

                // The callback runs on both success and cancellation, so the caller's counter
                // always moves forward.
                if (callback != null) {
                    callback.run();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                if (callback != null) {
                    callback.run();
                }
            }
        });
    }

    /**
     * Rebuilds appList from originalAppList and sorts it by the selected criteria, chained in the
     * set's iteration order; later criteria only break ties. Unknown labels are ignored, and an
     * empty set keeps the fetched order.
     */
    private void applyFilters(Set<String> selectedFilters) {
        appList.clear();
        appList.addAll(originalAppList);

        Comparator<RealtimeDBHelper.UserAppWithTester> finalComparator = null;
        for (String filter : selectedFilters) {
            Comparator<RealtimeDBHelper.UserAppWithTester> comparator = null;
            switch (filter) {
                case "Name":
                    // Names are compared in lower case, and a null name sorts as "", ahead of any
                    // other name.
                    comparator = Comparator.comparing(app -> app.appName != null ? app.appName.toLowerCase() : "");
                    break;
                case "Maximum Required Testers":
                    // Arguments are swapped for descending order: an app needing 20 testers sorts
                    // before one needing 10.
                    comparator = (app1, app2) -> Integer.compare(app2.numberOfTesters, app1.numberOfTesters);
                    break;
                case "Maximum Testers Opted":
                    comparator = (app1, app2) -> Integer.compare(app2.numberOfOptedTesters, app1.numberOfOptedTesters);
                    break;
                case "Uploaded Recently":
                    // Larger uploadedDate values come first, so the most recent uploads lead the
                    // list.
                    comparator = (app1, app2) -> Long.compare(app2.uploadedDate, app1.uploadedDate);
                    break;
            }

            if (comparator != null) {
                if (finalComparator == null) {
                    finalComparator = comparator;
                } else {
                    finalComparator = finalComparator.thenComparing(comparator);
                }
            }
        }

        if (finalComparator != null) {
            appList.sort(finalComparator);
        }

        appAdapter.notifyDataSetChanged();
    }
}
