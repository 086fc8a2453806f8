/*
 * An immutable bundle on sale that pairs a rupee price, kept as text, with the number of credits
 * it grants.
 */
package com.zentara.protesters.modals;

public class CreditOption {
    private final String rupeeAmount;
    private final int credits;

    public CreditOption(String rupeeAmount, int credits) {
        this.rupeeAmount = rupeeAmount;
        this.credits = credits;
    }

    public String getRupeeAmount() {
        return rupeeAmount;
    }

    public int getCredits() {
        return credits;
    }
}
