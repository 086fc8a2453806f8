/*
 * Feeds a ViewPager2 with the two home tabs. Position 0 makes a NewAppsHomeFragment and every
 * other position makes a PublishedAppsHomeFragment, created fresh on each request.
 */
package com.zentara.protesters.adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.zentara.protesters.fragments.NewAppsHomeFragment;
import com.zentara.protesters.fragments.PublishedAppsHomeFragment;

public class SharedHomeAdapter extends FragmentStateAdapter {

    public SharedHomeAdapter(@NonNull Fragment fragment) {
        super(fragment);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Return the appropriate fragment for each tab
        if (position == 0) {
            // getItemCount returns 2, so the else branch is reached only for the second tab, at
            // position 1.
            return new NewAppsHomeFragment();
        } else {
            return new PublishedAppsHomeFragment();
        }
    }

    @Override
    public int getItemCount() {
        return 2; // Two tabs in total
    }
}
