/*
 * Shows a list of credit packs, each row with its rupee price, its credit count and a Redeem
 * button. Rows are built from the given list in order. A Redeem tap hands that row's price and
 * credits to the purchase screen's currency dialog.
 */
package com.zentara.protesters.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zentara.protesters.BuyCreditActivity;
import com.zentara.protesters.R;
import com.zentara.protesters.modals.CreditOption;

import java.util.List;

public class CreditAdapter extends RecyclerView.Adapter<CreditAdapter.CreditViewHolder> {

    private final Context context;
    private final List<CreditOption> creditOptions;

    public CreditAdapter(Context context, List<CreditOption> creditOptions) {
        this.context = context;
        this.creditOptions = creditOptions;
    }

    @NonNull
    @Override
    public CreditViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false lets the row take layout params from the list while
        // RecyclerView attaches it itself.
        View view = LayoutInflater.from(context).inflate(R.layout.credit_card_item, parent, false);
        return new CreditViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CreditViewHolder holder, int position) {
        CreditOption option = creditOptions.get(position);
        // Builds the labels by string concatenation, so an amount of 100 shows as "100 (₹ INR)"
        // and 500 credits as "500 Credits".
        holder.textViewAmount.setText(option.getRupeeAmount() + " (₹ INR)");
        holder.textViewPoints.setText(option.getCredits() + " Credits");

        // Handle Redeem button click
        holder.buttonRedeem.setOnClickListener(v -> {
            // The click does something only when the adapter was created with a BuyCreditActivity
            // as its context; with any other context the button is silent.
            if (context instanceof BuyCreditActivity) {
                ((BuyCreditActivity) context).showCurrencyDialog(option.getRupeeAmount(), option.getCredits());
            }
        });

    }

    @Override
    public int getItemCount() {
        return creditOptions.size();
    }

    /**
     * Caches the row's views once per inflated row so binding does not repeat the lookups.
     */
    public static class CreditViewHolder extends RecyclerView.ViewHolder {
        ImageView imageViewIcon;
        TextView textViewAmount, textViewPoints;
        Button buttonRedeem;

        public CreditViewHolder(@NonNull View itemView) {
            super(itemView);
            imageViewIcon = itemView.findViewById(R.id.imageViewIcon);
            textViewAmount = itemView.findViewById(R.id.textViewAmount);
            textViewPoints = itemView.findViewById(R.id.textViewPoints);
            buttonRedeem = itemView.findViewById(R.id.buttonRedeem);
        }
    }
}
