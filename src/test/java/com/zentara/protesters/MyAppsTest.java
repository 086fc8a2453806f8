/*
 * Tests the My Apps flow: the owner's app list and its empty state, the add button's credit gate,
 * UploadAppActivity's checks and writes, the edit dialog, and the per-app tester report with day
 * verification and chat. Fixtures go straight into the database under Users/<uid> paths with
 * write, and results are read back with read. The tests thus depend on the same OwnApps, Testing,
 * Testers and day paths the screens use. layout forces a tall pass so RecyclerView rows get view
 * holders, and seedReport builds the fixture the three report tests share.
 */
package com.zentara.protesters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.zentara.protesters.FireBaseUtility.AuthHelper;
import com.zentara.protesters.FireBaseUtility.RealtimeDBHelper;
import com.google.firebase.database.DataSnapshot;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MyAppsTest extends AppTestSupport {

    /**
     * One day in milliseconds, 86,400,000. The 24L keeps the product long so it can be subtracted
     * from currentTimeMillis.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * A testing-track link, which the upload form accepts. A store details link is rejected in the
     * validation test.
     */
    private static final String URL = "https://play.google.com/apps/testing/com.example.notes";

    /**
     * 4000 px tall, so every row of the lists fits and binds. No idle is done here, so callers
     * idle first.
     */
    private static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 4000);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row not laid out, which shows here as a
     * NullPointerException. Callers lay out first.
     */
    private static View item(RecyclerView rv, int position) {
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Clicking nav_my_apps and idling commits the My Apps screen; layout then lets its list bind
     * rows.
     */
    private static HomeActivity openMyApps() {
        HomeActivity home = start(HomeActivity.class);
        home.findViewById(R.id.nav_my_apps).performClick();
        idle();
        layout(home);
        return home;
    }

    /**
     * Only name and owner vary. The other arguments are the same fixed values for every test, with
     * the current time and URL.
     */
    private static RealtimeDBHelper.UserAppWithTester app(String name, String owner) {
        return new RealtimeDBHelper.UserAppWithTester(name, 12, null, 1, owner, "Owner", URL, System.currentTimeMillis(), "Notes app");
    }

    /**
     * Writes a small file to the cache dir and clicks the image view. It checks that the click
     * asked for ACTION_GET_CONTENT, then answers that request with RESULT_OK and the file's Uri,
     * as a picker would. idle lets the result be handled.
     */
    private static void pickImage(UploadAppActivity upload) throws IOException {
        File file = new File(upload.getCacheDir(), "icon.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        }
        upload.findViewById(R.id.ivAppImage).performClick();
        Intent request = shadowOf(upload).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        shadowOf(upload).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    /**
     * Sets all five inputs, with a fixed description. Each call overwrites the last, so every
     * validation attempt starts from exactly these values.
     */
    private static void fill(UploadAppActivity upload, String name, String url, String testers, boolean emailAdded) {
        ((EditText) upload.findViewById(R.id.etAppName)).setText(name);
        ((EditText) upload.findViewById(R.id.etURL)).setText(url);
        ((EditText) upload.findViewById(R.id.etDescription)).setText("Notes app");
        ((EditText) upload.findViewById(R.id.etNumberOfTesters)).setText(testers);
        ((CheckBox) upload.findViewById(R.id.emailAdded)).setChecked(emailAdded);
    }

    /**
     * field 0 means no field error is looked for, because a toast, dialog or success is expected
     * instead. Otherwise it returns that EditText's error, which is null if the field passed.
     */
    private static CharSequence submit(UploadAppActivity upload, int field) {
        upload.findViewById(R.id.btnSubmit).performClick();
        idle();
        return field == 0 ? null : ((EditText) upload.findViewById(field)).getError();
    }

    /**
     * Returns the started intent, or null when the button showed a dialog or toast instead.
     */
    private static Intent clickAdd(HomeActivity home) {
        home.findViewById(R.id.fabAddApp).performClick();
        idle();
        return shadowOf(home).getNextStartedActivity();
    }

    // The signed-in owner's app with one tester who has sent two day reports
    private static String[] seedReport() {
        // Tina starts with 5 credits so one verified day reads as 6. Owen is created last and is
        // the user whose apps the report screens show.
        String tester = createUser("tina@example.com", "Tina", 5);
        String owner = createUser("owen@example.com", "Owen", 0);
        write("Users/" + owner + "/OwnApps/Notes", app("Notes", owner));
        // Three DAYs back, which the report shows as "Opted Days: 3 Days".
        long opted = System.currentTimeMillis() - 3 * DAY;
        // Tina is added under Owen's app as a tester record with balance 5.
        write("Users/" + owner + "/OwnApps/Notes/Testers/" + tester,
                new AuthHelper.User("tina@example.com", "Tina", opted, tester, 5, "token-Tina"));
        // A mirror of the app goes under Tina's Testing, and each day report is written to both
        // copies, so verification can be checked on each side.
        write("Users/" + tester + "/Testing/Notes", app("Notes", owner));
        for (String day : new String[]{"Day 1", "Day 2"}) {
            // Both days share the same fixed fields. Their verified child reads "" until
            // verification sets it to "Yes".
            RealtimeDBHelper.Days report = new RealtimeDBHelper.Days(day, "true", "true", "", "", opted + DAY, true);
            write("Users/" + owner + "/OwnApps/Notes/Testers/" + tester + "/" + day, report);
            write("Users/" + tester + "/Testing/Notes/" + day, report);
        }
        return new String[]{owner, tester};
    }

    /**
     * The row's report button only starts an intent. buildActivity with that intent and setup then
     * runs MyAppReport through create, start and resume, so whatever extras the list set on the
     * intent reach the report.
     */
    private static MyAppReport openReport() {
        HomeActivity home = openMyApps();
        RecyclerView list = home.findViewById(R.id.myAppRecyclerView);
        item(list, 0).findViewById(R.id.myAppShowAppReport).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        MyAppReport report = Robolectric.buildActivity(MyAppReport.class, intent).setup().get();
        idle();
        layout(report);
        return report;
    }

    /**
     * The list starts on its empty state. A write made after the screen is up must flip it to one
     * row without reopening, so the screen follows later changes to OwnApps.
     */
    @Test
    public void myAppsListsOwnAppsOrShowsTheEmptyState() {
        String owner = createUser("owen@example.com", "Owen", 0);
        HomeActivity home = openMyApps();
        RecyclerView list = home.findViewById(R.id.myAppRecyclerView);
        assertEquals(View.VISIBLE, home.findViewById(R.id.noAppUploaded).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.noAppUploadedText).getVisibility());
        assertEquals(View.GONE, list.getVisibility());

        write("Users/" + owner + "/OwnApps/Notes", app("Notes", owner));
        layout(home);
        assertEquals(View.GONE, home.findViewById(R.id.noAppUploaded).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.noAppUploadedText).getVisibility());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("App Name: Notes", text(item(list, 0), R.id.tvMyAppName));
    }

    @Test
    public void addAppGoesToUploadForPremiumOrFourteenCreditsElseOffersCredits() {
        // 13 credits is one short of 14, so add shows a dialog instead of starting an activity.
        // The dialog's positive button leads to BuyCreditActivity.
        String owner = createUser("owen@example.com", "Owen", 13);
        HomeActivity home = openMyApps();

        assertNull(clickAdd(home));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(text(dialog.getWindow().getDecorView(), android.R.id.message).startsWith("You do not have enough earned credits"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(BuyCreditActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Exactly 14 passes the gate and opens the upload form.
        write("Users/" + owner + "/earningBalance", 14);
        assertEquals(UploadAppActivity.class.getName(), clickAdd(home).getComponent().getClassName());

        write("Users/" + owner + "/earningBalance", 0);
        // Premium passes with a zero balance.
        write("Users/" + owner + "/premium", true);
        assertEquals(UploadAppActivity.class.getName(), clickAdd(home).getComponent().getClassName());
    }

    @Test
    public void uploadWritesTheAppTakesFourteenCreditsAndReturnsHome() throws IOException {
        // 20 credits less the 14 an upload costs leaves the 6 checked below.
        String owner = createUser("owen@example.com", "Owen", 20);
        UploadAppActivity upload = start(UploadAppActivity.class);
        pickImage(upload);
        fill(upload, "Notes", URL, "10", true);
        long before = System.currentTimeMillis();
        submit(upload, 0);

        DataSnapshot app = read("Users/" + owner + "/OwnApps/Notes");
        assertEquals("Notes", app.child("appName").getValue());
        assertEquals("Owen", app.child("developerName").getValue());
        assertEquals(10L, app.child("numberOfTesters").getValue());
        assertTrue(app.child("uploadedDate").getValue(Long.class) >= before);
        // imageUrl holds a Uri whose path must be an existing file.
        assertTrue(new File(Uri.parse(app.child("imageUrl").getValue(String.class)).getPath()).isFile());
        assertEquals(6L, read("Users/" + owner + "/earningBalance").getValue());
        assertEquals(HomeActivity.class.getName(), shadowOf(upload).getNextStartedActivity().getComponent().getClassName());
        assertTrue(upload.isFinishing());

        // The second upload is done as premium. The balance stays at 6, so a premium upload costs
        // nothing.
        write("Users/" + owner + "/premium", true);
        upload = start(UploadAppActivity.class);
        pickImage(upload);
        fill(upload, "Diary", URL, "12", true);
        submit(upload, 0);
        assertTrue(read("Users/" + owner + "/OwnApps/Diary").exists());
        assertEquals(6L, read("Users/" + owner + "/earningBalance").getValue());
    }

    @Test
    public void uploadValidatesEachFieldInOrderAndTheNameAcrossUsers() throws IOException {
        // Olga's Notes makes the name taken across users, although Owen has no apps.
        String other = createUser("olga@example.com", "Olga", 0);
        write("Users/" + other + "/OwnApps/Notes", app("Notes", other));
        String owner = createUser("owen@example.com", "Owen", 20);
        UploadAppActivity upload = start(UploadAppActivity.class);

        // With no image picked, submit stops at the image check before any field is looked at.
        fill(upload, "Notes", URL, "10", true);
        submit(upload, 0);
        assertEquals("Please select an image", ShadowToast.getTextOfLatestToast());
        pickImage(upload);

        // Each later attempt fixes the earlier fields and breaks one more. This fixes the order of
        // checks: name blank, name characters, URL blank, URL form, testers blank, email checkbox,
        // testers over 12, name taken.
        fill(upload, "", URL, "10", true);
        assertEquals("App Name cannot be blank", submit(upload, R.id.etAppName).toString());
        fill(upload, "Notes 1.0", URL, "10", true);
        // The dot in "Notes 1.0" is one of the characters a database key cannot hold.
        assertEquals("App Name cannot contain . # $ [ ] or /", submit(upload, R.id.etAppName).toString());
        fill(upload, "Notes", "", "10", true);
        assertEquals("App URL cannot be blank", submit(upload, R.id.etURL).toString());
        fill(upload, "Notes", "https://play.google.com/store/apps/details?id=x", "10", true);
        assertEquals("Not a Valid Test Web URL", submit(upload, R.id.etURL).toString());
        fill(upload, "Notes", URL, "", true);
        assertEquals("Number of Testers cannot be blank", submit(upload, R.id.etNumberOfTesters).toString());
        // An unchecked emailAdded stops with a dialog that mentions the community email, not with
        // a field error.
        fill(upload, "Notes", URL, "10", false);
        submit(upload, 0);
        assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message).contains("community email"));
        // 13 is over the limit of 12; the field is also cleared.
        fill(upload, "Notes", URL, "13", true);
        assertEquals("Number of Testers cannot be more than 12", submit(upload, R.id.etNumberOfTesters).toString());
        assertEquals("", ((EditText) upload.findViewById(R.id.etNumberOfTesters)).getText().toString());
        // 12 passes every field check and reaches the cross-user name check, which toasts and
        // clears the name.
        fill(upload, "Notes", URL, "12", true);
        submit(upload, 0);
        assertEquals("An App with the same name already exists", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) upload.findViewById(R.id.etAppName)).getText().toString());

        // No attempt wrote an app or charged a credit.
        assertFalse(read("Users/" + owner + "/OwnApps").exists());
        assertEquals(20L, read("Users/" + owner + "/earningBalance").getValue());
        assertNull(shadowOf(upload).getNextStartedActivity());
    }

    /**
     * The edit dialog's checkbox starts from gotProductionAccess. btnUpdate writes the new value
     * back, toasts and dismisses the dialog.
     */
    @Test
    public void editShowsAndSavesProductionAccess() {
        String owner = createUser("owen@example.com", "Owen", 0);
        write("Users/" + owner + "/OwnApps/Notes", app("Notes", owner));
        write("Users/" + owner + "/OwnApps/Notes/gotProductionAccess", true);
        HomeActivity home = openMyApps();
        RecyclerView list = home.findViewById(R.id.myAppRecyclerView);
        item(list, 0).findViewById(R.id.editAppDetails).performClick();
        idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        CheckBox access = dialog.findViewById(R.id.cbProductionAccess);
        assertTrue(access.isChecked());
        access.setChecked(false);
        dialog.findViewById(R.id.btnUpdate).performClick();
        idle();

        // false autoboxes to Boolean.FALSE, which equals the Boolean that the read returns.
        assertEquals(false, read("Users/" + owner + "/OwnApps/Notes/gotProductionAccess").getValue());
        assertEquals("App details updated", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void reportListsTestersAndTogglesTheirDays() {
        String[] ids = seedReport();
        MyAppReport report = openReport();
        RecyclerView testers = report.findViewById(R.id.rvParentItems);
        assertEquals(1, testers.getAdapter().getItemCount());
        View tester = item(testers, 0);
        assertEquals("Tester Name: Tina", text(tester, R.id.tDevName));
        assertTrue(text(tester, R.id.tOptedDate).startsWith("Opted Date: "));
        // 3 is the whole days between opted and now, traced from seedReport's minus 3 * DAY.
        assertEquals("Opted Days: 3 Days", text(tester, R.id.tDaysOpted));

        TextView seeActivity = tester.findViewById(R.id.seeActivity);
        RecyclerView days = tester.findViewById(R.id.rvChildItems);
        // seeActivity toggles the day list and swaps its own label.
        seeActivity.performClick();
        idle();
        layout(report);
        assertEquals(View.VISIBLE, days.getVisibility());
        assertEquals(2, days.getAdapter().getItemCount());
        assertEquals("Day 2", text(item(days, 1), R.id.tvDayLabel));
        assertEquals("Hide Activity", seeActivity.getText().toString());

        seeActivity.performClick();
        idle();
        assertEquals(View.GONE, days.getVisibility());
        assertEquals("See Activity", seeActivity.getText().toString());
        // A later data change must not reset the toggle, so the label stays "See Activity".
        write("Users/" + ids[0] + "/OwnApps/Notes/Testers/" + ids[1] + "/Day 2/verified", "Yes");
        assertEquals("See Activity", seeActivity.getText().toString());
    }

    @Test
    public void verifyingADayMarksBothCopiesCreditsAndNotifiesTheTester() {
        String[] ids = seedReport();
        MyAppReport report = openReport();
        View tester = item(report.findViewById(R.id.rvParentItems), 0);
        tester.findViewById(R.id.seeActivity).performClick();
        idle();
        layout(report);
        // btnMarkDone on row 0 verifies Day 1 only.
        item(tester.findViewById(R.id.rvChildItems), 0).findViewById(R.id.btnMarkDone).performClick();
        idle();

        assertEquals("Yes", read("Users/" + ids[0] + "/OwnApps/Notes/Testers/" + ids[1] + "/Day 1/verified").getValue());
        assertEquals("Yes", read("Users/" + ids[1] + "/Testing/Notes/Day 1/verified").getValue());
        assertEquals("", read("Users/" + ids[1] + "/Testing/Notes/Day 2/verified").getValue());
        // One verification raises Tina from 5 to 6.
        assertEquals(6L, read("Users/" + ids[1] + "/earningBalance").getValue());
        DataSnapshot notifications = read("Users/" + ids[1] + "/Notification");
        // Exactly one notification is written to the tester.
        assertEquals(1, notifications.getChildrenCount());
        DataSnapshot notification = notifications.getChildren().iterator().next();
        assertEquals("Test Report Verified", notification.child("subject").getValue());
        assertEquals("Notes", notification.child("appName").getValue());

        // The verified Day 1 row bound again for the unverified Day 2
        RecyclerView days = tester.findViewById(R.id.rvChildItems);
        layout(report);
        RecyclerView.ViewHolder row = days.findViewHolderForAdapterPosition(0);
        // Binding position 1 into row 0's holder checks that the adapter resets the verified mark
        // and shows the button again, rather than keeping the recycled row's state.
        days.getAdapter().onBindViewHolder(row, 1);
        assertEquals(View.GONE, row.itemView.findViewById(R.id.verififyed).getVisibility());
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.btnMarkDone).getVisibility());
    }

    @Test
    public void startChatOpensChatWithTheTester() {
        String[] ids = seedReport();
        MyAppReport report = openReport();
        // The chat intent must carry the tester's id and name from the report row.
        item(report.findViewById(R.id.rvParentItems), 0).findViewById(R.id.startChat).performClick();

        Intent chat = shadowOf(report).getNextStartedActivity();
        assertEquals(Chat.class.getName(), chat.getComponent().getClassName());
        assertEquals(ids[1], chat.getStringExtra("userId"));
        assertEquals("Tina", chat.getStringExtra("name"));
    }

    @Test
    public void myAppsOpensWithNobodySignedIn() {
        // With no createUser, nobody is signed in. The screen still opens, and add toasts and
        // starts nothing.
        assertNull(clickAdd(openMyApps()));
        assertEquals("User not authenticated.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * After leaving My Apps, a write to OwnApps must not make the old list visible again, so the
     * screen stops following the data once left.
     */
    @Test
    public void myAppsLetsGoOfTheDataWhenLeft() {
        String owner = createUser("owen@example.com", "Owen", 0);
        HomeActivity home = openMyApps();
        View list = home.findViewById(R.id.myAppRecyclerView);
        home.findViewById(R.id.nav_home).performClick();
        idle();
        write("Users/" + owner + "/OwnApps/Notes", app("Notes", owner));
        assertEquals(View.GONE, list.getVisibility());
    }
}
