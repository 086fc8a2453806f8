/*
 * Backs a two-page ViewPager2 for the user's testing lists. Position 0 yields a
 * TestingAppsFragment and the remaining position yields a MyCompletedAppTestFragment, built new
 * each time.
 */
package com.zentara.protesters.adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.zentara.protesters.fragments.MyCompletedAppTestFragment;
import com.zentara.protesters.fragments.TestingAppsFragment;

public class SharedMyTestingAdapter extends FragmentStateAdapter {

    public SharedMyTestingAdapter(@NonNull Fragment fragment) {
        super(fragment);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Return the appropriate fragment for each tab
        if (position == 0) {
            // With a count of 2, the pager requests only positions 0 and 1, so the fallback branch
            // means the completed-tests page.
            return new TestingAppsFragment();
        } else {
            return new MyCompletedAppTestFragment();
        }
    }

    @Override
    public int getItemCount() {
        return 2; // Two tabs in total
    }
}
