package com.zentara.protesters.enums;

/**
 * Each constant's name is the lookup key for getValuesByName, so renaming a constant changes which
 * names resolve.
 */
public enum Values {
    Day_2("* Feedback Update Required Today: Please upload the updated feedback proof for Today."),
    Day_5("* Feedback Update Required Today: Please upload the updated feedback proof for Today."),
    Day_9("* Feedback Update Required Today: Please upload the updated feedback proof for Today"),
    Day_14("* Feedback Update Required Today: Please upload the updated feedback proof for Today");

    private final String values;

    // Constructor to initialize the field
    Values(String values) {
        this.values = values;
    }

    // Method to get the value by the enum constant
    public static String getValuesByName(String enumName) {
        // Only an unmatched name is caught and turned into null. Matching is exact and
        // case-sensitive, and a null name throws NullPointerException out of valueOf.
        try {
            // Retrieve the enum constant by its name using `valueOf`
            return Values.valueOf(enumName).getValues();
        } catch (IllegalArgumentException e) {
            // Handle the case where the enum name does not match any constants
            System.out.println(e.getLocalizedMessage());
            return null; // If the enum name is invalid, return null
        }
    }

    // Getter to retrieve the value of the enum
    public String getValues() {
        return values;
    }
}
