/*
 * Shows the signed-in user's notifications live, newest first, and lets the user delete them all.
 * onCreateView attaches a value listener to the user's Notification node that rebuilds
 * notificationList on each change and toggles the empty text and the clear-all link. onDestroyView
 * removes that listener, so each created view has one listener. Clearing removes the whole node,
 * and the same listener then shows the empty state.
 */
package com.zentara.protesters.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zentara.protesters.FireBaseUtility.RealtimeDBHelper;
import com.zentara.protesters.R;
import com.zentara.protesters.adapters.NotificationAdapter;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

public class NotificationFragment extends Fragment {

    /**
     * Final and shared with the adapter, so it is cleared and refilled in place rather than
     * replaced.
     */
    private final ArrayList<RealtimeDBHelper.Notification> notificationList = new ArrayList<>();
    private NotificationAdapter notificationAdapter;
    private DatabaseReference notificationRef;
    private ValueEventListener notificationListener;
    private View tvNoNotifications;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.notification_recyclerView);
        tvNoNotifications = view.findViewById(R.id.tvNoNotifications);
        TextView clearAll = view.findViewById(R.id.clearAll);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        notificationAdapter = new NotificationAdapter(notificationList, getContext());
        recyclerView.setAdapter(notificationAdapter);

        notificationRef = FirebaseDatabase.getInstance().getReference("Users")
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child("Notification");
        // Added once per view; the reference and listener are kept so onDestroyView removes this
        // exact listener.
        notificationListener = notificationRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                notificationList.clear();
                for (DataSnapshot ss : snapshot.getChildren()) {
                    RealtimeDBHelper.Notification notification = ss.getValue(RealtimeDBHelper.Notification.class);
                    if (notification != null) {
                        notificationList.add(notification);
                    }
                }
                // Newest first
                notificationList.sort((a, b) -> Long.compare(b.notificationDate, a.notificationDate));
                notificationAdapter.notifyDataSetChanged();
                // The empty text and the clear-all link are opposite: exactly one of them is
                // visible.
                tvNoNotifications.setVisibility(notificationList.isEmpty() ? View.VISIBLE : View.GONE);
                clearAll.setVisibility(notificationList.isEmpty() ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });

        // Deletes every notification at once, with no confirmation.
        clearAll.setOnClickListener(v -> notificationRef.removeValue());
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops updates to views that no longer exist once this view is destroyed.
        notificationRef.removeEventListener(notificationListener);
    }
}
