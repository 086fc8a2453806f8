/*
 * Builds a two-tab screen: a ViewPager2 fed by SharedHomeAdapter, linked to a TabLayout whose
 * first tab is titled New Apps to Test and second Published Apps. After the tabs are linked, every
 * tab label is redrawn in bold with a bundled font.
 */
package com.zentara.protesters.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.zentara.protesters.R;
import com.zentara.protesters.adapters.SharedHomeAdapter;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

public class SharedHomeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.shared_home_fragment, container, false);

        TabLayout tabLayout = view.findViewById(R.id.tabLayout);
        ViewPager2 viewPager = view.findViewById(R.id.viewPager);

        // This fragment is passed as the adapter's host, so the pages it creates belong to this
        // fragment.
        SharedHomeAdapter adapter = new SharedHomeAdapter(this);
        viewPager.setAdapter(adapter);

        // Attach the TabLayout with the ViewPager2 and set custom tab titles
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            // Position 0 is New Apps to Test, and any other position gets the Published Apps
            // title.
            switch (position) {
                case 0:
                    tab.setText("New Apps to Test");
                    break;
                default:
                    tab.setText("Published Apps");
                    break;
            }
        }).attach();

        // Apply custom typeface to tabs
        Typeface customFont = ResourcesCompat.getFont(requireContext(), R.font.black_han_sans);
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                // A default tab gets a new centred black TextView that copies its title, since the
                // bold font can only be set on a TextView.
                if (tab.getCustomView() == null) {
                    TextView tabTextView = new TextView(requireContext());
                    tabTextView.setText(tab.getText());
                    tabTextView.setTypeface(customFont, Typeface.BOLD); // Apply bold font
                    tabTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.black));
                    tabTextView.setGravity(Gravity.CENTER);
                    tab.setCustomView(tabTextView);
                } else if (tab.getCustomView() instanceof TextView) {
                    // Reuse existing custom view if it exists
                    TextView tabTextView = (TextView) tab.getCustomView();
                    // An existing TextView keeps its text and colour; only the typeface changes.
                    tabTextView.setTypeface(customFont, Typeface.BOLD); // Apply bold font
                }
            }
        }

        return view;
    }

}
