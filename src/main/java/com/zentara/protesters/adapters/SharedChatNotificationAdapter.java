/*
 * Supplies a ViewPager2 with two tab pages built on demand. Position 0 becomes a
 * NotificationFragment and any other position becomes a ChatRoomFragment.
 */
package com.zentara.protesters.adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.zentara.protesters.fragments.ChatRoomFragment;
import com.zentara.protesters.fragments.NotificationFragment;

public class SharedChatNotificationAdapter extends FragmentStateAdapter {

    public SharedChatNotificationAdapter(@NonNull Fragment fragment) {
        super(fragment);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Return the appropriate fragment for each tab
        if (position == 0) {
            // The pager asks only for positions below getItemCount, so the other branch serves
            // position 1 alone. Each call builds a new fragment.
            return new NotificationFragment();
        } else {
            return new ChatRoomFragment();
        }
    }

    @Override
    public int getItemCount() {
        return 2; // Two tabs in total
    }
}
