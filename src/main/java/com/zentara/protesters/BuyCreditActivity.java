/*
 * Sells packs of credits through Razorpay checkout and adds the bought credits to the signed-in
 * user's earningBalance in the Realtime Database. onCreate lists the four packs and loads the
 * Razorpay key from AppConfig. A pack choice leads to showCurrencyDialog and then to startPayment,
 * which stores the pack's credits in pendingCredits before opening checkout. Razorpay then calls
 * onPaymentSuccess or onPaymentError on this activity, and both read or clear pendingCredits;
 * onSaveInstanceState keeps that value across recreation while checkout is open. On success the
 * current balance is read and balance plus credits is written through addCredits.
 */
package com.zentara.protesters;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zentara.protesters.FireBaseUtility.RealtimeDBHelper;
import com.zentara.protesters.adapters.CreditAdapter;
import com.zentara.protesters.fragments.BuyMeaCoffee;
import com.zentara.protesters.modals.CreditOption;
import com.zentara.protesters.utility.NetworkChangeReceiver;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.razorpay.Checkout;
import com.razorpay.PaymentResultListener;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

public class BuyCreditActivity extends AppCompatActivity implements PaymentResultListener {

    /**
     * Fixed packs, each a price in rupees as text and the credits it buys; for example "99" buys
     * 14.
     */
    private final List<CreditOption> creditOptions = Arrays.asList(
            new CreditOption("49", 7),
            new CreditOption("99", 14),
            new CreditOption("189", 28),
            new CreditOption("349", 56));
    private final RealtimeDBHelper dbHelper = new RealtimeDBHelper();
    private DatabaseReference userRef;
    /**
     * Stays empty until the AppConfig read succeeds and is reset to empty on failure; startPayment
     * refuses to open checkout while it is empty.
     */
    private String razorpayKeyID = "";
    /**
     * Credits of the checkout in progress. It is set just before checkout opens and cleared to 0
     * when Razorpay reports success or error, and it is the only link between the chosen pack and
     * the result callback.
     */
    private int pendingCredits;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_credit);
        // Restores the pack of a checkout that was running when this activity was recreated, so
        // onPaymentSuccess still knows how many credits to add.
        if (savedInstanceState != null) {
            pendingCredits = savedInstanceState.getInt("pendingCredits");
        }

        RecyclerView recyclerViewCredits = findViewById(R.id.recyclerViewCredits);
        recyclerViewCredits.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewCredits.setAdapter(new CreditAdapter(this, creditOptions));

        // The user node used by both the balance read and the balance write; a signed-in user is
        // required, since getCurrentUser is dereferenced directly.
        userRef = FirebaseDatabase.getInstance().getReference("Users").child(FirebaseAuth.getInstance().getCurrentUser().getUid());
        // Asynchronous: a tap before this returns finds the key still empty and gets the "not
        // available" toast.
        dbHelper.getProperty(FirebaseDatabase.getInstance().getReference("AppConfig"), "RAZORPAY_KEY_ID", new RealtimeDBHelper.PropertyCallback() {
            @Override
            public void onSuccess(Object value) {
                razorpayKeyID = value.toString();
            }

            @Override
            public void onFailure(Exception e) {
                razorpayKeyID = "";
            }
        });
    }

    /**
     * Proceed passes the spinner's selected currency text to startPayment along with the unchanged
     * rupee price and credits; Cancel only closes the dialog.
     */
    public void showCurrencyDialog(String rupeeAmount, int credits) {
        View dialogView = getLayoutInflater().inflate(R.layout.currency_dialog, null);
        Spinner spinnerCurrency = dialogView.findViewById(R.id.spinnerCurrency);
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .setTitle("Choose Currency")
                .setPositiveButton("Proceed", (dialog, which) -> startPayment(rupeeAmount, spinnerCurrency.getSelectedItem().toString(), credits))
                .setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss())
                .show();
        // The dialog's buttons exist only after show(), so their colour is set afterwards.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
    }

    private void startPayment(String rupeeAmount, String currency, int credits) {
        if (razorpayKeyID.isEmpty()) {
            Toast.makeText(this, "Payment Partner not available", Toast.LENGTH_SHORT).show();
            return;
        }
        // Recorded before checkout opens, because the success callback carries only a payment id
        // and not the pack.
        pendingCredits = credits;
        Checkout checkout = new Checkout();
        checkout.setKeyID(razorpayKeyID);
        try {
            JSONObject options = new JSONObject();
            options.put("name", "Pro Testers");
            options.put("description", credits + " Credits");
            options.put("currency", currency);
            // The rupee price is converted by BuyMeaCoffee.amountInPaise for the chosen currency
            // rather than sent as typed.
            options.put("amount", BuyMeaCoffee.amountInPaise(rupeeAmount, currency));
            JSONObject prefill = new JSONObject();
            prefill.put("email", FirebaseAuth.getInstance().getCurrentUser().getEmail());
            options.put("prefill", prefill);
            checkout.open(this, options);
        } catch (Exception e) {
            Toast.makeText(this, "Error in payment: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPaymentSuccess(String razorpayPaymentId) {
        // Copied to a local and cleared at once, so the async callbacks below still see the amount
        // while a second success callback would find 0 and add nothing more.
        int credits = pendingCredits;
        pendingCredits = 0;
        dbHelper.getProperty(userRef, "earningBalance", new RealtimeDBHelper.PropertyCallback() {
            @Override
            public void onSuccess(Object value) {
                // Example: a stored balance of 20 and a pack of 14 credits writes 34.
                addCredits(((Number) value).intValue() + credits, credits);
            }

            @Override
            public void onFailure(Exception e) {
                // If the balance cannot be read, the bought credits alone are written as the new
                // balance.
                addCredits(credits, credits);
            }
        });
    }

    /**
     * newBalance is the value stored; credits is used only for the toast text.
     */
    private void addCredits(int newBalance, int credits) {
        dbHelper.updateProperty(userRef, "earningBalance", newBalance, new RealtimeDBHelper.UpdateCallback() {
            @Override
            public void onUpdateSuccess() {
                Toast.makeText(BuyCreditActivity.this, credits + " credits added to your account", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onUpdateFailure(Exception e) {
                Toast.makeText(BuyCreditActivity.this, "Failed to add credits: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    // The checkout runs in its own activity; this one may be recreated before the result comes back
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("pendingCredits", pendingCredits);
    }

    @Override
    public void onPaymentError(int code, String response) {
        // Dropped because this checkout ended without a payment.
        pendingCredits = 0;
        Toast.makeText(this, "Payment failed: " + response, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on resume and unregistered on pause, so the receiver runs only while this
        // screen is in front.
        NetworkChangeReceiver.registerReceiver(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        NetworkChangeReceiver.unregisterReceiver(this);
    }
}
