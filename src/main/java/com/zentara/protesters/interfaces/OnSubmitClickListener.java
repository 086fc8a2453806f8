/*
 * Callback a list row fires on submit, passing its position, a day name and two check states.
 */
package com.zentara.protesters.interfaces;

public interface OnSubmitClickListener {
    void onSubmitClick(int position, String dayName, boolean checkOne, boolean checkTwo);
}
