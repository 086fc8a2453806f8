/*
 * Hosts the main screens in one fragment container, switching them from the navigation views and
 * the toolbar menu and showing each screen's title in a custom toolbar text view. openScreen
 * replaces the current fragment and sets the title, while showFragment does only the replacement.
 * The activity also receives Razorpay results for checkouts opened from its fragments. It decides
 * what was paid for by which fragment sits in the container when the result arrives: a premium
 * payment sets the user's premium flag, and anything else is thanked as a coffee.
 */
package com.zentara.protesters;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.zentara.protesters.FireBaseUtility.RealtimeDBHelper;
import com.zentara.protesters.fragments.AccountFragment;
import com.zentara.protesters.fragments.BuyMeaCoffee;
import com.zentara.protesters.fragments.MyAppsFragment;
import com.zentara.protesters.fragments.PremiumFragment;
import com.zentara.protesters.fragments.SharedChatNotificationFragment;
import com.zentara.protesters.fragments.SharedHomeFragment;
import com.zentara.protesters.fragments.SharedTestingAppsFragment;
import com.zentara.protesters.utility.NetworkChangeReceiver;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.razorpay.PaymentResultListener;

public class HomeActivity extends AppCompatActivity implements PaymentResultListener {

    public TextView toolbarTitle;
    /**
     * One instance for the activity's life, so repeated menu taps show the same fragment object
     * instead of a new one.
     */
    public Fragment premiumFragment = new PremiumFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        Toolbar toolbar = findViewById(R.id.custom_toolbar);
        setSupportActionBar(toolbar);
        // The built-in title is hidden; toolbarTitle shows the titles instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbarTitle = findViewById(R.id.toolbar_title);

        findViewById(R.id.nav_home).setOnClickListener(v -> openScreen(new SharedHomeFragment(), "Home"));
        findViewById(R.id.nav_my_apps).setOnClickListener(v -> openScreen(new MyAppsFragment(), "My Apps"));
        findViewById(R.id.nav_testing_apps).setOnClickListener(v -> openScreen(new SharedTestingAppsFragment(), "Testing Apps"));
        findViewById(R.id.my_account).setOnClickListener(v -> openScreen(new AccountFragment(), "My Account"));

        // On recreation the fragment manager restores the shown fragment itself, and opening Home
        // again would replace it.
        if (savedInstanceState == null) {
            openScreen(new SharedHomeFragment(), "Home");
        }
    }

    private void openScreen(Fragment fragment, String title) {
        showFragment(fragment, title);
        toolbarTitle.setText(title);
    }

    /**
     * The tag is the screen title, such as "Home"; called alone, this leaves the toolbar title
     * unchanged.
     */
    public void showFragment(Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment, tag)
                .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.topmenu, menu);
        // Returning true makes the inflated menu appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.notification) {
            openScreen(new SharedChatNotificationFragment(), "Notifications");
        } else if (id == R.id.premium) {
            openScreen(premiumFragment, "Become Premium Member");
        } else if (id == R.id.donation) {
            openScreen(new BuyMeaCoffee(), "Buy Me a Coffee");
        } else {
            // Unknown items go to the default handling, which supplies its own result.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    // Razorpay reports the payment of the premium or coffee checkout here
    @Override
    public void onPaymentSuccess(String razorpayPaymentId) {
        // The checkout result names no product, so the fragment shown right now decides; if the
        // container holds another screen when the result comes, this branch is not taken.
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof PremiumFragment) {
            // Sets premium to true on the signed-in user's node; the outcome is only reported by
            // toast.
            new RealtimeDBHelper().updateProperty(
                    FirebaseDatabase.getInstance().getReference("Users").child(FirebaseAuth.getInstance().getCurrentUser().getUid()),
                    "premium", true, new RealtimeDBHelper.UpdateCallback() {
                        @Override
                        public void onUpdateSuccess() {
                            Toast.makeText(HomeActivity.this, "Welcome, Premium Member!", Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onUpdateFailure(Exception e) {
                            Toast.makeText(HomeActivity.this, "Failed to activate premium: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
        } else {
            Toast.makeText(this, "Thank you for the coffee!", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPaymentError(int code, String response) {
        // Used for both kinds of checkout; nothing is written to the database.
        Toast.makeText(this, "Payment failed: " + response, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onResume() {
        super.onResume();
        NetworkChangeReceiver.registerReceiver(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        NetworkChangeReceiver.unregisterReceiver(this);
    }
}
