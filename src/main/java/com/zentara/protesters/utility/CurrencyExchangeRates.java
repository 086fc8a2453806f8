package com.zentara.protesters.utility;

import java.util.Map;

// Rupees per unit of each currency that R.array.currency_array offers
public class CurrencyExchangeRates {
    /**
     * This map is immutable. A currency not listed gives null from get, and a null key throws.
     */
    public static final Map<String, Double> EXCHANGE_RATES = Map.of(
            "INR", 1.0,
            "USD", 84.0,
            "EUR", 90.0,
            "GBP", 106.0,
            "AUD", 55.0,
            "CAD", 61.0,
            "SGD", 63.0,
            "AED", 22.9);
}
