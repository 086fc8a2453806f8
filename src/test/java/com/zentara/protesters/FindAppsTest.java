package com.zentara.protesters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.zentara.protesters.FireBaseUtility.AuthHelper;
import com.zentara.protesters.FireBaseUtility.RealtimeDBHelper;
import com.zentara.protesters.fragments.NewAppsHomeFragment;
import com.zentara.protesters.fragments.PublishedAppsHomeFragment;
import com.google.android.gms.ads.AdView;
import com.google.firebase.database.DataSnapshot;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// A tall screen, so that every row of the lists is laid out and bound
@Config(qualifiers = "w400dp-h4000dp")
public class FindAppsTest extends AppTestSupport {

    private static final int GREEN = Color.parseColor("#388E3C"), RED = Color.parseColor("#D32F2F");

    private static void app(String owner, String name, int required, int opted, long uploaded, String description) {
        write("Users/" + owner + "/OwnApps/" + name, new RealtimeDBHelper.UserAppWithTester(name, required, null,
                opted, owner, "Dev", "https://play.google.com/apps/testing/com.example." + name, uploaded, description));
    }

    // A tester of owner's app with one "Day N" per entry: "" not submitted, "Yes" submitted and verified, "No" submitted only
    private static void tester(String owner, String app, String testerUid, String... days) {
        String path = "Users/" + owner + "/OwnApps/" + app + "/Testers/" + testerUid;
        write(path, new AuthHelper.User(testerUid + "@example.com", testerUid, 1000, testerUid, 0, ""));
        for (int i = 0; i < days.length; i++) {
            write(path + "/Day " + (i + 1), new RealtimeDBHelper.Days("Day " + (i + 1), "true", "true", "",
                    days[i].equals("Yes") ? "Yes" : "", 1000, !days[i].isEmpty()));
        }
    }

    private static <T extends Fragment> T page(HomeActivity home, Class<T> type) {
        Fragment shared = home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        for (Fragment f : shared.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    private static NewAppsHomeFragment newApps(HomeActivity home) {
        return page(home, NewAppsHomeFragment.class);
    }

    private static RecyclerView list(Fragment f) {
        return f.getView().findViewById(R.id.recyclerView);
    }

    private static TextView text(View v, int id) {
        return v.findViewById(id);
    }

    // The app names of the list's rows, "AD" for a banner row
    private static List<String> rows(Fragment f) {
        RecyclerView rv = list(f);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View item = rv.findViewHolderForAdapterPosition(i).itemView;
            names.add(item.findViewById(R.id.adViewRecycler) instanceof AdView ? "AD"
                    : text(item, R.id.tvAppName).getText().toString().replace(" by Dev", ""));
        }
        return names;
    }

    private static View row(Fragment f, String appName) {
        RecyclerView rv = list(f);
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View item = rv.findViewHolderForAdapterPosition(i).itemView;
            TextView name = item.findViewById(R.id.tvAppName);
            if (name != null && name.getText().toString().equals(appName + " by Dev")) return item;
        }
        throw new AssertionError(appName + " is not listed");
    }

    private static void click(View v) {
        v.performClick();
        idle();
    }

    @Test
    public void newAppsListsOthersOpenAppsWithTheirCount() {
        String owner = createUser("owner@example.com", "Owner", 0);
        app(owner, "Alpha", 5, 1, 1000, "first");
        app(owner, "Beta", 5, 2, 2000, "second");
        createUser("me@example.com", "Me", 0);
        HomeActivity home = start(HomeActivity.class);
        NewAppsHomeFragment f = newApps(home);

        assertEquals(Arrays.asList("Beta", "Alpha", "AD"), rows(f));
        assertEquals("All apps available for testing (2) sorted by 'Uploaded Recently' filter by default",
                text(f.getView(), R.id.allAppsCount).getText().toString());
        View beta = row(f, "Beta");
        assertEquals("Required Testers: 5", text(beta, R.id.tvNumberOfTesters).getText().toString());
        assertEquals("Testers Opted: 2", text(beta, R.id.tvNumberOfTestersOpted).getText().toString());
        assertEquals("No Reports Submitted Recommended for Testing", text(beta, R.id.tvOnTimeStatus).getText().toString());
    }

    @Test
    public void newAppsLeaveOutFullLiveJoinedAndOwnAppsAndPutPremiumOwnersFirst() {
        String p = createUser("premium@example.com", "Premium", 0);
        write("Users/" + p + "/premium", true);
        app(p, "Old", 5, 1, 100, "");
        String q = createUser("q@example.com", "Q", 0);
        app(q, "Recent", 5, 1, 3000, "");
        app(q, "Middle", 5, 4, 2000, "");
        app(q, "Same", 5, 1, 1500, "");
        app(q, "Full", 3, 3, 4000, "");
        app(q, "Live", 5, 1, 4000, "");
        write("Users/" + q + "/OwnApps/Live/gotProductionAccess", true);
        app(q, "Joined", 5, 1, 4000, "");
        String me = createUser("me@example.com", "Me", 0);
        app(me, "Mine", 5, 1, 4000, "");
        write("Users/" + me + "/Testing/Joined", new RealtimeDBHelper.UserAppWithTester("Joined", 5, null, 2, q, "Dev", "", 1, ""));
        // the same name from another owner does not hide Q's "Same"
        write("Users/" + me + "/Testing/Same", new RealtimeDBHelper.UserAppWithTester("Same", 5, null, 2, p, "Dev", "", 1, ""));
        write("AppConfig/showAd", false);
        NewAppsHomeFragment f = newApps(start(HomeActivity.class));

        assertEquals(Arrays.asList("Old", "Recent", "Middle", "Same"), rows(f));
        assertEquals("All apps available for testing (4) sorted by 'Uploaded Recently' filter by default",
                text(f.getView(), R.id.allAppsCount).getText().toString());
    }

    @Test
    public void ownerStatusFollowsTheVerifiedShareOfSubmittedReports() {
        String o = createUser("owner@example.com", "Owner", 0);
        app(o, "None", 5, 1, 1, "");
        tester(o, "None", "t1", "");
        app(o, "All", 5, 2, 2, "");
        tester(o, "All", "t1", "Yes", "Yes");
        tester(o, "All", "t2", "Yes", "");
        app(o, "Half", 5, 2, 3, "");
        tester(o, "Half", "t1", "Yes");
        tester(o, "Half", "t2", "No");
        app(o, "Third", 5, 1, 4, "");
        tester(o, "Third", "t1", "Yes", "No", "No");
        createUser("me@example.com", "Me", 0);
        NewAppsHomeFragment f = newApps(start(HomeActivity.class));

        String[][] expected = {
                {"None", "No Reports Submitted Recommended for Testing"},
                {"All", "Verifying Report (On Time) 100% Recommended for Testing"},
                {"Half", "Verifying Report On Time (50%) Recommended for Testing"},
                {"Third", "Not Verifying Report On Time (33%) Not Recommended for Testing"}};
        int[] colors = {RED, GREEN, GREEN, RED};
        for (int i = 0; i < expected.length; i++) {
            TextView status = text(row(f, expected[i][0]), R.id.tvOnTimeStatus);
            assertEquals(expected[i][1], status.getText().toString());
            assertEquals(expected[i][0], colors[i], status.getCurrentTextColor());
        }
    }

    @Test
    public void publishedAppsListsOthersFullOrLiveApps() {
        String o = createUser("owner@example.com", "Owner", 0);
        app(o, "Full", 3, 3, 1000, "");
        app(o, "Live", 5, 1, 2000, "");
        write("Users/" + o + "/OwnApps/Live/gotProductionAccess", true);
        app(o, "Open", 5, 1, 3000, "");
        String me = createUser("me@example.com", "Me", 0);
        app(me, "MineFull", 3, 3, 4000, "");
        write("AppConfig/showAd", false);
        HomeActivity home = start(HomeActivity.class);
        ((ViewPager2) home.findViewById(R.id.viewPager)).setCurrentItem(1, false);
        idle();

        assertEquals(Arrays.asList("Live", "Full"), rows(page(home, PublishedAppsHomeFragment.class)));
    }

    @Test
    public void searchByNameAndClearIt() {
        String o = createUser("owner@example.com", "Owner", 0);
        app(o, "Notes", 5, 1, 1000, "");
        app(o, "Weather", 5, 1, 2000, "");
        app(o, "NoteKeeper", 5, 1, 3000, "");
        createUser("me@example.com", "Me", 0);
        write("AppConfig/showAd", false);
        NewAppsHomeFragment f = newApps(start(HomeActivity.class));
        EditText search = f.getView().findViewById(R.id.searchView);
        View clear = f.getView().findViewById(R.id.clearFilter);

        search.setText("note");
        idle();
        assertEquals(Arrays.asList("NoteKeeper", "Notes"), rows(f));
        assertEquals(View.VISIBLE, clear.getVisibility());
        click(clear);
        assertEquals("", search.getText().toString());
        assertEquals(View.GONE, clear.getVisibility());
        assertEquals(Arrays.asList("NoteKeeper", "Weather", "Notes"), rows(f));
    }

    // Search, clear it, then sort by "Name": the sort reaches the list only if the adapter shows the live list again
    private static List<String> searchClearAndSortByName(Fragment f) {
        ((EditText) f.getView().findViewById(R.id.searchView)).setText("al");
        idle();
        click(f.getView().findViewById(R.id.clearFilter));
        click(f.getView().findViewById(R.id.filterButton));
        click(((RecyclerView) f.getView().findViewById(R.id.filterOptionsRecyclerView)).findViewHolderForAdapterPosition(0).itemView);
        return rows(f);
    }

    @Test
    public void aClearedSearchHandsTheLiveListBackOnBothPages() {
        String o = createUser("owner@example.com", "Owner", 0);
        app(o, "Alpha", 3, 1, 1000, "");
        app(o, "Beta", 3, 0, 2000, "");
        app(o, "Alpha Live", 3, 3, 1000, "");
        app(o, "Beta Live", 3, 3, 2000, "");
        createUser("me@example.com", "Me", 0);
        write("AppConfig/showAd", false);
        HomeActivity home = start(HomeActivity.class);

        assertEquals(Arrays.asList("Alpha", "Beta"), searchClearAndSortByName(newApps(home)));
        ((ViewPager2) home.findViewById(R.id.viewPager)).setCurrentItem(1, false);
        idle();
        assertEquals(Arrays.asList("Alpha Live", "Beta Live"), searchClearAndSortByName(page(home, PublishedAppsHomeFragment.class)));
    }

    @Test
    public void filterButtonShowsSortOptionsAndPressedAgainGoesBackToUploadedRecently() {
        String o = createUser("owner@example.com", "Owner", 0);
        app(o, "Alpha", 7, 1, 1000, "");
        app(o, "Mid", 9, 1, 2000, "");
        app(o, "Zeta", 5, 1, 3000, "");
        createUser("me@example.com", "Me", 0);
        write("AppConfig/showAd", false);
        NewAppsHomeFragment f = newApps(start(HomeActivity.class));
        RecyclerView options = f.getView().findViewById(R.id.filterOptionsRecyclerView);
        View filter = f.getView().findViewById(R.id.filterButton);

        click(filter);
        assertEquals(View.VISIBLE, options.getVisibility());
        assertEquals(4, options.getAdapter().getItemCount());
        View byName = options.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Name", text(byName, R.id.filterOptionText).getText().toString());
        click(byName);
        assertTrue(((CheckBox) options.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.filterOptionCheck)).isChecked());
        assertEquals(Arrays.asList("Alpha", "Mid", "Zeta"), rows(f));
        click(options.findViewHolderForAdapterPosition(0).itemView);
        click(options.findViewHolderForAdapterPosition(2).itemView); // Maximum Required Testers
        assertEquals(Arrays.asList("Mid", "Alpha", "Zeta"), rows(f));

        click(filter);
        assertEquals(View.GONE, options.getVisibility());
        assertEquals(Arrays.asList("Zeta", "Mid", "Alpha"), rows(f));
    }

    @Test
    public void expandShowsTheDescriptionOrNoInformation() {
        String o = createUser("owner@example.com", "Owner", 0);
        app(o, "Runner", 5, 1, 1000, "Tracks your runs");
        app(o, "Blank", 5, 1, 2000, "");
        createUser("me@example.com", "Me", 0);
        NewAppsHomeFragment f = newApps(start(HomeActivity.class));
        TextView runner = text(row(f, "Runner"), R.id.tvDetails), blank = text(row(f, "Blank"), R.id.tvDetails);

        assertEquals(View.GONE, runner.getVisibility());
        click(row(f, "Runner").findViewById(R.id.btnExpand));
        assertEquals(View.VISIBLE, runner.getVisibility());
        assertEquals("Tracks your runs", runner.getText().toString());
        click(row(f, "Runner").findViewById(R.id.btnExpand));
        assertEquals(View.GONE, runner.getVisibility());
        click(row(f, "Blank").findViewById(R.id.btnExpand));
        assertEquals(View.VISIBLE, blank.getVisibility());
        assertEquals("No information available", blank.getText().toString());
    }

    @Test
    public void confirmJoinOpensTheTestAndRecordsTheTester() {
        String o = createUser("owner@example.com", "Owner", 0);
        app(o, "Alpha", 3, 1, 1000, "");
        app(o, "Beta", 3, 0, 2000, "");
        String me = createUser("me@example.com", "Me", 0);
        write("AppConfig/showAd", false);
        HomeActivity home = start(HomeActivity.class);
        NewAppsHomeFragment f = newApps(home);

        click(row(f, "Alpha").findViewById(R.id.lottieTestApp));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("https://groups.google.com/g/example-tester-group", text(dialog.getWindow().getDecorView(), R.id.etTestApp).getText().toString());
        click(dialog.findViewById(R.id.btnCopyJoin));
        Intent group = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, group.getAction());
        assertEquals("https://groups.google.com/g/example-tester-group", group.getDataString());
        click(dialog.findViewById(R.id.btnConfirm));

        assertEquals("https://play.google.com/apps/testing/com.example.Alpha", shadowOf(home).getNextStartedActivity().getDataString());
        assertFalse(dialog.isShowing());
        DataSnapshot tester = read("Users/" + o + "/OwnApps/Alpha/Testers/" + me);
        assertEquals("me@example.com", tester.child("userEmail").getValue());
        assertEquals("Me", tester.child("developerName").getValue());
        assertEquals(me, tester.child("userId").getValue());
        DataSnapshot testing = read("Users/" + me + "/Testing/Alpha");
        assertEquals(2L, testing.child("numberOfOptedTesters").getValue());
        assertEquals(o, testing.child("ownerUserId").getValue());
        assertEquals(2L, read("Users/" + o + "/OwnApps/Alpha/numberOfOptedTesters").getValue());
        assertEquals("You are now testing the app!", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Beta"), rows(f));
        assertEquals("All apps available for testing (1) sorted by 'Uploaded Recently' filter by default",
                text(f.getView(), R.id.allAppsCount).getText().toString());
    }

    @Test
    public void newAppsKeepFollowingTheDataAfterThePageWasLeft() {
        String o = createUser("owner@example.com", "Owner", 0);
        app(o, "Alpha", 3, 1, 1000, "");
        app(o, "Beta", 3, 0, 2000, "");
        createUser("me@example.com", "Me", 0);
        write("AppConfig/showAd", false);
        HomeActivity home = start(HomeActivity.class);
        ((ViewPager2) home.findViewById(R.id.viewPager)).setCurrentItem(1, false);
        idle();
        ((ViewPager2) home.findViewById(R.id.viewPager)).setCurrentItem(0, false);
        idle();
        NewAppsHomeFragment f = newApps(home);
        click(row(f, "Alpha").findViewById(R.id.lottieTestApp));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm));
        assertEquals(Arrays.asList("Beta"), rows(f));
    }

    @Test
    public void cancelJoinWritesNothing() {
        String o = createUser("owner@example.com", "Owner", 0);
        app(o, "Alpha", 3, 1, 1000, "");
        String me = createUser("me@example.com", "Me", 0);
        write("AppConfig/showAd", false);
        HomeActivity home = start(HomeActivity.class);
        NewAppsHomeFragment f = newApps(home);

        click(row(f, "Alpha").findViewById(R.id.lottieTestApp));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        click(dialog.findViewById(R.id.btnCancel));

        assertFalse(dialog.isShowing());
        assertNull(shadowOf(home).getNextStartedActivity());
        assertFalse(read("Users/" + o + "/OwnApps/Alpha/Testers").exists());
        assertFalse(read("Users/" + me + "/Testing").exists());
        assertEquals(1L, read("Users/" + o + "/OwnApps/Alpha/numberOfOptedTesters").getValue());
        assertEquals(Arrays.asList("Alpha"), rows(f));
    }

    @Test
    public void bannerRowEveryThirdPositionForNonPremiumOnly() {
        String o = createUser("owner@example.com", "Owner", 0);
        app(o, "A", 5, 1, 4000, "");
        app(o, "B", 5, 1, 3000, "");
        app(o, "C", 5, 1, 2000, "");
        app(o, "D", 5, 1, 1000, "");
        String me = createUser("me@example.com", "Me", 0);

        assertEquals(Arrays.asList("A", "B", "AD", "C", "D", "AD"), rows(newApps(start(HomeActivity.class))));
        write("Users/" + me + "/premium", true);
        assertEquals(Arrays.asList("A", "B", "C", "D"), rows(newApps(start(HomeActivity.class))));
    }
}
