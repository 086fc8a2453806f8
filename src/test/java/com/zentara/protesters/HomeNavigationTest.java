/*
 * Drives HomeActivity through its bottom bar and its toolbar menu under Robolectric. Each
 * destination must put the expected fragment into fragment_container, set the matching toolbar
 * title and leave no dialog showing. Screens with two tabs are also checked for their tab titles
 * and font, and for whether both ViewPager2 pages get made and resumed. Every check runs after
 * layOut, which idles the main looper and forces a measure and layout pass. The second test sends
 * connectivity broadcasts and reads the latest toast.
 */
package com.zentara.protesters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.zentara.protesters.fragments.AccountFragment;
import com.zentara.protesters.fragments.BuyMeaCoffee;
import com.zentara.protesters.fragments.ChatRoomFragment;
import com.zentara.protesters.fragments.MyAppsFragment;
import com.zentara.protesters.fragments.MyCompletedAppTestFragment;
import com.zentara.protesters.fragments.NewAppsHomeFragment;
import com.zentara.protesters.fragments.NotificationFragment;
import com.zentara.protesters.fragments.PublishedAppsHomeFragment;
import com.zentara.protesters.fragments.SharedChatNotificationFragment;
import com.zentara.protesters.fragments.SharedHomeFragment;
import com.zentara.protesters.fragments.SharedTestingAppsFragment;
import com.zentara.protesters.fragments.TestingAppsFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

// Native graphics: the legacy Typeface shadow can't tell one font from another
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeNavigationTest extends AppTestSupport {

    // The pages of a ViewPager2 are made in a layout pass, as on a device's first frame
    private static void layOut(HomeActivity home) {
        // Idling first lets pending fragment transactions commit, so the new view tree exists
        // before it is measured. The second idle runs the work that the layout pass posted back to
        // the main looper.
        idle();
        View decor = home.getWindow().getDecorView();
        // A fixed 1080 by 1920 EXACTLY spec gives the decor view a phone-sized window, so the
        // pager has a nonzero size to lay its page into.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        idle();
    }

    /**
     * Lays out, then asserts that the fragment in fragment_container is exactly type and that the
     * toolbar reads title. getClass equality means a subclass fails. A null fragment throws
     * NullPointerException here instead of failing the assert. The fragment is returned so that
     * tabs or assertSame can check it further.
     */
    private static Fragment shown(HomeActivity home, Class<? extends Fragment> type, String title) {
        layOut(home);
        Fragment fragment = home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals(type, fragment.getClass());
        assertEquals(title, home.toolbarTitle.getText().toString());
        noLoadingLeft();
        return fragment;
    }

    /**
     * ShadowDialog records every dialog shown during the test. Each one must be dismissed by now.
     */
    private static void noLoadingLeft() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse("a loading dialog stays up", dialog.isShowing());
        }
    }

    /**
     * Idling after the click commits the fragment transaction the click started, before the caller
     * checks anything.
     */
    private static void click(HomeActivity home, int id) {
        home.findViewById(id).performClick();
        idle();
    }

    // Through the toolbar's own menu, inflated from topmenu
    private static void menu(HomeActivity home, int id) {
        // performIdentifierAction returns false when the id is not an item of the toolbar's menu
        // or is not handled, so assertTrue catches a missing menu entry.
        assertTrue(((Toolbar) home.findViewById(R.id.custom_toolbar)).getMenu().performIdentifierAction(id, 0));
        idle();
    }

    // Both tabs carry their title in black_han_sans, and each tab's page is made and shows on an empty database
    private static void tabs(HomeActivity home, Fragment shared, String first, Class<? extends Fragment> firstPage,
                             String second, Class<? extends Fragment> secondPage) {
        // The TabLayout is looked up inside the shared fragment's own view, which shown has
        // already laid out.
        TabLayout tabLayout = shared.requireView().findViewById(R.id.tabLayout);
        // The expected typeface is the black_han_sans resource font made bold. It is compared with
        // equals against what each custom tab TextView holds.
        Typeface font = Typeface.create(ResourcesCompat.getFont(home, R.font.black_han_sans), Typeface.BOLD);
        String[] titles = {first, second};
        assertEquals(2, tabLayout.getTabCount());
        for (int i = 0; i < 2; i++) {
            TextView tab = (TextView) tabLayout.getTabAt(i).getCustomView();
            assertEquals(titles[i], tab.getText().toString());
            assertEquals(font, tab.getTypeface());
        }
        // FragmentStateAdapter tags each page fragment with "f" plus its item id, so with default
        // ids f0 and f1 are pages 0 and 1.
        assertEquals(firstPage, shared.getChildFragmentManager().findFragmentByTag("f0").getClass());
        assertTrue(shared.getChildFragmentManager().findFragmentByTag("f0").isResumed());

        // Selecting tab 1 must move the pager. layOut then makes page 1, and getCurrentItem
        // confirms the tab and pager are linked.
        tabLayout.getTabAt(1).select();
        layOut(home);
        assertEquals(1, ((ViewPager2) shared.requireView().findViewById(R.id.viewPager)).getCurrentItem());
        Fragment page = shared.getChildFragmentManager().findFragmentByTag("f1");
        assertEquals(secondPage, page.getClass());
        assertTrue(page.isResumed());
        noLoadingLeft();
    }

    /**
     * The walk starts on Home, visits each bottom bar item and comes back to Home, then opens each
     * toolbar menu item.
     */
    @Test
    public void barAndMenuOpenEveryScreen() {
        createUser("ravi@example.com", "Ravi", 0);
        HomeActivity home = start(HomeActivity.class);

        tabs(home, shown(home, SharedHomeFragment.class, "Home"),
                "New Apps to Test", NewAppsHomeFragment.class, "Published Apps", PublishedAppsHomeFragment.class);

        click(home, R.id.nav_my_apps);
        shown(home, MyAppsFragment.class, "My Apps");
        click(home, R.id.nav_testing_apps);
        tabs(home, shown(home, SharedTestingAppsFragment.class, "Testing Apps"),
                "Testing Apps", TestingAppsFragment.class, "My Completed App Testing", MyCompletedAppTestFragment.class);
        click(home, R.id.my_account);
        shown(home, AccountFragment.class, "My Account");
        click(home, R.id.unlock_premium);
        // The premium screen is compared by identity with home.premiumFragment, so opening it must
        // reuse that held instance rather than build a new one.
        assertSame(home.premiumFragment, shown(home, home.premiumFragment.getClass(), "Become Premium Member"));
        click(home, R.id.nav_home);
        shown(home, SharedHomeFragment.class, "Home");

        menu(home, R.id.notification);
        tabs(home, shown(home, SharedChatNotificationFragment.class, "Notifications"),
                "Notifications", NotificationFragment.class, "Chat Room", ChatRoomFragment.class);
        menu(home, R.id.premium);
        // Reaching premium from the menu must give the same instance the bottom bar did.
        assertSame(home.premiumFragment, shown(home, home.premiumFragment.getClass(), "Become Premium Member"));
        menu(home, R.id.donation);
        shown(home, BuyMeaCoffee.class, "Buy Me a Coffee");
    }

    /**
     * A toast is expected only once the active network reports DISCONNECTED. A broadcast while
     * still connected must stay silent.
     */
    @Test
    public void lostConnectionIsTold() {
        createUser("ravi@example.com", "Ravi", 0);
        start(HomeActivity.class);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // reset drops any toasts from start-up, so the null check sees only what the broadcast
        // caused.
        ShadowToast.reset();
        sendConnectivityChange();
        assertNull(ShadowToast.getTextOfLatestToast()); // still connected: nothing to tell

        // The arguments are detailed state DISCONNECTED, type WIFI, subtype 0, available true and
        // state DISCONNECTED, which makes the active network read as down.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        sendConnectivityChange();
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Sends CONNECTIVITY_ACTION to the app and idles, so a registered receiver runs before the
     * toast is read.
     */
    private static void sendConnectivityChange() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }
}
