/*
 * Lists the apps the signed-in user owns, one card per app, showing name, developer, required
 * testers, opted-in testers and image over one of six card colours chosen by position. The
 * constructor starts a single read of the user's premium flag and sets showAds to false for
 * premium users; the adapter shows no ads itself and only passes that value to the report screen
 * as a text extra. Each row opens the app report or an edit dialog. The dialog keeps its checkbox
 * in step with the app's gotProductionAccess flag in the database and writes the ticked state back
 * when Update is pressed.
 */
package com.zentara.protesters.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.zentara.protesters.FireBaseUtility.RealtimeDBHelper;
import com.zentara.protesters.MyAppReport;
import com.zentara.protesters.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyAppsAdapter extends RecyclerView.Adapter<MyAppsAdapter.MyAppsViewHolder> {

    /**
     * Starts true and can only become false, when the premium read below finds a true premium
     * flag; it is sent as the string "true" or "false" in the report intent.
     */
    private boolean showAds = true;
    /**
     * Written only by the constructor's premium read; stays false when no user is signed in or the
     * read is cancelled.
     */
    private boolean isPremiumUser = false;
    /**
     * The caller's list is stored by reference, so rows reflect changes the caller makes to it
     * once the adapter is notified.
     */
    private List<RealtimeDBHelper.UserAppWithTester> appList;
    private Context context;

    private FirebaseUser currentUser;

    public MyAppsAdapter(Context context, List<RealtimeDBHelper.UserAppWithTester> appList) {
        this.context = context;
        this.appList = appList;

        // Read once here, so a sign-in or sign-out after construction is not seen by this adapter.
        currentUser = FirebaseAuth.getInstance().getCurrentUser();

        if (currentUser != null) {
            DatabaseReference userDatabase = FirebaseDatabase.getInstance().getReference("Users").child(currentUser.getUid());

            // A single-value listener fires once and then detaches, so later changes to the
            // premium flag do not reach an adapter that already exists.
            userDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    isPremiumUser = false; // Default to not premium

                    // A missing premium child or a null value both leave the user treated as not
                    // premium.
                    if (snapshot.hasChild("premium")) {
                        Boolean premiumStatus = snapshot.child("premium").getValue(Boolean.class);

                        if (premiumStatus != null && premiumStatus) {
                            isPremiumUser = true;
                        }
                    }

                    if (isPremiumUser) {
                        showAds = false;
                    }
                    notifyDataSetChanged();
                }

                @Override
                public void onCancelled(DatabaseError error) {

                }
            });
        }
    }

    @NonNull
    @Override
    public MyAppsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; the parent is passed
        // only so the layout's params resolve against it.
        View view = LayoutInflater.from(context).inflate(R.layout.item_my_apps, parent, false);

        return new MyAppsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyAppsViewHolder holder, int position) {
        // Positions index appList directly, because this adapter inserts no extra rows.
        RealtimeDBHelper.UserAppWithTester app = appList.get(position);

        holder.tvMyAppName.setText("App Name: " + app.appName);
        holder.tvMyAppDeveloperName.setText("Developer Name: " + app.developerName);
        holder.tvMyAppNumberOfTesters.setText("Required Testers: " + app.numberOfTesters);
        holder.tvMyAppNumberOfTestersOpted.setText("Testers Opted: " + app.numberOfOptedTesters);
        Picasso.get().load(app.imageUrl).placeholder(R.drawable.logo).into(holder.ivMyAppImage);

        holder.myAppShowAppReport.setOnClickListener(v -> {
            Intent i = new Intent(context, MyAppReport.class);
            i.putExtra("appName",app.appName);
            i.putExtra("userId",app.ownerUserId);
            // showAds is read when the button is tapped, not when the row is bound, so a premium
            // result that arrives after binding still applies.
            i.putExtra("showAds",String.valueOf(showAds));
            context.startActivity(i);
        });
        holder.editAppDetails.setOnClickListener(v -> {
            // The owner id and app name locate the app's node under Users/<owner>/OwnApps inside
            // the dialog.
            showEditAppDialog(context,app.ownerUserId,app.appName, app.numberOfOptedTesters);
        });

        // Cycles six card colours by position. Position 0 gives 1 and the second case, position 5
        // gives 0 and the first case, and position 6 starts over at 1.
        int colorIndex = (position + 1) % 6;
        switch (colorIndex){
            case 0:
                holder.myAppCardView.setCardBackgroundColor(Color.parseColor("#D5BBB1"));
                break;
            case 1:
                holder.myAppCardView.setCardBackgroundColor(Color.parseColor("#DDF7E3"));
                break;
            case 2:
                holder.myAppCardView.setCardBackgroundColor(Color.parseColor("#F9B5D0"));
                break;
            case 3:
                holder.myAppCardView.setCardBackgroundColor(Color.parseColor("#C98CA7"));
                break;
            case 4:
                holder.myAppCardView.setCardBackgroundColor(Color.parseColor("#F6EEC8"));
                break;
            case 5:
                holder.myAppCardView.setCardBackgroundColor(Color.parseColor("#E76D83"));
                break;
        }

    }



    @Override
    public int getItemCount() {
        return appList.size();
    }

    /**
     * Looks up each row's views once, when the row is created, so binding does not search the
     * layout again.
     */
    public class MyAppsViewHolder extends RecyclerView.ViewHolder  {
        public CircleImageView ivMyAppImage;
        public TextView tvMyAppName;
        public TextView tvMyAppDeveloperName;
        public TextView tvMyAppNumberOfTesters;
        public TextView tvMyAppNumberOfTestersOpted;
        public Button myAppShowAppReport;
        public CardView myAppCardView;
        public Button editAppDetails ;


        public MyAppsViewHolder(@NonNull View itemView) {
            super(itemView);
            ivMyAppImage = itemView.findViewById(R.id.ivMyAppImage);
            tvMyAppName = itemView.findViewById(R.id.tvMyAppName);
            tvMyAppDeveloperName = itemView.findViewById(R.id.tvMyAppDeveloperName);
            tvMyAppNumberOfTesters = itemView.findViewById(R.id.tvMyAppNumberOfTesters);
            tvMyAppNumberOfTestersOpted = itemView.findViewById(R.id.tvMyAppNumberOfTestersOpted);
            myAppShowAppReport = itemView.findViewById(R.id.myAppShowAppReport);
            myAppCardView = itemView.findViewById(R.id.myAppCardView);
            editAppDetails=itemView.findViewById(R.id.editAppDetails);
        }
    }

    /**
     * Builds the dialog, attaches a live listener to the app's gotProductionAccess flag that
     * drives the checkbox, and removes that listener on dismiss. Update writes the checkbox state
     * back to the same node.
     */
    private void showEditAppDialog(Context context, String ownerUserId, String appName, int numberOfTesters) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Edit App Details");
        // The root is null because the dialog, not a parent view, hosts this layout.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_edit_app, null);
        builder.setView(view);

        CheckBox cbProductionAccess = view.findViewById(R.id.cbProductionAccess);
        Button btnUpdate = view.findViewById(R.id.btnUpdate);

        AlertDialog dialog = builder.create();

        DatabaseReference appRef = FirebaseDatabase.getInstance()
                .getReference("Users")
                .child(ownerUserId)
                .child("OwnApps")
                .child(appName);

        // This is a lasting listener, not a single read. While the dialog is open the checkbox
        // follows every change to the flag, including one that arrives after the user has ticked
        // it but before Update.
        ValueEventListener accessListener = appRef.child("gotProductionAccess").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    Boolean gotAccess = snapshot.getValue(Boolean.class);
                    // Unboxing is null-safe: a stored null counts as unchecked.
                    cbProductionAccess.setChecked(gotAccess != null && gotAccess);
                } else {
                    cbProductionAccess.setChecked(false);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                cbProductionAccess.setChecked(false);
            }
        });
        // Detaching on dismiss stops the listener from outliving the dialog and writing into a
        // checkbox that is no longer shown. The dismiss after a successful update also comes
        // through here.
        dialog.setOnDismissListener(d -> appRef.child("gotProductionAccess").removeEventListener(accessListener));

        btnUpdate.setOnClickListener(v -> {
            boolean isProductionAccessChecked = cbProductionAccess.isChecked();
            Map<String, Object> updates = new HashMap<>();
            // updateChildren changes only this key and leaves the app's other fields as they are.
            updates.put("gotProductionAccess", isProductionAccessChecked);

            appRef.updateChildren(updates)
                    .addOnSuccessListener(aVoid -> {
                        Toast.makeText(context, "App details updated", Toast.LENGTH_SHORT).show();
                        // The dialog closes only after a confirmed write. On failure it stays open
                        // and shows the error in a toast, so the user can retry.
                        dialog.dismiss();
                    })
                    .addOnFailureListener(e -> {
                        Toast.makeText(context, "Update failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    });
        });

        dialog.show();
    }


}
