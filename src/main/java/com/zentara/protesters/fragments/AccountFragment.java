/*
 * Shows the signed-in user's account screen. It binds the views and keeps three Realtime Database
 * listeners on the user's node and on its OwnApps and Testing children, so the labels refresh
 * whenever the data changes. It also wires buttons for buying credit, community links, changing
 * email, logging out, the dashboard and the premium screen. onCreateView must build
 * userDatabaseRef from the current uid before any listener is attached, because every later read,
 * write and removal goes through that reference. Changing email runs in order: the auth account is
 * updated first, and the verification mail and database copy follow only if that succeeds.
 */
package com.zentara.protesters.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.zentara.protesters.BuyCreditActivity;
import com.zentara.protesters.FireBaseUtility.AuthHelper;
import com.zentara.protesters.FireBaseUtility.RealtimeDBHelper;
import com.zentara.protesters.HomeActivity;
import com.zentara.protesters.LoginActivity;
import com.zentara.protesters.R;
import com.zentara.protesters.UserDashboard;
import com.zentara.protesters.utility.Common;
import com.zentara.protesters.utility.LoadingDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * All fields are assigned in onCreateView and live for one view lifetime; the listener fields are
 * read again only in onDestroyView.
 */
public class AccountFragment extends Fragment {

    private ImageView profilePicture;
    private TextView nameTextView;
    private TextView emailTextView;
    private TextView earningBalanceTextView;
    private TextView totalAppTested;
    private TextView totalAppUploaded;
    private Button logoutButton;
    private Button dashboard;
    private FirebaseUser currentUser;
    /**
     * Points at Users/<uid>; the OwnApps and Testing paths are derived from it both when listeners
     * are added and when they are removed.
     */
    private DatabaseReference userDatabaseRef;
    private WebView webview;
    private Button withdrawal;
    private Button  updateEmail;
    private Button buyCredit;
    CardView copyEmail , joinGroup , joinReddit;
    LottieAnimationView unlock_premium , premium_frame;
    LoadingDialog loadingDialog;
    /**
     * Kept because Firebase detaches a listener only when given the same object at the same
     * location it was added to.
     */
    private ValueEventListener userDataListener, ownAppsListener, testingListener;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_account, container, false);

        profilePicture = view.findViewById(R.id.profile_picture);
        webview = view.findViewById(R.id.webview);
        nameTextView = view.findViewById(R.id.name);
        emailTextView = view.findViewById(R.id.email);
        earningBalanceTextView = view.findViewById(R.id.earning_balance);
        totalAppTested = view.findViewById(R.id.totlapptested);
        totalAppUploaded = view.findViewById(R.id.totalappuploaded);
        copyEmail = view.findViewById(R.id.copyEmail);
        joinGroup = view.findViewById(R.id.joinGroup);
        joinReddit = view.findViewById(R.id.joinReddit);
        logoutButton = view.findViewById(R.id.logout_button);
        withdrawal = view.findViewById(R.id.withdrawal);
        updateEmail = view.findViewById(R.id.updateEmail);
        dashboard = view.findViewById(R.id.dashboard);
        buyCredit = view.findViewById(R.id.buyCredit);
        unlock_premium = view.findViewById(R.id.unlock_premium);
        premium_frame = view.findViewById(R.id.premium_frame);
        // The fragment requires a signed-in user, since its uid is read two lines below to build
        // the database path.
        currentUser = FirebaseAuth.getInstance().getCurrentUser();
        // Created before fetchUserData, which shows this dialog immediately.
        loadingDialog = new LoadingDialog(requireActivity());
        userDatabaseRef = FirebaseDatabase.getInstance().getReference("Users").child(currentUser.getUid());


        webview.getSettings().setJavaScriptEnabled(true);
        String baseUrl = "file:///android_asset/index.html";
        webview.loadUrl(baseUrl);

        // Both calls attach persistent listeners rather than single reads, so the labels keep
        // following the database until onDestroyView.
        fetchUserData();
        fetchUserActivity();

        buyCredit.setOnClickListener(v -> {
            Intent intent = new Intent(requireContext(), BuyCreditActivity.class);
            startActivity(intent);
        });

        joinGroup.setOnClickListener(v -> {
            Common.openWebLink(requireActivity() , "https://groups.google.com/g/sample-tester-group");
        });

        joinReddit.setOnClickListener(v -> {
            Common.openWebLink(requireActivity() , "https://discord.gg/exampleinvite");
        });

        copyEmail.setOnClickListener(v -> {
            Common.copyTextToClipBoard("sample-tester-group@googlegroups.com" , requireActivity());
        });

        withdrawal.setOnClickListener(v -> {
            Toast.makeText(requireActivity(), "Currently Disabled!", Toast.LENGTH_SHORT).show();
        });

        updateEmail.setOnClickListener(v -> {
            showUpdateEmailPopup();
        });

        logoutButton.setOnClickListener(v -> {
            AlertDialog dialog = new AlertDialog.Builder(requireContext())
                    .setTitle("Log Out")
                    .setMessage("Are you sure you want to log out?")
                    .setPositiveButton("Yes", (dialogInterface, i) -> {
                        // Sign-out comes first so the login screen starts with no current user,
                        // and finish() drops the host activity so Back does not return to this
                        // screen.
                        FirebaseAuth.getInstance().signOut();
                        Intent intent = new Intent(getContext(), LoginActivity.class);
                        startActivity(intent);
                        requireActivity().finish();
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setNegativeButton("Cancel", (dialogInterface, i) -> dialogInterface.dismiss())
                    .create();

            dialog.show();
            // getButton returns the dialog's buttons only once it has been shown, so the colours
            // are set after show().
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
        });

        dashboard.setOnClickListener(v -> {
            // Sends whatever the label holds now: the email last delivered by the user-data
            // listener, or the layout's initial text if no data has arrived yet.
            String userEmail = emailTextView.getText().toString().trim();
            Intent intent = new Intent(getActivity(), UserDashboard.class);
            intent.putExtra("USER_EMAIL", userEmail);
            startActivity(intent);
        });

        unlock_premium.setOnClickListener(v -> {
            // The cast and HomeActivity's public fields are used only when that activity hosts
            // this fragment; under any other host the tap does nothing.
            if (getActivity() instanceof HomeActivity) {
                HomeActivity homeActivity = (HomeActivity) getActivity();
                homeActivity.showFragment(homeActivity.premiumFragment , "Premium_Fragment");
                homeActivity.toolbarTitle.setText("Become Premium Member");
            }
        });

        TextView versionTextView = view.findViewById(R.id.app_version);
        try {
            // getPackageInfo throws if the package name cannot be resolved, and the catch then
            // shows N/A.
            String versionName = requireContext().getPackageManager()
                    .getPackageInfo(requireContext().getPackageName(), 0).versionName;
            versionTextView.setText(versionName);
        } catch (Exception e) {
            versionTextView.setText("N/A");  // Fallback in case of an error
        }

        return view;
    }

    /**
     * The dialog has no buttons of its own. The button in the inflated layout runs validation, and
     * the dialog stays open with an error on the field until a valid address is entered.
     */
    private void showUpdateEmailPopup() {
        View dialogView = LayoutInflater.from(requireActivity()).inflate(R.layout.popup_update_email, null);
        AlertDialog alertDialog = new AlertDialog.Builder(requireContext())
                .setView(dialogView)
                .setTitle("Update Email")
                .show();

        EditText emailEditText = dialogView.findViewById(R.id.emailEditText);
        Button updateEmailButton = dialogView.findViewById(R.id.updateEmailButton);

        updateEmailButton.setOnClickListener(v -> {
            String newEmail = emailEditText.getText().toString().trim();
            if (isValidEmail(newEmail)) {
                updateEmail(newEmail);
                alertDialog.dismiss();
            } else if (newEmail.isEmpty()) {
                emailEditText.setError("New Email can not be blank");
                emailEditText.requestFocus();
            } else if (!isValidEmail(newEmail)) {
                emailEditText.setError("Invalid email format");
                emailEditText.requestFocus();
            }
        });
    }

    private boolean isValidEmail(String email) {
        return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * The database copy is written only after the auth account has accepted the new address; on
     * failure the exception message is shown and nothing else changes.
     */
    private void updateEmail(String newEmail) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();

        if (user != null) {
            user.updateEmail(newEmail)
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            // Both calls run asynchronously and independently, so their toasts can
                            // appear in either order.
                            sendEmailVerification();
                            updateUserEmailInDb(user.getUid(), newEmail);
                        } else {
                            Toast.makeText(requireContext(), "Email update failed: " + task.getException().getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
        }
    }

    /**
     * Writes the userEmail property of the node in userDatabaseRef. Because userDataListener
     * watches that node, a successful write also refreshes the email label.
     */
    private void updateUserEmailInDb(String userId, String newEmail) {
        RealtimeDBHelper realtimeDBHelper = new RealtimeDBHelper();
        realtimeDBHelper.updateProperty(
                userDatabaseRef,
                "userEmail",
                newEmail,
                new RealtimeDBHelper.UpdateCallback() {
                    @Override
                    public void onUpdateSuccess() {
                        Toast.makeText(requireContext(), "Email Address Updated", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onUpdateFailure(Exception e) {
                        Toast.makeText(requireContext(), "Email update failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
        );
    }

    /**
     * Reads the current user again when it runs, and the success toast names whatever address that
     * user reports at completion.
     */
    private void sendEmailVerification() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();

        if (user != null) {
            user.sendEmailVerification()
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            Toast.makeText(requireContext(), "Verification email sent to " + user.getEmail(), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(requireContext(), "Failed to send verification email: " + task.getException().getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
        }
    }

    /**
     * Shows the number of direct children under OwnApps and Testing; for example, three keys under
     * Testing show "3". A missing node clears the label instead of showing 0, and a cancelled read
     * leaves the label unchanged.
     */
    private void fetchUserActivity(){
        ownAppsListener = userDatabaseRef.child("OwnApps").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()){
                    totalAppUploaded.setText(String.valueOf(snapshot.getChildrenCount()));
                } else {
                    totalAppUploaded.setText("");
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

        testingListener = userDatabaseRef.child("Testing").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()){
                    totalAppTested.setText(String.valueOf(snapshot.getChildrenCount()));
                } else {
                    totalAppTested.setText("");
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Maps the whole user node onto AuthHelper.User. The loading dialog is stopped on the first
     * delivery or on cancellation, and later deliveries call stop again.
     */
    private void fetchUserData() {
        loadingDialog.showLoading();
        userDataListener = userDatabaseRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                AuthHelper.User user = dataSnapshot.getValue(AuthHelper.User.class);
                if (user != null) {
                    nameTextView.setText(user.developerName);
                    emailTextView.setText(user.userEmail);
                    earningBalanceTextView.setText("Earning Balance: $" + user.earningBalance);

                    // Check if "premium" exists and is true
                    if (dataSnapshot.child("premium").exists() && Boolean.TRUE.equals(dataSnapshot.child("premium").getValue(Boolean.class))) {
                        // Premium is true
                        unlock_premium.setVisibility(View.GONE);
                        premium_frame.setVisibility(View.VISIBLE);
                    }
                }
                loadingDialog.stop();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                loadingDialog.stop();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The child references are rebuilt with the same paths used when the listeners were added,
        // which identifies the same locations for removal.
        userDatabaseRef.removeEventListener(userDataListener);
        userDatabaseRef.child("OwnApps").removeEventListener(ownAppsListener);
        userDatabaseRef.child("Testing").removeEventListener(testingListener);
    }
}
