/*
 * Robolectric tests of the app-testing flow between an owner and a signed-in tester. They cover
 * which apps appear under Testing Apps and under My Completed App Testing, how the dashboard
 * creates day entries, submitting a day with an image proof, opting out and reporting an issue.
 * Helpers write the tester's Testing copy and the owner's OwnApps copy of an app, then rebuild
 * HomeActivity, flip the ViewPager2 page, force a layout and find list rows by their label text.
 * Assertions read both database copies, the owner's Notification list, toasts and the intents
 * started.
 */
package com.zentara.protesters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.zentara.protesters.FireBaseUtility.AuthHelper;
import com.zentara.protesters.FireBaseUtility.RealtimeDBHelper;
import com.zentara.protesters.fragments.TestingAppsFragment;
import com.google.firebase.database.DataSnapshot;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.Duration;

import javax.imageio.ImageIO;

// Native graphics: the picked proof is shown with ImageView.setImageURI, which the legacy decoder can't read
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppTestingTest extends AppTestSupport {

    /**
     * One hour in milliseconds, used to backdate day entries.
     */
    private static final long HOUR = 60 * 60 * 1000L;
    private String owner, me;

    @Before
    public void twoDevelopers() {
        // The tester is created last, and createUser leaves its user signed in, so every test acts
        // as the tester.
        owner = createUser("owner@example.com", "Olga", 0);
        me = createUser("tester@example.com", "Tess", 0);
    }

    // My Testing copy of ownerId's app, the owner's app and my Testers record under it
    private void testing(String appName, String ownerId, int opted) {
        // The same record, with the given opted-tester count, goes into both copies; the store
        // link ends in the lower-cased name.
        RealtimeDBHelper.UserAppWithTester app = new RealtimeDBHelper.UserAppWithTester(appName, 20, "file:///icons/" + appName + ".png", opted, ownerId,
                "Olga", "https://play.google.com/store/apps/details?id=com.example." + appName.toLowerCase(), 1L, "An app");
        write("Users/" + me + "/Testing/" + appName, app);
        write("Users/" + ownerId + "/OwnApps/" + appName, app);
        // This Testers entry under the owner's app is what opting out removes and what a day
        // submit writes into.
        write("Users/" + ownerId + "/OwnApps/" + appName + "/Testers/" + me,
                new AuthHelper.User("tester@example.com", "Tess", 1L, me, 0, "token-Tess"));
    }

    private void day(String appName, int n, long date, String verified) {
        // A submitted day whose app-opened box is true and feedback false, with a proof path and
        // the given verified value and date.
        write("Users/" + me + "/Testing/" + appName + "/Day " + n,
                new RealtimeDBHelper.Days("Day " + n, "true", "false", "file:///proof.jpg", verified, date, true));
    }

    private boolean hasDay(String appName, int n) {
        // Day entries are children of the app's node, keyed Day n.
        return read("Users/" + me + "/Testing/" + appName).hasChild("Day " + n);
    }

    private static void layout(View view) {
        // A fixed, tall size makes the view lay out and bind its rows before they are searched.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
        idle();
    }

    // The bound item whose TextView textId reads text, or null
    private static View item(RecyclerView rv, int textId, String text) {
        layout(rv);
        // Only bound children are searched, so a row outside the laid-out area counts as missing.
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView label = rv.getChildAt(i).findViewById(textId);
            if (label != null && text.equals(label.getText().toString())) return rv.getChildAt(i);
        }
        return null;
    }

    private HomeActivity home() {
        // A fresh HomeActivity on each call, so it reads the database as it stands.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        home.findViewById(R.id.nav_testing_apps).performClick();
        idle();
        return home;
    }

    // Page 0 (Testing Apps) or 1 (My Completed App Testing) of the Testing Apps screen
    private static Fragment page(HomeActivity home, int index) {
        Fragment shared = home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        ViewPager2 pager = shared.getView().findViewById(R.id.viewPager);
        // Jumps without animation, so the page is current at once.
        pager.setCurrentItem(index, false);
        layout(shared.getView());
        // ViewPager2's fragment adapter tags each page f plus its item id, which here is the
        // index.
        return shared.getChildFragmentManager().findFragmentByTag("f" + index);
    }

    private static View app(Fragment page, String appName) {
        // Each page has its own list id, chosen by the page's type.
        RecyclerView list = page.getView().findViewById(page instanceof TestingAppsFragment
                ? R.id.myAppTestingRecyclerView : R.id.myAppTestCompletedRecyclerView);
        return item(list, R.id.tvTestMyAppName, "App Name: " + appName);
    }

    // Opens appName's dashboard as its list item does
    private TestingDashboard dashboard(String appName, int pageIndex) {
        HomeActivity home = home();
        // Clicking Complete Test starts the dashboard, which is then built from that intent with
        // its extras.
        app(page(home, pageIndex), appName).findViewById(R.id.myAppTestingCompleteTest).performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        TestingDashboard dashboard = Robolectric.buildActivity(TestingDashboard.class, opened).setup().get();
        idle();
        return dashboard;
    }

    private static View dayItem(TestingDashboard dashboard, int n) {
        // Rows are found by their label, Day n.
        return item(dashboard.findViewById(R.id.recyclerView), R.id.tvDayLabel, "Day " + n);
    }

    // The gallery hands back a small image file
    private void pickProof(TestingDashboard dashboard, int n) throws IOException {
        dayItem(dashboard, n).findViewById(R.id.ImageButton).performClick();
        // The button starts a content pick that expects a result.
        Intent pick = shadowOf(dashboard).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File file = File.createTempFile("proof", ".png");
        // A real 4 by 4 PNG, so the native decoder can show it.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", file);
        // Hands back the file's URI, as a gallery would.
        shadowOf(dashboard).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    @Test
    public void testingAppsListUnfinishedAppsAndCompletedListsDay14Submitted() {
        HomeActivity home = home();
        // With no apps, the empty notice is shown.
        assertEquals(View.VISIBLE, page(home, 0).getView().findViewById(R.id.noApps).getVisibility());

        testing("Alpha", owner, 1);
        // One day keeps Alpha in the testing list; fourteen submitted days move Omega to the
        // completed list.
        day("Alpha", 1, 1L, "Yes");
        testing("Omega", owner, 1);
        for (int n = 1; n <= 14; n++) day("Omega", n, 1L, "Yes");
        // Rebuilt so the new records are read.
        home = home();
        Fragment testingApps = page(home, 0);
        assertNotNull(app(testingApps, "Alpha"));
        assertNull(app(testingApps, "Omega"));
        assertEquals(View.GONE, testingApps.getView().findViewById(R.id.noApps).getVisibility());
        Fragment completed = page(home, 1);
        assertNotNull(app(completed, "Omega"));
        assertNull(app(completed, "Alpha"));
    }

    @Test
    public void testingListsFollowATabFlipAndADay14SubmittedOnTheDashboard() throws IOException {
        testing("Alpha", owner, 1);
        // Thirteen verified days dated 30 hours back, so the dashboard can open Day 14.
        for (int n = 1; n <= 13; n++) day("Alpha", n, System.currentTimeMillis() - 30 * HOUR, "Yes");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        home.findViewById(R.id.nav_testing_apps).performClick();
        idle();
        page(home, 1); // the flip pauses Testing Apps
        // An app added while Testing Apps is paused must show once that page is current again.
        testing("Beta", owner, 1);
        assertNotNull(app(page(home, 0), "Beta"));

        // Home waits behind the dashboard while the tester submits Day 14
        app(page(home, 0), "Alpha").findViewById(R.id.myAppTestingCompleteTest).performClick();
        // Home is paused and stopped, as when the dashboard covers it.
        controller.pause().stop();
        TestingDashboard dashboard = Robolectric.buildActivity(TestingDashboard.class, shadowOf(home).getNextStartedActivity()).setup().get();
        idle();
        pickProof(dashboard, 14);
        ((CheckBox) dayItem(dashboard, 14).findViewById(R.id.cbOpenApp)).setChecked(true);
        dayItem(dashboard, 14).findViewById(R.id.btnMarkDone).performClick();
        idle();
        // Back on Home the lists are read again: Alpha has left Testing Apps and shows under
        // completed.
        controller.start().resume();
        idle();
        assertNull(app(page(home, 0), "Alpha"));
        assertNotNull(app(page(home, 1), "Alpha"));
    }

    @Test
    public void completeTestOpensTheDashboardWithTheAppsExtras() {
        testing("Alpha", owner, 1);
        HomeActivity home = home();
        app(page(home, 0), "Alpha").findViewById(R.id.myAppTestingCompleteTest).performClick();

        Intent opened = shadowOf(home).getNextStartedActivity();
        // The dashboard gets the store link, the owner's id, the app name and an ad flag as
        // extras.
        assertEquals(TestingDashboard.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.alpha", opened.getStringExtra("url"));
        assertEquals(owner, opened.getStringExtra("userId"));
        assertEquals("Alpha", opened.getStringExtra("appName"));
        assertEquals("true", opened.getStringExtra("showAd"));
    }

    @Test
    public void dashboardCreatesDay1ThenTheNextVerifiedDayWithItsHelpText() {
        testing("Alpha", owner, 1);
        TestingDashboard dashboard = dashboard("Alpha", 0);
        // Opening the dashboard for a new app writes an unsubmitted Day 1 that has no help text.
        assertEquals(false, read("Users/" + me + "/Testing/Alpha/Day 1/submitted").getValue());
        assertEquals(View.GONE, dayItem(dashboard, 1).findViewById(R.id.helpText).getVisibility());

        // Day 1, verified 20 hours ago, is old enough to open Day 2, whose help text asks for
        // feedback today.
        day("Alpha", 1, System.currentTimeMillis() - 20 * HOUR, "Yes");
        dashboard = dashboard("Alpha", 0);
        assertEquals(false, read("Users/" + me + "/Testing/Alpha/Day 2/submitted").getValue());
        TextView help = dayItem(dashboard, 2).findViewById(R.id.helpText);
        assertEquals(View.VISIBLE, help.getVisibility());
        assertTrue(help.getText().toString().startsWith("* Feedback Update Required Today"));
    }

    @Test
    public void nextDayUnlockRule() {
        long now = System.currentTimeMillis();
        testing("Early", owner, 1);
        // 19 hours are too few, while the 20 in the previous test are enough.
        day("Early", 1, now - 19 * HOUR, "Yes");
        testing("Unverified", owner, 1);
        // Old enough but unverified, so no Day 2 is made.
        day("Unverified", 1, now - 30 * HOUR, "");
        // Creating this owner signs them in, so signIn switches back to the tester before the app
        // is written.
        String premiumOwner = createUser("premium@example.com", "Pia", 0);
        write("Users/" + premiumOwner + "/premium", true);
        signIn("tester@example.com");
        testing("Premium", premiumOwner, 1);
        // The same unverified day opens Day 2 when the app's owner is premium.
        day("Premium", 1, now - 30 * HOUR, "");
        testing("Done", owner, 1);
        // Day 14 is the last, so no Day 15 is made.
        for (int n = 1; n <= 14; n++) day("Done", n, now - 30 * HOUR, "Yes");

        dashboard("Early", 0);
        dashboard("Unverified", 0);
        dashboard("Premium", 0);
        // Done is opened from the completed page, where it is listed.
        dashboard("Done", 1);
        assertFalse(hasDay("Early", 2));
        assertFalse(hasDay("Unverified", 2));
        assertTrue(hasDay("Premium", 2));
        assertFalse(hasDay("Done", 15));
    }

    @Test
    public void submitDayUploadsProofAndWritesBothCopiesAndNotifiesOwner() throws IOException {
        testing("Alpha", owner, 1);
        TestingDashboard dashboard = dashboard("Alpha", 0);
        pickProof(dashboard, 1);
        ((CheckBox) dayItem(dashboard, 1).findViewById(R.id.cbOpenApp)).setChecked(true);
        dayItem(dashboard, 1).findViewById(R.id.btnMarkDone).performClick();
        idle();

        // The day is written to the tester's copy and to the owner's Testers copy with the same
        // fields.
        for (String path : new String[]{"Users/" + me + "/Testing/Alpha/Day 1",
                "Users/" + owner + "/OwnApps/Alpha/Testers/" + me + "/Day 1"}) {
            DataSnapshot day = read(path);
            assertEquals(true, day.child("submitted").getValue());
            assertEquals("true", day.child("openedApp").getValue());
            assertEquals("false", day.child("feedBackedProvide").getValue());
            // The proof URL resolves to a file that exists.
            assertTrue(new File(Uri.parse(day.child("proofUrl").getValue(String.class)).getPath()).isFile());
        }
        // Exactly one notification asks the owner to approve Day 1, naming the app and the tester.
        DataSnapshot notifications = read("Users/" + owner + "/Notification");
        assertEquals(1, notifications.getChildrenCount());
        DataSnapshot note = notifications.getChildren().iterator().next();
        assertEquals("Day 1 Submitted kindly approve", note.child("subject").getValue());
        assertEquals("Alpha", note.child("appName").getValue());
        assertEquals(me, note.child("reporterId").getValue());
        assertEquals("Tess", note.child("reporter").getValue());
    }

    @Test
    public void submitWithoutImageOrUntickedBoxWritesNothing() throws IOException {
        testing("Alpha", owner, 1);
        TestingDashboard dashboard = dashboard("Alpha", 0);
        ((CheckBox) dayItem(dashboard, 1).findViewById(R.id.cbOpenApp)).setChecked(true);
        // Ticked box but no image: refused with a toast.
        dayItem(dashboard, 1).findViewById(R.id.btnMarkDone).performClick();
        idle();
        assertEquals("Please select an image", ShadowToast.getTextOfLatestToast());

        pickProof(dashboard, 1);
        ((CheckBox) dayItem(dashboard, 1).findViewById(R.id.cbOpenApp)).setChecked(false);
        // An image but an unticked box: also refused.
        dayItem(dashboard, 1).findViewById(R.id.btnMarkDone).performClick();
        idle();
        assertEquals("Please open App and provide feedback if you can", ShadowToast.getTextOfLatestToast());

        // Neither attempt changes Day 1, and neither writes the owner's copy or a notification.
        assertEquals(false, read("Users/" + me + "/Testing/Alpha/Day 1/submitted").getValue());
        assertFalse(read("Users/" + owner + "/OwnApps/Alpha/Testers/" + me).hasChild("Day 1"));
        assertFalse(read("Users/" + owner + "/Notification").exists());
    }

    private static AlertDialog optOut(HomeActivity home, String appName, String reason) {
        app(page(home, 0), appName).findViewById(R.id.btnremove).performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The reason field is the first child of the dialog's custom view.
        EditText input = (EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        input.setText(reason);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    @Test
    public void optOutNeedsAReasonThenRemovesBothRecordsAndCountsDown() {
        testing("Alpha", owner, 3);
        HomeActivity home = home();

        // A blank reason keeps the dialog open and removes nothing.
        AlertDialog dialog = optOut(home, "Alpha", " ");
        assertTrue(dialog.isShowing());
        assertTrue(read("Users/" + me + "/Testing/Alpha").exists());

        // Closed by hand; the second try opens a new dialog.
        dialog.dismiss();
        optOut(home, "Alpha", "No time");
        assertFalse(read("Users/" + me + "/Testing/Alpha").exists());
        assertFalse(read("Users/" + owner + "/OwnApps/Alpha/Testers/" + me).exists());
        // Both records are gone and the owner's opted count drops from 3 to 2.
        assertEquals(2L, read("Users/" + owner + "/OwnApps/Alpha/numberOfOptedTesters").getValue());
    }

    @Test
    public void reportIssueNotifiesOwnerAndReturnsHome() {
        testing("Alpha", owner, 1);
        HomeActivity home = home();
        app(page(home, 0), "Alpha").findViewById(R.id.reportIssue).performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        ReportIssueActivity report = Robolectric.buildActivity(ReportIssueActivity.class, opened).setup().get();
        idle();

        ((EditText) report.findViewById(R.id.etSubject)).setText("Crash");
        // A subject alone is not enough; both fields are required.
        report.findViewById(R.id.btnSendReport).performClick();
        idle();
        assertEquals("Please fill in all fields", ShadowToast.getTextOfLatestToast());
        assertFalse(read("Users/" + owner + "/Notification").exists());

        ((EditText) report.findViewById(R.id.etDescription)).setText("It crashes on start");
        report.findViewById(R.id.btnSendReport).performClick();
        idle();
        DataSnapshot note = read("Users/" + owner + "/Notification").getChildren().iterator().next();
        assertEquals("Crash", note.child("subject").getValue());
        assertEquals("It crashes on start", note.child("body").getValue());
        assertEquals("Alpha", note.child("appName").getValue());
        // Sending returns to HomeActivity and finishes the report screen.
        assertEquals(HomeActivity.class.getName(), shadowOf(report).getNextStartedActivity().getComponent().getClassName());
        assertTrue(report.isFinishing());
    }

    @Test
    public void tappingASubmittedProofOpensTheImageViewer() {
        testing("Alpha", owner, 1);
        // Dated now and unverified; the day already has a proof to show.
        day("Alpha", 1, System.currentTimeMillis(), "");
        TestingDashboard dashboard = dashboard("Alpha", 0);
        // Tapping the proof opens the full-screen viewer dialog.
        dayItem(dashboard, 1).findViewById(R.id.ivTestDayProof).performClick();
        idle();

        Dialog viewer = ShadowDialog.getLatestDialog();
        assertTrue(viewer.isShowing());
        assertNotNull(viewer.findViewById(R.id.imageViewer));
    }

    // My Testing copy keeps the count of the day I joined; others joined since
    @Test
    public void optOutCountsDownFromTheOwnersCurrentCount() {
        testing("Alpha", owner, 3);
        // The owner's count is 5 while the tester's copy still says 3; the result, 4, shows the
        // count is taken from the owner's record.
        write("Users/" + owner + "/OwnApps/Alpha/numberOfOptedTesters", 5);
        optOut(home(), "Alpha", "No time");
        assertEquals(4L, read("Users/" + owner + "/OwnApps/Alpha/numberOfOptedTesters").getValue());
    }

    @Test
    public void testingAppsListWithNoAdSetting() {
        testing("Alpha", owner, 1);
        // Deleting the flag must not stop the list from loading.
        write("AppConfig/showAd", null);
        assertNotNull(app(page(home(), 0), "Alpha"));
    }

    // Without AppConfig/showAd
    @Test
    public void dayListShowsEachDaysOwnProofAndLoadsUntilTheSubmitEnds() throws IOException {
        write("AppConfig/showAd", null);
        testing("Alpha", owner, 1);
        day("Alpha", 1, System.currentTimeMillis() - 30 * HOUR, "Yes");
        // Built directly with the extras a list item would pass.
        TestingDashboard dashboard = Robolectric.buildActivity(TestingDashboard.class, new Intent().putExtra("userId", owner)
                .putExtra("appName", "Alpha").putExtra("url", "https://x/com.example.alpha").putExtra("showAd", "false")).setup().get();
        pickProof(dashboard, 2);
        ((CheckBox) dayItem(dashboard, 2).findViewById(R.id.cbOpenApp)).setChecked(true);
        dayItem(dashboard, 2).findViewById(R.id.btnMarkDone).performClick();
        // The loading dialog is up as soon as Mark Done is clicked, and gone once the looper
        // drains.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        idle();
        assertFalse(loading.isShowing());
        // Day 1's proof still finishes loading through Day 2's submit.
        assertEquals("loaded", dayItem(dashboard, 1).findViewById(R.id.ivTestDayProof).getTag());
    }

    // Only the window's own frames lay the list out here, as on a device
    @Test
    public void testingListEmptiesWhenItsLastAppGoes() {
        testing("Alpha", owner, 1);
        Fragment shared = home().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Lets the window's frame callbacks lay out the list, with no manual layout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View page = shared.getChildFragmentManager().findFragmentByTag("f0").getView();
        RecyclerView list = page.findViewById(R.id.myAppTestingRecyclerView);
        assertEquals(1, list.getChildCount());
        // Removing the only app must clear the last row and show the empty notice.
        write("Users/" + me + "/Testing/Alpha", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(0, list.getChildCount());
        assertEquals(View.VISIBLE, page.findViewById(R.id.noApps).getVisibility());
    }
}
