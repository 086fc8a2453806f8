/*
 * Shows a list of notifications, one item_anotification row per entry, each with its subject,
 * message, app name, reporter and formatted date.
 */
package com.zentara.protesters.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zentara.protesters.FireBaseUtility.RealtimeDBHelper;
import com.zentara.protesters.R;
import com.zentara.protesters.utility.Common;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;
import java.util.List;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> {

    /**
     * Held by reference, so whoever edits this list must notify the adapter before rows reflect
     * the change.
     */
    List<RealtimeDBHelper.Notification> notificationList;
    Context context;
    FirebaseUser currentUser;

    public NotificationAdapter(ArrayList<RealtimeDBHelper.Notification> notificationList , Context context) {
        this.notificationList = notificationList;
        this.context = context;
        // Read once when the adapter is created.
        currentUser = FirebaseAuth.getInstance().getCurrentUser();
    }

    @NonNull
    @Override
    public NotificationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflate the layout for each notification item
        View itemView = LayoutInflater.from(context)
                .inflate(R.layout.item_anotification, parent, false);
        return new NotificationViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull NotificationViewHolder holder, int position) {
        // Every text field is rebound on each call, so a recycled row shows none of the previous
        // notification's text.
        RealtimeDBHelper.Notification notification = notificationList.get(position);

        // Bind data to views
        holder.tvNotificationTitle.setText("Subject: "+notification.subject);
        holder.tvNotificationMessage.setText("Message: "+notification.body);
        holder.tvAppName.setText("App: "+notification.appName);
        holder.fromTester.setText("From: "+notification.reporter);
        // Formatted by Common.convertMillisToFormattedDate and shown without a label prefix,
        // unlike the other fields.
        holder.tvNotificationTimestamp.setText(Common.convertMillisToFormattedDate(notification.notificationDate));
    }

    @Override
    public int getItemCount() {
        return notificationList.size();
    }

    /**
     * Finds the row's views once when a row is inflated; binding then only sets their text.
     */
    public static class NotificationViewHolder extends RecyclerView.ViewHolder {

        ImageView ivNotificationIcon;
        TextView tvNotificationTitle, tvNotificationMessage, tvNotificationTimestamp, tvAppName,
        fromTester;


        public NotificationViewHolder(@NonNull View itemView) {
            super(itemView);

            ivNotificationIcon = itemView.findViewById(R.id.ivNotificationIcon);
            tvNotificationTitle = itemView.findViewById(R.id.tvNotificationTitle);
            tvNotificationMessage = itemView.findViewById(R.id.tvNotificationMessage);
            tvNotificationTimestamp = itemView.findViewById(R.id.tvNotificationTimestamp);
            tvAppName = itemView.findViewById(R.id.tvAppName);
            fromTester = itemView.findViewById(R.id.fromTester);
        }
    }
}
