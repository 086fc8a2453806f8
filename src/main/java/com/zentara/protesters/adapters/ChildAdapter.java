/*
 * Lists one tester's daily test reports for an app owner and lets the owner verify each day.
 * Binding shows each Days record's label, read-only checkboxes, proof image, submission time and a
 * card colour that cycles through six values. Pressing the mark-done animation calls verifyTest.
 * It marks the day verified under both the owner's and the tester's records, adds one to the
 * tester's earning balance once the tester-side write succeeds, stores an in-app notification for
 * the tester, and pushes an FCM message to the tester's stored device token. The owner's display
 * name used in those messages is fetched once at construction into a static field.
 */
package com.zentara.protesters.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.zentara.protesters.FireBaseUtility.AuthHelper;
import com.zentara.protesters.FireBaseUtility.RealtimeDBHelper;
import com.zentara.protesters.R;
import com.zentara.protesters.helper.FCMHelper;
import com.zentara.protesters.utility.Common;
import com.zentara.protesters.utility.ImageViewer;
import com.zentara.protesters.utility.LoadingDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.List;

public class ChildAdapter extends RecyclerView.Adapter<ChildAdapter.ChildViewHolder> {

    /**
     * Static, so it is shared by every adapter instance; getUserName fills it asynchronously, so
     * until that read returns it holds null or the value an earlier instance loaded. After a
     * failed read it becomes "Random Tester".
     */
    private static String currentUserName;
    private List<RealtimeDBHelper.Days> childItemList;
    private DatabaseReference mDatabase;
    private FirebaseUser currentUser;
    RealtimeDBHelper dbHelper;
    Context context;
    String appName;
    LoadingDialog loadingDialog;
    /**
     * The tester whose days are listed; its userId selects the tester's database paths.
     */
    AuthHelper.User user;

    /**
     * Requires a signed-in Firebase user and a context that is an Activity, since the constructor
     * calls getUid on the current user and casts context for LoadingDialog.
     */
    public ChildAdapter(List<RealtimeDBHelper.Days> childItemList, Context context, AuthHelper.User user, String appName) {
        this.childItemList = childItemList;
        this.context = context;
        this.user = user;
        this.appName = appName;
        mDatabase = FirebaseDatabase.getInstance().getReference();
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        currentUser = mAuth.getCurrentUser();
        dbHelper = new RealtimeDBHelper();
        loadingDialog = new LoadingDialog((Activity) context);
        getUserName(currentUser.getUid());


    }

    @NonNull
    @Override
    public ChildViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_day, parent, false);
        return new ChildViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ChildViewHolder holder, int position) {
        RealtimeDBHelper.Days testDay = childItemList.get(position);
        holder.tvDayLabel.setText(testDay.day);
        holder.cbOpenApp.setChecked(Boolean.parseBoolean(testDay.openedApp));
        holder.cbFeedbackProvided.setChecked(Boolean.parseBoolean(testDay.feedBackedProvide));
        holder.imageButton.setVisibility(View.GONE);
        // A date of 0 marks a day with no submission, and the label is hidden.
        if (testDay.date != 0) {
            holder.dateTimeSubmitted.setVisibility(View.VISIBLE);
            holder.dateTimeSubmitted.setText("Submitted on: " + Common.convertMillisToFormattedDate(testDay.date));
        } else {
            holder.dateTimeSubmitted.setVisibility(View.GONE);
        }

        // The checkboxes only display the tester's answers; the owner cannot change them.
        holder.cbOpenApp.setEnabled(false);
        holder.cbFeedbackProvided.setEnabled(false);

        // Colours cycle every six rows: position 0 gives (0+1)%6 = 1, the second colour listed;
        // position 5 gives 0, the first; position 6 starts again at 1.
        switch ((position + 1) % 6) {
            case 0 -> holder.cardViewDay.setCardBackgroundColor(Color.parseColor("#D5BBB1"));
            case 1 -> holder.cardViewDay.setCardBackgroundColor(Color.parseColor("#DDF7E3"));
            case 2 -> holder.cardViewDay.setCardBackgroundColor(Color.parseColor("#F9B5D0"));
            case 3 -> holder.cardViewDay.setCardBackgroundColor(Color.parseColor("#C98CA7"));
            case 4 -> holder.cardViewDay.setCardBackgroundColor(Color.parseColor("#F6EEC8"));
            case 5 -> holder.cardViewDay.setCardBackgroundColor(Color.parseColor("#E76D83"));
        }

        // Without a proof URL the logo takes its place; with one, Picasso loads it and shows the
        // logo until loading finishes.
        if (testDay.proofUrl != null && !testDay.proofUrl.isEmpty()) {
            Picasso.get().load(testDay.proofUrl).placeholder(R.drawable.logo).into(holder.ivTestDayProof);
            holder.ivTestDayProof.setVisibility(View.VISIBLE);
        } else {
            holder.ivTestDayProof.setImageResource(R.drawable.logo);
        }

        holder.ivTestDayProof.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception from building or showing the viewer appears as a toast instead of
                // propagating.
                try {
                    ImageViewer imageViewer = new ImageViewer(String.valueOf(testDay.proofUrl), context);
                    imageViewer.showProfile();
                } catch (Exception e) {
                    Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        holder.btnMarkDone.setAnimation(R.raw.submit);

        holder.btnMarkDone.setOnClickListener(v -> {
            holder.btnMarkDone.playAnimation();
            verifyTest(testDay);
        });

        // The comparison ignores case, so the "Yes" written by verifyTest matches. A verified day
        // uses INVISIBLE, which hides the button but keeps its space.
        if (testDay.verified.equalsIgnoreCase("yes")) {
            holder.verified.setVisibility(View.VISIBLE);
            holder.btnMarkDone.setVisibility(View.INVISIBLE);
        } else {
            holder.verified.setVisibility(View.GONE);
            holder.btnMarkDone.setVisibility(View.VISIBLE);
        }

    }

    @SuppressLint("RestrictedApi")
    private void verifyTest(RealtimeDBHelper.Days testDay) {

        // The three asynchronous results below each call stop as they arrive.
        loadingDialog.showLoading();

        // Get references
        DatabaseReference ownerDayRef = mDatabase.child("Users").child(currentUser.getUid()).child("OwnApps").child(appName).child("Testers").child(user.userId).child(testDay.day);
        DatabaseReference testerDayRef = mDatabase.child("Users").child(user.userId).child("Testing").child(appName).child(testDay.day);

        dbHelper.updateProperty(ownerDayRef, "verified", "Yes", new RealtimeDBHelper.UpdateCallback() {
            @Override
            public void onUpdateSuccess() {
                loadingDialog.stop();
            }

            @Override
            public void onUpdateFailure(Exception e) {
                Toast.makeText(context, "Failed to verify the test report", Toast.LENGTH_SHORT).show();
                loadingDialog.stop();
            }
        });

        dbHelper.updateProperty(testerDayRef, "verified", "Yes", new RealtimeDBHelper.UpdateCallback() {
            @Override
            public void onUpdateSuccess() {
                // The balance increase depends only on the tester-side write, so it runs even when
                // the owner-side write fails.
                insertCashIntoUserAccount(user.userId);
                loadingDialog.stop();
            }

            @Override
            public void onUpdateFailure(Exception e) {
                Toast.makeText(context, "Failed to verify the test report", Toast.LENGTH_SHORT).show();
                loadingDialog.stop();
            }
        });


        // The key is the current time in milliseconds, so each notification gets its own child
        // under the tester's Notification node; the sender name is read from currentUserName at
        // this moment.
        dbHelper.insertUserApp(FirebaseDatabase.getInstance().getReference().child("Users").child(user.userId).child("Notification").child(String.valueOf(System.currentTimeMillis())), new RealtimeDBHelper.Notification("Test Report Verified", "Hi, Thanks for testing my App for " + testDay.day + ".\n Your Test report has been verified kindly continue testing my app for another day.", appName, currentUserName, System.currentTimeMillis(), currentUser.getUid()));

        // Reads the tester's stored fcmToken; a missing token goes to onFailure and no push is
        // sent.
        dbHelper.getProperty(FirebaseDatabase.getInstance().getReference().child("Users").child(user.userId), "fcmToken", new RealtimeDBHelper.PropertyCallback() {
            @Override
            public void onSuccess(Object token) {

                // The push runs on a new worker thread, and the dialog is stopped without waiting
                // for it, so a send failure only appears later as a toast.
                new Thread(() -> {
                    try {
                        FCMHelper fcmHelper = new FCMHelper();
                        fcmHelper.sendNotificationToUser(token.toString(), context, testDay.day + " Test Report Verified from " + currentUserName, "Hi, Thanks for testing my App " + appName + " for " + testDay.day + ".\n" +
                                "Your Test report has been verified kindly continue testing my app for another day.");

                    } catch (IOException e) {
                        // Toasts must be shown on the main thread
                        ((Activity) context).runOnUiThread(() ->
                                Toast.makeText(context, "Failed to send Notification to App Owner", Toast.LENGTH_SHORT).show());
                    }
                }).start();

                loadingDialog.stop();
            }

            @Override
            public void onFailure(Exception e) {
                Toast.makeText(context, "Failed to send Notification to App Owner", Toast.LENGTH_SHORT).show();
                loadingDialog.stop();
            }
        });


    }


    /**
     * Adds one to the tester's earningBalance by reading the whole user node and writing the
     * increased number back. For a stored balance of 4 it writes 5; a missing node, or one that
     * maps to null, writes 1.
     */
    private void insertCashIntoUserAccount(String testerId) {
        DatabaseReference userRef = FirebaseDatabase.getInstance().getReference("Users").child(testerId);

        // Fetch the tester's data
        userRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                int newBalance = 0;

                if (snapshot.exists()) {
                    // Fetch current balance or set as 0
                    AuthHelper.User user = snapshot.getValue(AuthHelper.User.class);
                    if (user != null) {
                        newBalance = user.earningBalance;
                    }
                }

                // Increment the balance
                newBalance += 1;

                // Update the user's earning balance
                dbHelper.updateProperty(userRef, "earningBalance", newBalance, new RealtimeDBHelper.UpdateCallback() {
                    @Override
                    public void onUpdateSuccess() {
                    }

                    @Override
                    public void onUpdateFailure(Exception exception) {
                        Toast.makeText(context, "Failed to add cash to the tester's account", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Toast.makeText(context, "Failed to add cash to the tester's account", Toast.LENGTH_SHORT).show();
            }
        });
    }


    private void getUserName(String currentUserID) {
        // Reads the current user's developerName; on success its text form goes into the shared
        // static field used by verifyTest.
        dbHelper.getProperty(FirebaseDatabase.getInstance().getReference().child("Users").child(currentUserID), "developerName", new RealtimeDBHelper.PropertyCallback() {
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
    public int getItemCount() {
        return childItemList.size();
    }

    /**
     * Looks up the item_day views once per holder so binding does not repeat findViewById.
     */
    public static class ChildViewHolder extends RecyclerView.ViewHolder {
        TextView tvDayLabel, dateTimeSubmitted;

        CheckBox cbOpenApp, cbFeedbackProvided;
        ImageView ivTestDayProof;

        /**
         * Lottie views: btnMarkDone plays the submit animation when pressed, and verified is shown
         * once the day is verified.
         */
        LottieAnimationView btnMarkDone, verified;

        CardView cardViewDay;

        /**
         * Hidden on every bind.
         */
        ImageButton imageButton;

        public ChildViewHolder(@NonNull View itemView) {
            super(itemView);
            tvDayLabel = itemView.findViewById(R.id.tvDayLabel);
            cbOpenApp = itemView.findViewById(R.id.cbOpenApp);
            cbFeedbackProvided = itemView.findViewById(R.id.cbFeedbackProvided);
            ivTestDayProof = itemView.findViewById(R.id.ivTestDayProof);
            btnMarkDone = itemView.findViewById(R.id.btnMarkDone);
            imageButton = itemView.findViewById(R.id.ImageButton);
            verified = itemView.findViewById(R.id.verififyed);
            cardViewDay = itemView.findViewById(R.id.cardViewDay);
            dateTimeSubmitted = itemView.findViewById(R.id.dateTimeSubmitted);
        }
    }
}
