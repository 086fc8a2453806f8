/*
 * Shows the premium offer and opens a Razorpay checkout for its fixed price in rupees. The
 * Razorpay key is loaded from AppConfig when the view is created, and the button refuses to pay
 * until it has arrived. Checkout is opened on the hosting activity, which receives the result;
 * this fragment does not record the purchase itself.
 */
package com.zentara.protesters.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.zentara.protesters.FireBaseUtility.RealtimeDBHelper;
import com.zentara.protesters.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.razorpay.Checkout;

import org.json.JSONObject;

// Premium: publish apps without credits, next test days unlock without verification, listed first, no ads
public class PremiumFragment extends Fragment {

    /**
     * Price in paise, a hundredth of a rupee: 99900 paise is ₹999, which the subtitle gets by
     * dividing by 100.
     */
    private static final int PREMIUM_PRICE_PAISE = 99900;
    /**
     * Empty means no key has arrived yet or the AppConfig read failed.
     */
    private String razorpayKeyID = "";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_premium, container, false);
        TextView premiumTitle = view.findViewById(R.id.premium_title);
        TextView premiumSubtitle = view.findViewById(R.id.premium_subtitle);
        Button btnBecomePremium = view.findViewById(R.id.btn_become_premium);

        premiumTitle.setText("Become a Premium Member");
        // Integer division: 99900 / 100 gives 999, so a price with leftover paise would be shown
        // rounded down.
        premiumSubtitle.setText("Publish your apps without spending credits, get your apps listed first, "
                + "let your testers move to the next day without waiting for your verification, and no ads. "
                + "One payment of ₹ " + PREMIUM_PRICE_PAISE / 100 + ".");

        // Read again each time the view is created, and the result arrives later.
        new RealtimeDBHelper().getProperty(FirebaseDatabase.getInstance().getReference("AppConfig"), "RAZORPAY_KEY_ID",
                new RealtimeDBHelper.PropertyCallback() {
                    @Override
                    public void onSuccess(Object value) {
                        razorpayKeyID = value.toString();
                    }

                    @Override
                    public void onFailure(Exception e) {
                        razorpayKeyID = "";
                    }
                });

        btnBecomePremium.setOnClickListener(v -> startPayment());
        return view;
    }

    private void startPayment() {
        if (razorpayKeyID.isEmpty()) {
            Toast.makeText(getContext(), "Payment Partner not available", Toast.LENGTH_SHORT).show();
            return;
        }
        Checkout checkout = new Checkout();
        checkout.setKeyID(razorpayKeyID);
        try {
            JSONObject options = new JSONObject();
            options.put("name", "Pro Testers");
            options.put("description", "Premium Membership");
            options.put("currency", "INR");
            // Sent in paise with INR fixed; there is no currency choice here, unlike the credit
            // packs.
            options.put("amount", PREMIUM_PRICE_PAISE);
            JSONObject prefill = new JSONObject();
            prefill.put("email", FirebaseAuth.getInstance().getCurrentUser().getEmail());
            options.put("prefill", prefill);
            // requireActivity throws if the fragment is no longer attached, and the catch below
            // turns that into a toast.
            checkout.open(requireActivity(), options);
        } catch (Exception e) {
            Toast.makeText(getContext(), "Error in payment: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
