/*
 * Lets a user pay a fixed coffee amount through Razorpay Checkout. When the view is created, it
 * reads the Razorpay key id once from AppConfig in the Realtime Database. The button opens a
 * currency picker, and the chosen currency is used to convert the amount into its smallest unit
 * before checkout opens. The key field is shared between that async read and the payment call, so
 * a tap before the read has stored a usable key ends in a toast instead of checkout.
 */
package com.zentara.protesters.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.zentara.protesters.R;
import com.zentara.protesters.utility.CurrencyExchangeRates;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.razorpay.Checkout;

import org.json.JSONObject;

public class BuyMeaCoffee extends Fragment {

    Button btn_buy_coffee;
    /**
     * Starts empty and is replaced by the fetched value, which is null when the node does not
     * exist; both null and empty block payment.
     */
    private String razorpayKeyID = "";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_buy_mea_coffee, container, false);
        btn_buy_coffee = view.findViewById(R.id.btn_buy_coffee);
        fetchRazorpayKeyID();
        btn_buy_coffee.setOnClickListener(v -> {
            // The base amount is in rupees; amountInPaise turns 100 into 10000 for INR, or
            // converts it for other currencies.
            String amount = String.valueOf(100);
            showCurrencyDialog(amount);
        });

        return view;
    }

    private void fetchRazorpayKeyID() {
        FirebaseDatabase.getInstance().getReference("AppConfig")
        .child("RAZORPAY_KEY_ID")
        .addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                razorpayKeyID = dataSnapshot.getValue(String.class);
                if (razorpayKeyID == null || razorpayKeyID.isEmpty()) {
                    Toast.makeText(getContext(), "Something went Wrong", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Toast.makeText(getContext(), "Something went Wrong", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showCurrencyDialog(String amount) {
        Context context = getContext();
        // getContext is null when the fragment is not attached, so no dialog is built then.
        if (context == null) return; // Avoid NullPointerException

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.currency_dialog, null);
        builder.setView(dialogView);

        Spinner spinnerCurrency = dialogView.findViewById(R.id.spinnerCurrency);

        builder.setTitle("Choose Currency")
                .setPositiveButton("Proceed", (dialog, which) -> {
                    String selectedCurrency = spinnerCurrency.getSelectedItem().toString();
                    startPaymentWithCurrency(amount, selectedCurrency);
                })
                .setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());

        AlertDialog alertDialog = builder.show();
        // The buttons exist only after show(), so they are recoloured here.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
    }



    private void startPaymentWithCurrency(String amount, String currency) {
        if (razorpayKeyID == null || razorpayKeyID.isEmpty()) {
            Toast.makeText(getContext(), "Payment Partner not available", Toast.LENGTH_SHORT).show();
            return;
        }

        Checkout checkout = new Checkout();

        // Key was fetched from Firebase in fetchRazorpayKeyID
        checkout.setKeyID(razorpayKeyID);

        // A malformed amount, a JSON error or a failure to open checkout lands in the catch and is
        // reported in a toast.
        try {
            JSONObject options = new JSONObject();
            options.put("name", "Pro Testers");
            options.put("description", "Buy me a Coffee!");

            // Convert amount based on selected currency
            int amountInPaise = amountInPaise(amount, currency);

            options.put("currency", currency);
            options.put("amount", amountInPaise); // Amount in the smallest currency unit (e.g., paise for INR)

            JSONObject prefill = new JSONObject();
            prefill.put("email", "user@example.com"); // Optional: Replace with user's email
            options.put("prefill", prefill);

            checkout.open(getActivity(), options);

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getContext(), "Error in payment: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * For INR the whole-number amount is multiplied by 100: "100" gives 10000. Any other currency
     * divides by its rate from EXCHANGE_RATES, or by 84.0 when the code is absent. For example,
     * 100 / 84.0 = 1.1905, ×100 = 119.05, which rounds to 119. The INR path uses Integer.parseInt
     * and throws NumberFormatException on non-integer text.
     */
    public static int amountInPaise(String amount, String currency) {
        int amountInPaise;

        if ("INR".equalsIgnoreCase(currency)) {
            amountInPaise = Integer.parseInt(amount) * 100; // Already in INR, convert to paise
        } else {
            double exchangeRate = CurrencyExchangeRates.EXCHANGE_RATES.containsKey(currency)
                    ? CurrencyExchangeRates.EXCHANGE_RATES.get(currency)
                    : 84.0;

            double convertedAmount = Double.parseDouble(amount) / exchangeRate;
            // Math.round returns a long, which is narrowed to int for the checkout option.
            amountInPaise = (int) Math.round(convertedAmount * 100); // Ensure proper rounding
        }
        return amountInPaise;
    }
}
