/*
 * Lists the testers of one of the current user's own apps, showing each tester's name, opt-in date
 * and whole days since then, with buttons to chat and to show activity. Showing activity attaches
 * a live listener on that tester's node under the owner's OwnApps, turns its children into Days
 * items and hands them to a nested ChildAdapter. The listener is kept on the holder and removed
 * when the list is hidden or the holder is rebound. The constructor casts the context to an
 * Activity for the loading dialog.
 */
package com.zentara.protesters.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zentara.protesters.Chat;
import com.zentara.protesters.FireBaseUtility.AuthHelper;
import com.zentara.protesters.FireBaseUtility.RealtimeDBHelper;
import com.zentara.protesters.R;
import com.zentara.protesters.utility.LoadingDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ParentAdapter extends RecyclerView.Adapter<ParentAdapter.ParentViewHolder> {

    private List<AuthHelper.User> testerList;
    Context context;
    LoadingDialog loadingDialog;
    /**
     * Overwritten on every bind, so it holds the last tester bound, not any particular row's
     * tester; the click handlers read testerList by position instead.
     */
    AuthHelper.User tester;

    /**
     * Root reference from which fetchChildItems builds each tester's path.
     */
    private DatabaseReference mDatabase;
    /**
     * The owner's app whose Testers node is read; it stays fixed for the adapter's lifetime.
     */
    private String appName;
    private FirebaseUser currentUser;

    public ParentAdapter(List<AuthHelper.User> testerList, String appName, Context context) {
        this.testerList = testerList;
        this.context = context;
        this.appName = appName;
        mDatabase = FirebaseDatabase.getInstance().getReference();
        currentUser = FirebaseAuth.getInstance().getCurrentUser();
        // The cast throws ClassCastException unless the context is an Activity.
        loadingDialog = new LoadingDialog((Activity) context );
    }

    @NonNull
    @Override
    public ParentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_parent, parent, false);
        return new ParentViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull ParentViewHolder holder, int position) {
        tester = testerList.get(position);
        holder.tDevName.setText("Tester Name: "+tester.developerName);

        // optedDate is read as epoch milliseconds and shown in the device's time zone.
        LocalDateTime dateTime = Instant.ofEpochMilli(tester.optedDate)
                .atZone(ZoneId.systemDefault())
                .toLocalDateTime();

        // Define a custom format with AM/PM included
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("EEEE dd/MM/yyyy hh:mm a", Locale.ENGLISH);

        // Format the LocalDateTime as a readable string
        String formattedDate = dateTime.format(formatter);

        holder.tOptedDate.setText("Opted Date: "+formattedDate);
        long delta = System.currentTimeMillis() - tester.optedDate;
        // Counts whole 24-hour periods since opting in, rounded down by integer division: 36 hours
        // gives 1 day and 23 hours gives 0.
        long diffdays = delta / (1000 * 60 * 60 * 24);
        holder.tDaysOpted.setText("Opted Days: "+ diffdays + " Days");

        // (position+1)%6 is always 0 to 5, so exactly one colour is set on each bind.
        switch ((position + 1) % 6) {
            case 0 -> holder.cardViewParent.setCardBackgroundColor(Color.parseColor("#C98CA7"));
            case 1 -> holder.cardViewParent.setCardBackgroundColor(Color.parseColor("#D5BBB1"));
            case 2 -> holder.cardViewParent.setCardBackgroundColor(Color.parseColor("#E76D83"));
            case 3 -> holder.cardViewParent.setCardBackgroundColor(Color.parseColor("#DDF7E3"));
            case 4 -> holder.cardViewParent.setCardBackgroundColor(Color.parseColor("#F6EEC8"));
            case 5 -> holder.cardViewParent.setCardBackgroundColor(Color.parseColor("#F9B5D0"));
        }
        // A recycled row starts with its days hidden and stops following the previous tester's days
        if (holder.childListener != null) holder.childRef.removeEventListener(holder.childListener);
        // Reset before the new click handler is set, so the toggle always starts from hidden.
        holder.rvChildItems.setVisibility(View.GONE);
        holder.seeActivity.setText("See Activity");
        // Toggle visibility of the child RecyclerView on button click
        holder.seeActivity.setOnClickListener(v -> {
            // A hidden list means this click shows it and starts the live fetch.
            if (holder.rvChildItems.getVisibility() == View.GONE) {
                holder.rvChildItems.setVisibility(View.VISIBLE);
                // position is captured at bind time, so the fetch reads the tester this row was
                // bound to.
                fetchChildItems(holder, position);  // Fetch data for children when toggled
            } else {
                holder.rvChildItems.setVisibility(View.GONE);
                holder.seeActivity.setText("See Activity");
                holder.childRef.removeEventListener(holder.childListener); // showing them again listens anew
            }
        });

        holder.startChat.setOnClickListener(view -> {
            Intent intent = new Intent(context, Chat.class);
            // Passes the tester's uid and name, read from the list at the bound position, to the
            // Chat screen.
            intent.putExtra("userId", testerList.get(position).userId);
            intent.putExtra("name", testerList.get(position).developerName);
            context.startActivity(intent);
        });


    }

    /**
     * Shows the loading dialog, then listens live on Users, the current uid, OwnApps, appName,
     * Testers and the tester's uid. Each delivery rebuilds the list from every child of that node,
     * then either toasts that none exist or installs a new ChildAdapter.
     */
    private void fetchChildItems(ParentViewHolder holder, int position) {
        loadingDialog.showLoading();
        // Fetching child items from Firebase based on the parent
        List<RealtimeDBHelper.Days> childItemList = new ArrayList<>();
        DatabaseReference testerRef = mDatabase.child("Users").child(currentUser.getUid()).child("OwnApps").child(appName).child("Testers")
                .child(testerList.get(position).userId);  // Fetch from the 'Testers' node in Firebase

        // Stored on the holder so that onBindViewHolder and the hide branch can remove this exact
        // listener.
        holder.childRef = testerRef;
        holder.childListener = testerRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // A value listener delivers the whole node each time, so the list is cleared
                // before refilling to avoid duplicates.
                childItemList.clear();
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {

                    try {
                        // A child that throws during conversion is skipped, and one that converts
                        // to null is ignored.
                        RealtimeDBHelper.Days child = snapshot.getValue(RealtimeDBHelper.Days.class);

                        if (child != null) {
                            childItemList.add(child);
                            holder.seeActivity.setText("See Activity");
                        }
                    } catch (Exception ignored) {}
                }
                // With no usable children only a toast appears, and the nested list keeps whatever
                // adapter it already had.
                if (childItemList.isEmpty()) {
                    Toast.makeText(context, "No activity available", Toast.LENGTH_SHORT).show(); // Show toast as fallback
                } else {
                    // If childItemList is not empty, set up the adapter
                    ChildAdapter childAdapter = new ChildAdapter(childItemList, context, testerList.get(position), appName);
                    // Each non-empty delivery installs a fresh ChildAdapter and layout manager on
                    // the nested list.
                    RecyclerView childRecyclerView = holder.rvChildItems;
                    childRecyclerView.setLayoutManager(new LinearLayoutManager(childRecyclerView.getContext()));
                    childRecyclerView.setAdapter(childAdapter);
                    holder.seeActivity.setText("Hide Activity");
                }
                // Runs on every delivery, including live updates that arrive after the first one.
                loadingDialog.stop();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                loadingDialog.stop();
            }
        });
    }

    @Override
    public int getItemCount() {
        return testerList.size();
    }

    /**
     * Holds the row's views plus the database listener for the tester currently bound to it.
     */
    public static class ParentViewHolder extends RecyclerView.ViewHolder {
        TextView tDevName, tOptedDate, tDaysOpted;
        Button seeActivity;
        RecyclerView rvChildItems;
        CardView cardViewParent;
        Button startChat;
        /**
         * childRef and childListener stay null until the row is first expanded; after that they
         * hold the listener most recently attached for this holder.
         */
        DatabaseReference childRef;
        ValueEventListener childListener;

        public ParentViewHolder(@NonNull View itemView) {
            super(itemView);
            tDevName = itemView.findViewById(R.id.tDevName);
            tOptedDate = itemView.findViewById(R.id.tOptedDate);
            tDaysOpted = itemView.findViewById(R.id.tDaysOpted);
            seeActivity = itemView.findViewById(R.id.seeActivity);
            rvChildItems = itemView.findViewById(R.id.rvChildItems);
            cardViewParent = itemView.findViewById(R.id.cardViewParent);
            startChat = itemView.findViewById(R.id.startChat);
        }
    }
}
