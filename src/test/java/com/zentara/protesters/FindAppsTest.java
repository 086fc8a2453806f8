/*
 * Tests of the home screen's two app lists, run under Robolectric. Each test seeds the database
 * through write and createUser, starts HomeActivity, and reads the bound rows of
 * NewAppsHomeFragment (page 0) or PublishedAppsHomeFragment (page 1). The app and tester helpers
 * build the shape under Users/<owner>/OwnApps. page finds a page among the child fragments of the
 * fragment in fragment_container. rows turns the bound rows into a list of names, so expectations
 * read as plain lists. Helpers call idle after each action and before anything is read, and the
 * tests check order, counts, status text and color, dialogs, started intents, toasts and data
 * written back.
 */
package com.zentara.protesters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static java.util.Arrays.asList;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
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
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

// A tall screen, so that every row of the lists is laid out and bound
@Config(qualifiers = "w400dp-h4000dp")
public class FindAppsTest extends AppTestSupport {

    /**
     * Expected text colors of the tester status line, compared against getCurrentTextColor in
     * ownerStatusFollowsTheVerifiedShareOfSubmittedReports.
     */
    private static final int GREEN = Color.parseColor("#388E3C"), RED = Color.parseColor("#D32F2F");

    /**
     * Same as the six-argument form, with an empty description.
     */
    private static void app(String owner, String name, int required, int opted, long uploaded) {
        app(owner, name, required, opted, uploaded, "");
    }

    /**
     * The node key equals the app name, and the test link ends in com.example.<name>, which
     * confirmJoin expects to be opened. required is the tester count needed, opted the count
     * already joined, and uploaded the time the default "Uploaded Recently" order sorts by, newest
     * first: Beta at 2000 is listed before Alpha at 1000.
     */
    private static void app(String owner, String name, int required, int opted, long uploaded, String description) {
        write("Users/" + owner + "/OwnApps/" + name, new RealtimeDBHelper.UserAppWithTester(name, required, null,
                opted, owner, "Dev", "https://play.google.com/apps/testing/com.example." + name, uploaded, description));
    }

    // A tester of owner's app with one "Day N" per entry: "" not submitted, "Yes" submitted and verified, "No" submitted only
    private static void tester(String owner, String app, String testerUid, String... days) {
        // Testers sit beneath the app node, keyed by tester uid; the uid is also the prefix of the
        // tester's email.
        String path = "Users/" + owner + "/OwnApps/" + app + "/Testers/" + testerUid;
        write(path, new AuthHelper.User(testerUid + "@example.com", testerUid, 1000, testerUid, 0, ""));
        // Days are numbered from 1, so days[0] becomes "Day 1". The last argument is true for any
        // non-empty entry, so both "Yes" and "No" count as submitted, while only "Yes" sets the
        // verified field.
        for (int i = 0; i < days.length; i++) {
            write(path + "/Day " + (i + 1), new RealtimeDBHelper.Days("Day " + (i + 1), "true", "true", "",
                    days[i].equals("Yes") ? "Yes" : "", 1000, !days[i].isEmpty()));
        }
    }

    /**
     * Pages live in the child manager of the fragment in fragment_container, not in the activity's
     * own manager. Returns null when no page of that type is attached.
     */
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

    /**
     * Needs the fragment's view to exist, since getView is null before the view is created or
     * after it is destroyed.
     */
    private static <T extends View> T find(Fragment f, int id) {
        return f.getView().findViewById(id);
    }

    private static TextView text(View v, int id) {
        return v.findViewById(id);
    }

    private static String str(View v, int id) {
        return text(v, id).getText().toString();
    }

    /**
     * Header text expected for n listed apps. Banner rows are not counted, so the rows Beta,
     * Alpha, AD still give count(2).
     */
    private static String count(int n) {
        return "All apps available for testing (" + n + ") sorted by 'Uploaded Recently' filter by default";
    }

    private static String owner() {
        return createUser("owner@example.com", "Owner", 0);
    }

    // Owner's "Alpha" (3 testers, 1 opted) and newer "Beta" (3, 0 opted)
    private static String alphaAndBeta() {
        String o = owner();
        app(o, "Alpha", 3, 1, 1000);
        app(o, "Beta", 3, 0, 2000);
        return o;
    }

    private static String me() {
        return createUser("me@example.com", "Me", 0);
    }

    // Home as the signed-in user opens it, on page 0 (New Apps to Test)
    private static HomeActivity home(boolean showAd) {
        // showAd is written before the activity starts, so the first bind already sees it.
        write("AppConfig/showAd", showAd);
        return start(HomeActivity.class);
    }

    /**
     * false skips the scroll animation; idle then lets the new page settle before it is read.
     */
    private static void flip(HomeActivity home, int page) {
        ((ViewPager2) home.findViewById(R.id.viewPager)).setCurrentItem(page, false);
        idle();
    }

    // The app names of the list's rows, "AD" for a banner row
    private static List<String> rows(Fragment f) {
        // findViewHolderForAdapterPosition gives null for rows that are not laid out. The
        // tall-screen qualifier on the class keeps every row bound, so the loop can dereference
        // each holder.
        RecyclerView rv = find(f, R.id.recyclerView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View item = rv.findViewHolderForAdapterPosition(i).itemView;
            // A row counts as a banner when its adViewRecycler view is an AdView. Otherwise the "
            // by Dev" suffix is stripped, which works because every app here uses "Dev" as
            // developer.
            names.add(item.findViewById(R.id.adViewRecycler) instanceof AdView ? "AD"
                    : str(item, R.id.tvAppName).replace(" by Dev", ""));
        }
        return names;
    }

    private static View row(Fragment f, String appName) {
        // Looks the row up by its index in rows(f). An unknown name gives -1, which has no holder.
        return ((RecyclerView) find(f, R.id.recyclerView)).findViewHolderForAdapterPosition(rows(f).indexOf(appName)).itemView;
    }

    private static void click(View v) {
        v.performClick();
        idle();
    }

    // Presses the app's test button and then the dialog's button
    private static AlertDialog join(Fragment f, String appName, int button) {
        click(row(f, appName).findViewById(R.id.lottieTestApp));
        // The latest dialog shown is taken to be the one opened by the test button. Returning it
        // lets callers check isShowing or read its fields after the click.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        click(dialog.findViewById(button));
        return dialog;
    }

    @Test
    public void newAppsListsOthersOpenAppsWithTheirCount() {
        String o = owner();
        app(o, "Alpha", 5, 1, 1000);
        app(o, "Beta", 5, 2, 2000);
        me();
        NewAppsHomeFragment f = newApps(home(true));

        // Beta (2000) comes before Alpha (1000), and with showAd true a banner follows the second
        // app row.
        assertEquals(asList("Beta", "Alpha", "AD"), rows(f));
        assertEquals(count(2), str(f.getView(), R.id.allAppsCount));
        assertEquals("Testers Opted: 2", str(row(f, "Beta"), R.id.tvNumberOfTestersOpted));
        assertEquals("No Reports Submitted Recommended for Testing", str(row(f, "Beta"), R.id.tvOnTimeStatus));
    }

    @Test
    public void newAppsLeaveOutFullLiveJoinedAndOwnAppsAndPutPremiumOwnersFirst() {
        String p = createUser("premium@example.com", "Premium", 0);
        write("Users/" + p + "/premium", true);
        app(p, "Old", 5, 1, 100);
        String q = createUser("q@example.com", "Q", 0);
        app(q, "Recent", 5, 1, 3000);
        app(q, "Same", 5, 1, 1500);
        app(q, "Full", 3, 3, 4000);
        app(q, "Live", 5, 1, 4000);
        write("Users/" + q + "/OwnApps/Live/gotProductionAccess", true);
        app(q, "Joined", 5, 1, 4000);
        String me = me();
        app(me, "Mine", 5, 1, 4000);
        write("Users/" + me + "/Testing/Joined", new RealtimeDBHelper.UserAppWithTester("Joined", 5, null, 2, q, "Dev", "", 1, ""));
        // the same name from another owner does not hide Q's "Same"
        write("Users/" + me + "/Testing/Same", new RealtimeDBHelper.UserAppWithTester("Same", 5, null, 2, p, "Dev", "", 1, ""));
        NewAppsHomeFragment f = newApps(home(false));

        // Full is 3 of 3, Live has production access, Joined is in my Testing list under the same
        // owner, and Mine is my own, so all four are left out. Old comes first despite the oldest
        // upload because its owner is premium; Recent (3000) then precedes Same (1500).
        assertEquals(asList("Old", "Recent", "Same"), rows(f));
        assertEquals(count(3), str(f.getView(), R.id.allAppsCount));
    }

    @Test
    public void ownerStatusFollowsTheVerifiedShareOfSubmittedReports() {
        String o = owner();
        app(o, "None", 5, 1, 1);
        tester(o, "None", "t1", "");
        app(o, "All", 5, 2, 2);
        tester(o, "All", "t1", "Yes", "Yes");
        tester(o, "All", "t2", "Yes", "");
        app(o, "Half", 5, 2, 3);
        tester(o, "Half", "t1", "Yes");
        tester(o, "Half", "t2", "No");
        app(o, "Third", 5, 1, 4);
        tester(o, "Third", "t1", "Yes", "No", "No");
        me();
        NewAppsHomeFragment f = newApps(home(true));

        // All has three submitted reports, all verified (100%). Half has one of two verified
        // (50%). Third has one of three verified (33%). None has no submitted report and reads
        // Recommended, yet colors[0] is red.
        String[][] expected = {
                {"None", "No Reports Submitted Recommended for Testing"},
                {"All", "Verifying Report (On Time) 100% Recommended for Testing"},
                {"Half", "Verifying Report On Time (50%) Recommended for Testing"},
                {"Third", "Not Verifying Report On Time (33%) Not Recommended for Testing"}};
        int[] colors = {RED, GREEN, GREEN, RED};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][1], str(row(f, expected[i][0]), R.id.tvOnTimeStatus));
            // The app name is the assertion message, so a failure names its row.
            assertEquals(expected[i][0], colors[i], text(row(f, expected[i][0]), R.id.tvOnTimeStatus).getCurrentTextColor());
        }
    }

    @Test
    public void publishedAppsListsOthersFullOrLiveApps() {
        String o = owner();
        app(o, "Full", 3, 3, 1000);
        app(o, "Live", 5, 1, 2000);
        write("Users/" + o + "/OwnApps/Live/gotProductionAccess", true);
        app(o, "Open", 5, 1, 3000);
        String me = me();
        app(me, "MineFull", 3, 3, 4000);
        HomeActivity home = home(false);
        flip(home, 1);

        // Only others' apps that are full (3 of 3) or have production access appear, newest first:
        // Live (2000) before Full (1000). Open still takes testers, and MineFull is my own.
        assertEquals(asList("Live", "Full"), rows(page(home, PublishedAppsHomeFragment.class)));
    }

    @Test
    public void searchByNameAndClearIt() {
        String o = owner();
        app(o, "Notes", 5, 1, 1000);
        app(o, "Weather", 5, 1, 2000);
        app(o, "NoteKeeper", 5, 1, 3000);
        me();
        NewAppsHomeFragment f = newApps(home(false));
        EditText search = find(f, R.id.searchView);
        View clear = find(f, R.id.clearFilter);

        search.setText("note");
        idle();
        // Matching is case-insensitive and by substring, so "note" keeps Notes and NoteKeeper in
        // upload order.
        assertEquals(asList("NoteKeeper", "Notes"), rows(f));
        assertEquals(View.VISIBLE, clear.getVisibility());
        // Clearing empties the field, hides the clear button and brings back all three apps in
        // upload order.
        click(clear);
        assertEquals("", search.getText().toString());
        assertEquals(View.GONE, clear.getVisibility());
        assertEquals(asList("NoteKeeper", "Weather", "Notes"), rows(f));
    }

    // Search, clear it, then sort by "Name": the sort reaches the list only if the adapter shows the live list again
    private static List<String> searchClearAndSortByName(Fragment f) {
        ((EditText) find(f, R.id.searchView)).setText("al");
        idle();
        click(find(f, R.id.clearFilter));
        // Opens the sort options; position 0 is "Name", as the filter-button test checks.
        click(find(f, R.id.filterButton));
        click(((RecyclerView) find(f, R.id.filterOptionsRecyclerView)).findViewHolderForAdapterPosition(0).itemView);
        return rows(f);
    }

    @Test
    public void aClearedSearchHandsTheLiveListBackOnBothPages() {
        String o = alphaAndBeta();
        app(o, "Alpha Live", 3, 3, 1000);
        app(o, "Beta Live", 3, 3, 2000);
        me();
        HomeActivity home = home(false);

        assertEquals(asList("Alpha", "Beta"), searchClearAndSortByName(newApps(home)));
        flip(home, 1);
        // On page 1 only the two full "Live" apps are listed, so sorting by name gives Alpha Live
        // before Beta Live.
        assertEquals(asList("Alpha Live", "Beta Live"), searchClearAndSortByName(page(home, PublishedAppsHomeFragment.class)));
    }

    @Test
    public void filterButtonShowsSortOptionsAndPressedAgainGoesBackToUploadedRecently() {
        String o = owner();
        app(o, "Alpha", 7, 1, 1000);
        app(o, "Mid", 9, 1, 2000);
        app(o, "Zeta", 5, 1, 3000);
        me();
        NewAppsHomeFragment f = newApps(home(false));
        RecyclerView options = find(f, R.id.filterOptionsRecyclerView);
        View filter = find(f, R.id.filterButton);

        click(filter);
        assertEquals(View.VISIBLE, options.getVisibility());
        assertEquals("Name", str(options.findViewHolderForAdapterPosition(0).itemView, R.id.filterOptionText));
        click(options.findViewHolderForAdapterPosition(0).itemView);
        assertEquals(asList("Alpha", "Mid", "Zeta"), rows(f));
        // Name is clicked a second time before another option is chosen; the list is not checked
        // in between.
        click(options.findViewHolderForAdapterPosition(0).itemView);
        click(options.findViewHolderForAdapterPosition(2).itemView); // Maximum Required Testers
        // Ordered by required testers, highest first: Mid 9, Alpha 7, Zeta 5.
        assertEquals(asList("Mid", "Alpha", "Zeta"), rows(f));

        // Pressing the filter button while the options are open hides them and goes back to upload
        // order: Zeta 3000, Mid 2000, Alpha 1000.
        click(filter);
        assertEquals(View.GONE, options.getVisibility());
        assertEquals(asList("Zeta", "Mid", "Alpha"), rows(f));
    }

    @Test
    public void expandShowsTheDescriptionOrNoInformation() {
        String o = owner();
        app(o, "Runner", 5, 1, 1000, "Tracks your runs");
        app(o, "Blank", 5, 1, 2000);
        me();
        NewAppsHomeFragment f = newApps(home(true));
        // Both detail views are taken once and checked after later clicks, so each row must keep
        // the same view while it expands and collapses.
        TextView runner = text(row(f, "Runner"), R.id.tvDetails), blank = text(row(f, "Blank"), R.id.tvDetails);

        assertEquals(View.GONE, runner.getVisibility());
        click(row(f, "Runner").findViewById(R.id.btnExpand));
        assertEquals(View.VISIBLE, runner.getVisibility());
        assertEquals("Tracks your runs", runner.getText());
        click(row(f, "Runner").findViewById(R.id.btnExpand));
        assertEquals(View.GONE, runner.getVisibility());
        click(row(f, "Blank").findViewById(R.id.btnExpand));
        assertEquals(View.VISIBLE, blank.getVisibility());
        assertEquals("No information available", blank.getText());
        // Opening Blank did not close Runner, so several rows can be open at once.
        click(row(f, "Runner").findViewById(R.id.btnExpand)); // a second open row
        assertEquals(View.VISIBLE, runner.getVisibility());
        assertEquals(View.VISIBLE, blank.getVisibility());
    }

    @Test
    public void confirmJoinOpensTheTestAndRecordsTheTester() {
        String o = alphaAndBeta();
        String me = me();
        HomeActivity home = home(false);
        NewAppsHomeFragment f = newApps(home);

        // btnCopyJoin opens the group link from the dialog's etTestApp field in a VIEW intent. The
        // dialog stays open so Confirm can follow.
        AlertDialog dialog = join(f, "Alpha", R.id.btnCopyJoin);
        String groupLink = ((TextView) dialog.findViewById(R.id.etTestApp)).getText().toString();
        assertEquals("https://groups.google.com/g/example-tester-group", groupLink);
        Intent group = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, group.getAction());
        assertEquals(groupLink, group.getDataString());
        // Confirm opens the app's test link and closes the dialog. It adds me under the owner's
        // Testers and creates my Testing entry with the owner id. It raises the opted count from 1
        // to 2 on both sides, shows a toast, and drops Alpha from the list, so the header reads
        // count(1).
        click(dialog.findViewById(R.id.btnConfirm));

        assertEquals("https://play.google.com/apps/testing/com.example.Alpha", shadowOf(home).getNextStartedActivity().getDataString());
        assertFalse(dialog.isShowing());
        assertEquals("me@example.com", read("Users/" + o + "/OwnApps/Alpha/Testers/" + me + "/userEmail").getValue());
        DataSnapshot testing = read("Users/" + me + "/Testing/Alpha");
        assertEquals(2L, testing.child("numberOfOptedTesters").getValue());
        assertEquals(o, testing.child("ownerUserId").getValue());
        assertEquals(2L, read("Users/" + o + "/OwnApps/Alpha/numberOfOptedTesters").getValue());
        assertEquals("You are now testing the app!", ShadowToast.getTextOfLatestToast());
        assertEquals(asList("Beta"), rows(f));
        assertEquals(count(1), str(f.getView(), R.id.allAppsCount));
    }

    @Test
    public void newAppsKeepFollowingTheDataAfterThePageWasLeft() {
        alphaAndBeta();
        me();
        HomeActivity home = home(false);
        flip(home, 1);
        // Leaving for page 1 and coming back must not stop page 0 from following the data: Alpha
        // still disappears after the join.
        flip(home, 0);
        NewAppsHomeFragment f = newApps(home);
        join(f, "Alpha", R.id.btnConfirm);
        assertEquals(asList("Beta"), rows(f));
    }

    @Test
    public void cancelJoinWritesNothing() {
        String o = alphaAndBeta();
        String me = me();
        HomeActivity home = home(false);
        NewAppsHomeFragment f = newApps(home);

        // Cancel closes the dialog without starting an activity or writing Testers or Testing. The
        // opted count stays 1 and both apps stay listed.
        assertFalse(join(f, "Alpha", R.id.btnCancel).isShowing());
        assertNull(shadowOf(home).getNextStartedActivity());
        assertFalse(read("Users/" + o + "/OwnApps/Alpha/Testers").exists());
        assertFalse(read("Users/" + me + "/Testing").exists());
        assertEquals(1L, read("Users/" + o + "/OwnApps/Alpha/numberOfOptedTesters").getValue());
        assertEquals(asList("Beta", "Alpha"), rows(f));
    }

    @Test
    public void bannerRowEveryThirdPositionForNonPremiumOnly() {
        String o = owner();
        app(o, "A", 5, 1, 4000);
        app(o, "B", 5, 1, 3000);
        app(o, "C", 5, 1, 2000);
        app(o, "D", 5, 1, 1000);
        String me = me();

        // With showAd true, a banner follows every second app row, at positions 2 and 5 of six.
        assertEquals(asList("A", "B", "AD", "C", "D", "AD"), rows(newApps(home(true))));
        write("AppConfig/showAd", null);
        // start is called directly rather than home, so the removal of showAd written just before
        // is kept.
        assertEquals(asList("A", "B", "C", "D"), rows(newApps(start(HomeActivity.class))));
        write("Users/" + me + "/premium", true);
        // A premium viewer gets no banners even with showAd true.
        assertEquals(asList("A", "B", "C", "D"), rows(newApps(home(true))));
    }

    // Beta's row is reused for Alpha once Beta is joined
    @Test
    public void aRowReusedAfterAJoinCanJoinAgain() {
        alphaAndBeta();
        me();
        NewAppsHomeFragment f = newApps(home(false));
        join(f, "Beta", R.id.btnConfirm);
        assertEquals(asList("Alpha"), rows(f));
        // The reused row's test button must be enabled again, not left as it was after the Beta
        // join.
        assertTrue(row(f, "Alpha").findViewById(R.id.lottieTestApp).isEnabled());
    }

    // Three quick changes, the second made while the first is delivered: each list still shows each app once
    @Test
    public void quickChangesListEachAppOnce() {
        String o = alphaAndBeta();
        app(o, "Alpha Live", 3, 3, 1000);
        me();
        HomeActivity home = home(false);
        flip(home, 1);
        // earningBalance changes data under the owner's Users node without touching any app.
        DatabaseReference balance = FirebaseDatabase.getInstance().getReference("Users/" + o + "/earningBalance");
        balance.setValue(1);
        // This write is posted to the main looper, so it runs while the first change is being
        // delivered; the third write follows directly.
        new Handler(Looper.getMainLooper()).post(() -> balance.setValue(2));
        balance.setValue(3);
        idle();
        // Page 1 still lists Alpha Live once.
        assertEquals(asList("Alpha Live"), rows(page(home, PublishedAppsHomeFragment.class)));
        flip(home, 0);
        // Page 0 still lists each open app once, and the header still counts two.
        assertEquals(asList("Beta", "Alpha"), rows(newApps(home)));
        assertEquals(count(2), str(newApps(home).getView(), R.id.allAppsCount));
    }
}
