/*
 * Builds a two-tab screen: a ViewPager2 paged by SharedMyTestingAdapter, a TabLayout bound to it
 * through TabLayoutMediator, and then each tab restyled in the black_han_sans font, bold and
 * black.
 */
package com.zentara.protesters.fragments;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.zentara.protesters.R;
import com.zentara.protesters.adapters.SharedMyTestingAdapter;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

public class SharedTestingAppsFragment extends Fragment {

    public SharedTestingAppsFragment() {
    }

    @SuppressLint("MissingInflatedId")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.shared_home_fragment, container, false);
        TabLayout tabLayout = view.findViewById(R.id.tabLayout);
        ViewPager2 viewPager = view.findViewById(R.id.viewPager);

        SharedMyTestingAdapter adapter = new SharedMyTestingAdapter(this);
        viewPager.setAdapter(adapter);

        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            // Position 0 gets the first label and every other position gets the second; the number
            // of tabs comes from the adapter's item count.
            tab.setText(position == 0 ? "Testing Apps" : "My Completed App Testing");
        }).attach();

        // Set Tab Font
        Typeface typeface = ResourcesCompat.getFont(requireContext(), R.font.black_han_sans);
        // Runs after attach() because attach creates the tabs from the adapter; before that the
        // TabLayout would have no tabs to restyle.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            // A tab with no custom view gets a centred TextView that copies the label the mediator
            // set, so the text is kept while the font changes.
            if (tab != null && tab.getCustomView() == null) {
                TextView customTab = new TextView(requireContext());
                customTab.setText(tab.getText());
                customTab.setTypeface(typeface, Typeface.BOLD);
                customTab.setTextColor(ContextCompat.getColor(requireContext(), R.color.black));
                customTab.setGravity(Gravity.CENTER);
                tab.setCustomView(customTab);
            } else if (tab != null && tab.getCustomView() instanceof TextView) {
                TextView existingTab = (TextView) tab.getCustomView();
                existingTab.setTypeface(typeface, Typeface.BOLD);
            }
        }

        return view;
    }
}
