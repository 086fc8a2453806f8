/*
 * Shows a searchable, sortable list of other users' apps that still need testers, loaded from
 * Firebase Realtime Database. fetchAllApp keeps a live listener on the Users node, and each
 * delivery rebuilds the candidate list. For each candidate it checks the current user's Testing
 * entry, and for apps not already being tested it tallies the owner's report verification through
 * countVerifiedReportsAndOnTime. A counter shared within each fetch round tells when every lookup
 * has reported; applyFilters then sorts by premium owner and upload date, and the count label and
 * loading indicators are settled. originalAppList holds the eligible apps of the latest round,
 * appList is the sorted working copy rebuilt from it, and searches hand the adapter a filtered
 * copy without changing appList.
 */
package com.zentara.protesters.fragments;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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
import com.zentara.protesters.adapters.NewAppsHomeAdapter;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class NewAppsHomeFragment extends Fragment {

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private NewAppsHomeAdapter appAdapter;
    /**
     * Working list handed to the adapter at creation; applyFilters clears and refills it from
     * originalAppList before each sort, and searchAppByName uses it as the source for filtering.
     */
    private List<RealtimeDBHelper.UserAppWithTester> appList;
    private DatabaseReference mDatabase;
    private FirebaseUser currentUser;
    public TextView tvNoApps, allAppsCount;
    private EditText searchView;
    private LoadingDialog loadingDialog;
    private RecyclerView filterOptionsRecyclerView;
    private FilterOptionAdapter filterOptionAdapter;
    private ValueEventListener appsListener; // store reference so you can remove later
    private int fetchRound; // lookups of an earlier round drop their results

    TextView clearFilter;
    /**
     * Eligible apps of the current fetch round in arrival order; every sort starts from this list.
     */
    private List<RealtimeDBHelper.UserAppWithTester> originalAppList = new ArrayList<>();
    /**
     * Each label must match a case in the applyFilters switch exactly, since an unmatched label
     * leaves the order unchanged.
     */
    private List<String> filterOptions = Arrays.asList(
            "Name", "Uploaded Recently", "Maximum Required Testers",
            "Maximum Testers Opted"
    );
    Set<String> selectedFilters = new HashSet<>();
    /**
     * Owner user id to premium flag, rebuilt on every Users snapshot; owners missing from the map
     * sort as non-premium.
     */
    private Map<String, Boolean> userIdToPremium = new HashMap<>();
    ImageButton filterButton;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_home, container, false);

        // Find views
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        recyclerView = view.findViewById(R.id.recyclerView);
        tvNoApps = view.findViewById(R.id.tvNoApps);
        allAppsCount = view.findViewById(R.id.allAppsCount);
        searchView = view.findViewById(R.id.searchView);
        clearFilter = view.findViewById(R.id.clearFilter);
        filterButton = view.findViewById(R.id.filterButton);

        filterOptionsRecyclerView = view.findViewById(R.id.filterOptionsRecyclerView);
        filterOptionsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        // Each selection change stores the adapter's set and re-sorts from originalAppList using
        // the options in that set's iteration order.
        filterOptionAdapter = new FilterOptionAdapter(filterOptions, new FilterOptionAdapter.OnFilterSelectionChangedListener() {
            @Override
            public void onSelectionChanged(Set<String> selectedFilters) {
                NewAppsHomeFragment.this.selectedFilters =
                        selectedFilters;
                applyFilters(NewAppsHomeFragment.this.selectedFilters, userIdToPremium);
            }
        });
        filterOptionsRecyclerView.setAdapter(filterOptionAdapter);



        // A span count of 1 lays the apps out as a single vertical column.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 1, GridLayoutManager.VERTICAL, false));
        appList = new ArrayList<>();
        appAdapter = new NewAppsHomeAdapter(getContext(), appList);
        recyclerView.setAdapter(appAdapter);

        mDatabase = FirebaseDatabase.getInstance().getReference();
        // Read once here; its uid is used throughout the fetch to exclude the user's own apps and
        // to find their Testing entries.
        currentUser = FirebaseAuth.getInstance().getCurrentUser();

        // Shown at the start of each fetch and stopped when a round completes or the Users read is
        // cancelled.
        loadingDialog = new LoadingDialog(requireActivity());

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Re-running the fetch swaps in a new Users listener and starts a new round.
                fetchAllApp();
            }
        });

        fetchAllApp();

        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Shows the clear control as soon as an edit begins; onTextChanged hides it again
                // if the field ends up empty.
                clearFilter.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (searchView.getText().toString().equals("")) {
                    clearFilter.setVisibility(View.GONE);
                } else {
                    clearFilter.setVisibility(View.VISIBLE);
                }
                // Filters on every keystroke; an empty query matches every app because every
                // string contains "".
                searchAppByName(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        clearFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text triggers onTextChanged, which hides this control and passes an
                // empty query; a fresh fetch then re-reads Users.
                searchView.setText("");
                appAdapter.updateList(appList);
                fetchAllApp();
            }
        });


        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hiding the filter row drops every selection and restores the default order of
                // premium owner, then newest upload. Showing it only reveals the row and tints the
                // button green.
                if (filterOptionsRecyclerView.getVisibility() == View.VISIBLE) {
                    filterOptionsRecyclerView.setVisibility(View.GONE);
                    filterOptionAdapter.clearSelections();
                    selectedFilters.clear();
                    appList.clear();
                    appList.addAll(originalAppList);  // Reset to original
                    applyFilters(Collections.singleton("Uploaded Recently"), userIdToPremium);  // <-- Trigger default filter
                    appAdapter.notifyDataSetChanged();
                    filterButton.setColorFilter(ContextCompat.getColor(getContext(), android.R.color.black), PorterDuff.Mode.SRC_IN);
                } else {
                    filterOptionsRecyclerView.setVisibility(View.VISIBLE);
                    filterButton.setColorFilter(ContextCompat.getColor(getContext(), android.R.color.holo_green_light), PorterDuff.Mode.SRC_IN);
                }
            }
        });
        return view;
    }


    /**
     * Case-insensitive substring match on appName; for example "cal" matches both "Calculator" and
     * "MyCalendar". The matches go to the adapter as a new list.
     */
    private void searchAppByName(String s) {
        List<RealtimeDBHelper.UserAppWithTester> filteredList = new ArrayList<>();
        for (RealtimeDBHelper.UserAppWithTester app : appList) {
            if (app.appName.toLowerCase().contains(s.toLowerCase())) {
                filteredList.add(app);
            }
        }
        appAdapter.updateList(filteredList);
    }

    /**
     * Firebase delivers the current Users data once on attach and again on every later change
     * beneath Users, so each delivery starts a new round.
     */
    private void fetchAllApp() {
        loadingDialog.showLoading();

        // Remove old listener before adding a new one
        if (appsListener != null) {
            // Without this, each refresh would add another listener and every change would start
            // duplicate rounds.
            mDatabase.child("Users").removeEventListener(appsListener);
        }

        appsListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Incrementing here invalidates lookups still pending from earlier deliveries;
                // they compare their round against fetchRound and drop their results.
                final int round = ++fetchRound;
                appList.clear();
                originalAppList.clear();
                userIdToPremium.clear();

                List<RealtimeDBHelper.UserAppWithTester> candidateApps = new ArrayList<>();
                for (DataSnapshot userSnapshot : snapshot.getChildren()) {
                    String userId = userSnapshot.getKey();
                    boolean isPremium = false;
                    if (userSnapshot.hasChild("premium")) {
                        Boolean premValue = userSnapshot.child("premium").getValue(Boolean.class);
                        // Only a stored true counts as premium; a missing node or a null value
                        // leaves false.
                        isPremium = premValue != null && premValue;
                    }
                    userIdToPremium.put(userId, isPremium);

                    // Apps stored under the current user's own node are never candidates.
                    if (!Objects.equals(userId, currentUser.getUid())) {
                        DataSnapshot ownAppsSnapshot = userSnapshot.child("OwnApps");
                        for (DataSnapshot appSnapshot : ownAppsSnapshot.getChildren()) {
                            RealtimeDBHelper.UserAppWithTester app = appSnapshot.getValue(RealtimeDBHelper.UserAppWithTester.class);

                            boolean gotProductionAccess = false;
                            if (appSnapshot.hasChild("gotProductionAccess")) {
                                Boolean val = appSnapshot.child("gotProductionAccess").getValue(Boolean.class);
                                // An absent or null flag counts as no production access.
                                gotProductionAccess = val != null && val;
                            }

                            // An app is a candidate when it maps to an object, its opted count
                            // differs from its required count, its owner is not the current user
                            // and it lacks production access. For example, 12 required with 12
                            // opted is left out, while 12 required with 7 opted stays.
                            if (app != null &&
                                    app.numberOfTesters != app.numberOfOptedTesters &&
                                    !Objects.equals(app.ownerUserId, currentUser.getUid()) &&
                                    !gotProductionAccess) {
                                candidateApps.add(app);
                            }
                        }
                    }
                }

                // With no candidates no lookups would run, so the counter could never reach a
                // total; the round finishes here with a zero count.
                if (candidateApps.isEmpty()) {
                    applyFilters(Collections.singleton("Uploaded Recently"), userIdToPremium);  // <-- Trigger default filter

                    appAdapter.notifyDataSetChanged();
                    allAppsCount.setText("All apps available for testing (" + 0 + ") sorted by 'Uploaded Recently' filter by default");
                    loadingDialog.stop();
                    if (swipeRefreshLayout.isRefreshing()) swipeRefreshLayout.setRefreshing(false);
                    return;
                }

                // A one-element array lets the anonymous callbacks increment a counter local to
                // this round. The round completes when the counter equals totalApps, whichever
                // lookup finishes last.
                final int[] processedCount = {0};
                final int totalApps = candidateApps.size();

                for (RealtimeDBHelper.UserAppWithTester app : candidateApps) {
                    // Testing entries are keyed by app name, so the stored ownerUserId is compared
                    // below to tell apart same-named apps of different owners.
                    DatabaseReference userTestingAppRef = FirebaseDatabase.getInstance().getReference("Users")
                            .child(currentUser.getUid())
                            .child("Testing")
                            .child(app.appName);

                    userTestingAppRef.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot testingSnapshot) {
                            // Results from a superseded round are dropped without touching the
                            // lists or the counter.
                            if (round != fetchRound) return;
                            if (testingSnapshot.exists()) {
                                String userTestingOwnerId = testingSnapshot.child("ownerUserId").getValue(String.class);
                                if (Objects.equals(userTestingOwnerId, app.ownerUserId)) {
                                    // The user already tests this app, so it counts as processed
                                    // but is not shown.
                                    processedCount[0]++;
                                    if (processedCount[0] == totalApps) {

                                        applyFilters(Collections.singleton("Uploaded Recently"), userIdToPremium);  // <-- Trigger default filter

                                        appAdapter.notifyDataSetChanged();
                                        allAppsCount.setText("All apps available for testing (" + appList.size() + ") sorted by 'Uploaded Recently' filter by default");
                                        loadingDialog.stop();
                                        if (swipeRefreshLayout.isRefreshing()) swipeRefreshLayout.setRefreshing(false);
                                    }
                                    return;
                                }
                            }

                            // Added before the report tally returns; the tally mutates this same
                            // object, so its status fields fill in later.
                            appList.add(app);
                            originalAppList.add(app);

                            // The callback runs on both success and cancel, so each added app
                            // advances the counter once.
                            countVerifiedReportsAndOnTime(app.ownerUserId, app.appName, app, new Runnable() {
                                @Override
                                public void run() {
                                    appAdapter.notifyDataSetChanged();
                                    processedCount[0]++;
                                    if (processedCount[0] == totalApps) {

                                        // Once every candidate has reported, the list is sorted by
                                        // premium owner, then newest upload, and the label reports
                                        // how many apps remain.
                                        applyFilters(Collections.singleton("Uploaded Recently"), userIdToPremium);  // <-- Trigger default filter

                                        appAdapter.notifyDataSetChanged();
                                        allAppsCount.setText("All apps available for testing (" + appList.size() + ") sorted by 'Uploaded Recently' filter by default");
                                        loadingDialog.stop();
                                        if (swipeRefreshLayout.isRefreshing()) swipeRefreshLayout.setRefreshing(false);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {
                            // A failed Testing lookup still counts as processed so the round can
                            // complete; the app is not added.
                            processedCount[0]++;
                            if (processedCount[0] == totalApps) {

                                applyFilters(Collections.singleton("Uploaded Recently"), userIdToPremium);  // <-- Trigger default filter

                                appAdapter.notifyDataSetChanged();
                                allAppsCount.setText("All apps available for testing (" + appList.size() + ") sorted by 'Uploaded Recently' filter by default");
                                loadingDialog.stop();
                                if (swipeRefreshLayout.isRefreshing()) swipeRefreshLayout.setRefreshing(false);
                            }
                        }
                    });
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // A cancelled Users read only ends the loading indicators; the lists keep their
                // previous contents.
                loadingDialog.stop();
                if (swipeRefreshLayout.isRefreshing()) swipeRefreshLayout.setRefreshing(false);
            }
        };

        mDatabase.child("Users").addValueEventListener(appsListener);
    }


    /**
     * Reads the Testers node of the owner's app, writes totals, a percentage, a status text and an
     * on-time flag into app, then calls onComplete.
     */
    private void countVerifiedReportsAndOnTime(String ownerUserId, String appName, RealtimeDBHelper.UserAppWithTester app, Runnable onComplete) {
        DatabaseReference testersRef = FirebaseDatabase.getInstance()
                .getReference("Users")
                .child(ownerUserId)
                .child("OwnApps")
                .child(appName)
                .child("Testers");

        testersRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                int totalVerified = 0;
                int totalDays = 0;

                for (DataSnapshot testerSnapshot : dataSnapshot.getChildren()) {
                    for (DataSnapshot daySnapshot : testerSnapshot.getChildren()) {
                        String key = daySnapshot.getKey();
                        // Only children whose key starts with "Day" and whose submitted flag is
                        // true are counted; such a day counts as verified when verified equals
                        // "Yes" in any letter case.
                        if (key != null && key.startsWith("Day")) {
                            Boolean submitted = daySnapshot.child("submitted").getValue(Boolean.class);
                            if (submitted != null && submitted) {
                                totalDays++;
                                String verified = daySnapshot.child("verified").getValue(String.class);
                                if ("Yes".equalsIgnoreCase(verified)) {
                                    totalVerified++;
                                }
                            }
                        }
                    }
                }

                app.totalVerified = totalVerified;
                app.totalDays = totalDays;
                // Float division truncated toward zero, with zero days guarded. For example, 3 of
                // 5 verified gives 300/5 = 60, and 2 of 3 gives 66.66, truncated to 66.
                int percent = (totalDays == 0) ? 0 : (int)((totalVerified * 100.0f) / totalDays);
                app.verifiedPercent = percent;

                // The branches are: no submitted days, every day verified, at least 50 percent,
                // and otherwise below. A result of 60 lands in the third branch with "(60%)"; 1 of
                // 3 gives 33 and is marked not recommended.
                if (totalDays == 0) {
                    app.verifiedStatus = "No Reports Submitted Recommended for Testing";
                    app.isOwnerVerifyingOnTime = false;
                } else if (totalVerified == totalDays) {
                    app.verifiedStatus = "Verifying Report (On Time) 100% Recommended for Testing";
                    app.isOwnerVerifyingOnTime = true;
                } else if (percent >= 50 && totalVerified > 0) {
                    app.verifiedStatus = "Verifying Report On Time (" + percent + "%)" + " Recommended for Testing";
                    app.isOwnerVerifyingOnTime = true;
                } else {
                    app.verifiedStatus = "Not Verifying Report On Time (" + percent + "%)" + " Not Recommended for Testing";
                    app.isOwnerVerifyingOnTime = false;
                }
                if (onComplete != null) onComplete.run();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // On cancel the app keeps its previous fields, and onComplete still runs so the
                // caller's counter advances.
                if (onComplete != null) onComplete.run();
            }
        });
    }

    /**
     * Refills appList from originalAppList and sorts it in place, so each call starts from arrival
     * order rather than from the previous sort.
     */
    private void applyFilters(Set<String> selectedOptions, Map<String, Boolean> userIdToPremium) {
        appList.clear();
        appList.addAll(originalAppList);
        Log.d("NewAppsHomeFragment", userIdToPremium.toString());

        // Premium owners come first. Ties are broken by each selected option in the set's
        // iteration order, and the first non-zero comparison wins.
        appList.sort((a, b) -> {
            // Get premium flags
            boolean aPremium = userIdToPremium.getOrDefault(a.ownerUserId, false);
            boolean bPremium = userIdToPremium.getOrDefault(b.ownerUserId, false);

            // If one is premium and other not, prioritize premium
            if (aPremium != bPremium) {
                // A negative result puts a first: a premium and b not gives -1, while b premium
                // and a not gives 1.
                return bPremium ? 1 : -1;
            }

            // Otherwise, compare by selected options
            for (String option : selectedOptions) {
                switch (option) {
                    case "Name":
                        // Null names compare as empty strings, so they sort before any named app.
                        int nameComparison = (a.appName != null ? a.appName.toLowerCase() : "")
                                .compareTo(b.appName != null ? b.appName.toLowerCase() : "");
                        if (nameComparison != 0) return nameComparison;
                        break;
                    case "Uploaded Recently":
                        // The arguments are reversed so a larger uploadedDate sorts first; the two
                        // count options below also sort descending.
                        int uploadedComparison = Long.compare(b.uploadedDate, a.uploadedDate);
                        if (uploadedComparison != 0) return uploadedComparison;
                        break;
                    case "Maximum Required Testers":
                        int maxTestersComparison = Integer.compare(b.numberOfTesters, a.numberOfTesters);
                        if (maxTestersComparison != 0) return maxTestersComparison;
                        break;
                    case "Maximum Testers Opted":
                        int maxOptedComparison = Integer.compare(b.numberOfOptedTesters, a.numberOfOptedTesters);
                        if (maxOptedComparison != 0) return maxOptedComparison;
                        break;
                }
            }
            // Apps equal on every key keep arrival order, since List.sort is stable.
            return 0;
        });

        appAdapter.notifyDataSetChanged();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        appAdapter.removeShowAdListener();
        if (appsListener != null) {
            // Removing the Users listener stops later changes from starting rounds that would
            // write into views of the destroyed layout.
            mDatabase.child("Users").removeEventListener(appsListener);
        }
    }
}
