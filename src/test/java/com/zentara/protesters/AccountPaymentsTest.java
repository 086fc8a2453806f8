/*
 * Robolectric tests of the account screen, the credit purchase, the coffee donation and the
 * premium upgrade. Each test seeds a signed-in user through AppTestSupport, drives HomeActivity or
 * BuyCreditActivity by clicking views, and reads results back from the database, the toasts and
 * the intents the activities start. Payments are checked by parsing the options JSON handed to the
 * Razorpay checkout intent and then calling onPaymentSuccess or onPaymentError directly. Some
 * tests first recreate the activity, to prove the outcome still arrives.
 */
package com.zentara.protesters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.zentara.protesters.fragments.BuyMeaCoffee;
import com.zentara.protesters.fragments.PremiumFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class AccountPaymentsTest extends AppTestSupport {

    /**
     * HomeActivity opened on its account tab, with the looper drained so the user's data has
     * reached the views.
     */
    private static HomeActivity account() {
        HomeActivity home = start(HomeActivity.class);
        home.findViewById(R.id.my_account).performClick();
        idle();
        return home;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Intent next(android.app.Activity activity) {
        // Pops the oldest started intent not yet checked, so each call moves on; null when none
        // was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    // Chooses the currency in the latest currency dialog, presses Proceed, returns the checkout's options
    private static JSONObject proceed(android.app.Activity activity, String currency) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        Spinner spinner = dialog.findViewById(R.id.spinnerCurrency);
        // Without a match, the spinner keeps its current selection.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (currency.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
        }
        // button1 is the dialog's positive button, here Proceed.
        dialog.findViewById(android.R.id.button1).performClick();
        idle();
        Intent checkout = next(activity);
        // No checkout was started, as happens when the payment key is missing.
        if (checkout == null) return null;
        assertEquals("com.razorpay.CheckoutActivity", checkout.getComponent().getClassName());
        // The checkout receives its settings as a JSON string extra.
        return new JSONObject(checkout.getStringExtra("OPTIONS"));
    }

    /**
     * Types into the latest dialog's email field and presses update; the dialog is returned so its
     * errors and visibility can be checked.
     */
    private static Dialog updateEmail(HomeActivity home, String email) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.emailEditText)).setText(email);
        dialog.findViewById(R.id.updateEmailButton).performClick();
        idle();
        return dialog;
    }

    private static ActivityController<BuyCreditActivity> buyCredits(HomeActivity home) {
        // The tap must start BuyCreditActivity, which is then built from that exact intent so its
        // extras match.
        home.findViewById(R.id.buyCredit).performClick();
        Intent intent = next(home);
        assertEquals(BuyCreditActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<BuyCreditActivity> controller = Robolectric.buildActivity(BuyCreditActivity.class, intent).setup();
        idle();
        BuyCreditActivity buy = controller.get();
        RecyclerView list = buy.findViewById(R.id.recyclerViewCredits);
        // An explicit measure and layout make the list bind its rows; otherwise
        // findViewHolderForAdapterPosition has nothing to return.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2400);
        return controller;
    }

    private static View creditItem(BuyCreditActivity buy, int position) {
        RecyclerView list = buy.findViewById(R.id.recyclerViewCredits);
        // Only positions that have been laid out have a holder.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void accountShowsTheUserAndItsLinks() throws Exception {
        // A balance of 9 becomes the earning balance; the two Testing entries and one OwnApps
        // entry become the tested and uploaded counts.
        String uid = createUser("ravi@example.com", "Ravi", 9);
        write("Users/" + uid + "/Testing/AppOne", Map.of("appName", "AppOne"));
        write("Users/" + uid + "/Testing/AppTwo", Map.of("appName", "AppTwo"));
        write("Users/" + uid + "/OwnApps/MyApp", Map.of("appName", "MyApp"));
        HomeActivity home = account();

        assertEquals("Ravi", text(home, R.id.name));
        assertEquals("ravi@example.com", text(home, R.id.email));
        assertEquals("Earning Balance: $9", text(home, R.id.earning_balance));
        assertEquals("2", text(home, R.id.totlapptested));
        assertEquals("1", text(home, R.id.totalappuploaded));
        assertEquals("1.0", text(home, R.id.app_version));
        assertEquals("file:///android_asset/index.html", shadowOf((WebView) home.findViewById(R.id.webview)).getLastLoadedUrl());
        // Opening the asset fails the test if index.html is not packaged.
        home.getAssets().open("index.html").close();
        assertEquals(View.VISIBLE, home.findViewById(R.id.unlock_premium).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.premium_frame).getVisibility());
        // The premium flag is written after the screen is up, so the swap shows the screen listens
        // for changes rather than reading once.
        write("Users/" + uid + "/premium", true);
        assertEquals(View.VISIBLE, home.findViewById(R.id.premium_frame).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.unlock_premium).getVisibility());

        home.findViewById(R.id.copyEmail).performClick();
        ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("sample-tester-group@googlegroups.com", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        home.findViewById(R.id.joinGroup).performClick();
        Intent group = next(home);
        assertEquals(Intent.ACTION_VIEW, group.getAction());
        assertEquals("https://groups.google.com/g/sample-tester-group", group.getDataString());
        home.findViewById(R.id.joinReddit).performClick();
        assertEquals("https://discord.gg/exampleinvite", next(home).getDataString());
        // Withdrawal is switched off and only shows a toast.
        home.findViewById(R.id.withdrawal).performClick();
        assertEquals("Currently Disabled!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateEmailChangesAuthAndTheUserRecord() {
        String uid = createUser("ravi@example.com", "Ravi", 0);
        HomeActivity home = account();
        home.findViewById(R.id.updateEmail).performClick();
        idle();
        Dialog dialog = updateEmail(home, "ravi.new@example.com");

        // A successful update closes the dialog and changes the auth account, the stored record
        // and the email on screen together.
        assertFalse(dialog.isShowing());
        assertEquals("ravi.new@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertEquals("ravi.new@example.com", read("Users/" + uid + "/userEmail").getValue());
        assertTrue(ShadowToast.showedToast("Verification email sent to ravi.new@example.com"));
        assertEquals("ravi.new@example.com", text(home, R.id.email));
    }

    @Test
    public void updateEmailRejectsBlankMalformedAndTakenAddresses() {
        createUser("taken@example.com", "Taken", 0);
        String uid = createUser("ravi@example.com", "Ravi", 0);
        HomeActivity home = account();
        home.findViewById(R.id.updateEmail).performClick();
        idle();

        // Two spaces count as blank, so the input is trimmed before the check.
        Dialog dialog = updateEmail(home, "  ");
        assertEquals("New Email can not be blank", ((EditText) dialog.findViewById(R.id.emailEditText)).getError().toString());
        // With no at sign the field shows a format error and the dialog stays open.
        updateEmail(home, "ravi.example.com");
        assertEquals("Invalid email format", ((EditText) dialog.findViewById(R.id.emailEditText)).getError().toString());
        assertTrue(dialog.isShowing());
        // An address another account holds passes the local checks, then fails in auth, whose
        // message is shown in a toast.
        updateEmail(home, "taken@example.com");
        assertEquals("Email update failed: The email address is already in use by another account.", ShadowToast.getTextOfLatestToast());

        // None of the rejected attempts changes the auth email or the record.
        assertEquals("ravi@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertEquals("ravi@example.com", read("Users/" + uid + "/userEmail").getValue());
    }

    @Test
    public void dashboardShowsTheUsersEmail() throws Exception {
        createUser("ravi@example.com", "Ravi", 0);
        HomeActivity home = account();
        home.findViewById(R.id.dashboard).performClick();
        Intent intent = next(home);
        assertEquals(UserDashboard.class.getName(), intent.getComponent().getClassName());
        UserDashboard dashboard = Robolectric.buildActivity(UserDashboard.class, intent).setup().get();

        WebView webView = dashboard.findViewById(R.id.webView);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // The email travels in the URL fragment, percent-encoded with the at sign as %40, and the
        // page decodes it from location.hash.
        assertEquals("file:///android_asset/dashboard.html#ravi%40example.com", shadowOf(webView).getLastLoadedUrl());
        try (InputStream page = dashboard.getAssets().open("dashboard.html")) {
            String html = new String(page.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html.contains("decodeURIComponent(location.hash.slice(1))"));
        }
    }

    @Test
    public void buyCreditsAddsTheOptionsCreditsAfterPaymentEvenIfRecreatedBehindCheckout() throws Exception {
        String uid = createUser("ravi@example.com", "Ravi", 3);
        ActivityController<BuyCreditActivity> controller = buyCredits(account());
        BuyCreditActivity buy = controller.get();

        RecyclerView list = buy.findViewById(R.id.recyclerViewCredits);
        // Four credit options are offered; position 1 grants 14 credits for 99 rupees.
        assertEquals(4, list.getAdapter().getItemCount());
        View option = creditItem(buy, 1);
        assertEquals("14 Credits", ((TextView) option.findViewById(R.id.textViewPoints)).getText().toString());
        assertEquals("99 (₹ INR)", ((TextView) option.findViewById(R.id.textViewAmount)).getText().toString());
        option.findViewById(R.id.buttonRedeem).performClick();
        idle();
        JSONObject options = proceed(buy, "USD");
        assertEquals("rzp_test_placeholder", options.getString("key"));
        assertEquals("USD", options.getString("currency"));
        // The quotient, 117.86, is rounded to the nearest whole unit, 118.
        assertEquals(118, options.getInt("amount")); // ₹99 ÷ 84 × 100

        // Android may recreate the screen behind the checkout; the result then reaches the new one
        buy = controller.recreate().get();
        idle();
        // The success reaches the recreated activity, which must still know the chosen option: a
        // balance of 3 plus 14 gives 17.
        buy.onPaymentSuccess("pay_test_1");
        idle();
        assertEquals(17L, read("Users/" + uid + "/earningBalance").getValue());
        assertEquals("14 credits added to your account", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void buyCreditsReportsErrorsAndAMissingPaymentPartner() throws Exception {
        String uid = createUser("ravi@example.com", "Ravi", 3);
        HomeActivity home = account();
        BuyCreditActivity buy = buyCredits(home).get();
        creditItem(buy, 0).findViewById(R.id.buttonRedeem).performClick();
        idle();
        proceed(buy, "INR");
        // A failed payment only shows a toast; the balance stays at 3.
        buy.onPaymentError(0, "Payment cancelled by user");
        idle();
        assertEquals("Payment failed: Payment cancelled by user", ShadowToast.getTextOfLatestToast());
        assertEquals(3L, read("Users/" + uid + "/earningBalance").getValue());

        // AppConfig/RAZORPAY_KEY_ID holds the checkout key seen above; without it, Proceed starts
        // no checkout.
        FirebaseDatabase.getInstance().getReference("AppConfig/RAZORPAY_KEY_ID").removeValue();
        idle();
        BuyCreditActivity noKey = buyCredits(home).get();
        creditItem(noKey, 0).findViewById(R.id.buttonRedeem).performClick();
        idle();
        // proceed returns null because no intent was started.
        assertNull(proceed(noKey, "INR"));
        assertEquals("Payment Partner not available", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void buyMeaCoffeeOpensCheckoutAndThanks() throws Exception {
        String uid = createUser("ravi@example.com", "Ravi", 0);
        HomeActivity home = start(HomeActivity.class);
        // The donation menu item swaps the coffee fragment into the container.
        home.onOptionsItemSelected(new RoboMenuItem(R.id.donation));
        idle();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof BuyMeaCoffee);

        home.findViewById(R.id.btn_buy_coffee).performClick();
        idle();
        JSONObject options = proceed(home, "USD");
        assertEquals("rzp_test_placeholder", options.getString("key"));
        assertEquals("USD", options.getString("currency"));
        // 100 rupees at 84 per dollar is 119.05 cents, so the amount is 119.
        assertEquals(119, options.getInt("amount"));

        // HomeActivity handles both coffee and premium payments, and this success must only thank
        // the user, not grant premium.
        home.onPaymentSuccess("pay_test_2");
        idle();
        assertEquals("Thank you for the coffee!", ShadowToast.getTextOfLatestToast());
        assertFalse(read("Users/" + uid + "/premium").exists());
    }

    @Test
    public void coffeeAmountIsConvertedFromRupees() throws Exception {
        createUser("ravi@example.com", "Ravi", 0);
        HomeActivity home = start(HomeActivity.class);
        home.onOptionsItemSelected(new RoboMenuItem(R.id.donation));
        idle();
        // ₹100: INR in paise, the others ÷ rupees per unit × 100, rounded
        Map<String, Integer> expected = Map.of("INR", 10000, "USD", 119, "EUR", 111, "GBP", 94, "AUD", 182,
                "CAD", 164, "SGD", 159, "AED", 437);
        // Each round reopens the dialog with a fresh click; AUD, 100 ÷ 55 × 100 = 181.8, expects
        // 182, so amounts are rounded, not truncated.
        for (Map.Entry<String, Integer> c : expected.entrySet()) {
            home.findViewById(R.id.btn_buy_coffee).performClick();
            idle();
            // The currency code labels any failure.
            assertEquals(c.getKey(), (int) c.getValue(), proceed(home, c.getKey()).getInt("amount"));
        }
    }

    @Test
    public void premiumPaymentMakesTheUserPremiumEvenIfHomeIsRecreatedBehindCheckout() throws Exception {
        String uid = createUser("ravi@example.com", "Ravi", 0);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        home.findViewById(R.id.my_account).performClick();
        idle();
        home.findViewById(R.id.unlock_premium).performClick();
        idle();
        // Unlock Premium switches the toolbar title and the container to the premium page.
        assertEquals("Become Premium Member", home.toolbarTitle.getText().toString());
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof PremiumFragment);

        home.findViewById(R.id.btn_become_premium).performClick();
        idle();
        Intent checkout = next(home);
        assertEquals("com.razorpay.CheckoutActivity", checkout.getComponent().getClassName());
        JSONObject options = new JSONObject(checkout.getStringExtra("OPTIONS"));
        assertEquals("INR", options.getString("currency"));
        // 99900 paise, that is 999 rupees, charged in INR.
        assertEquals(99900, options.getInt("amount"));

        home = controller.recreate().get();
        idle();
        // The recreated HomeActivity still completes the upgrade.
        home.onPaymentSuccess("pay_test_3");
        idle();
        assertEquals(true, read("Users/" + uid + "/premium").getValue());
        assertEquals("Welcome, Premium Member!", ShadowToast.getTextOfLatestToast());

        // With no credits, the add-app gate now lets the premium user straight through
        home.findViewById(R.id.nav_my_apps).performClick();
        idle();
        home.findViewById(R.id.fabAddApp).performClick();
        idle();
        assertEquals(UploadAppActivity.class.getName(), next(home).getComponent().getClassName());
    }

    @Test
    public void accountLetsGoOfTheDataWhenLeft() {
        String uid = createUser("ravi@example.com", "Ravi", 9);
        HomeActivity home = account();
        TextView name = home.findViewById(R.id.name), tested = home.findViewById(R.id.totlapptested), uploaded = home.findViewById(R.id.totalappuploaded);
        // Leaving for the home tab must detach the account screen's listeners.
        home.findViewById(R.id.nav_home).performClick();
        idle();
        write("Users/" + uid + "/developerName", "Ravi K");
        write("Users/" + uid + "/Testing/AppOne", Map.of("appName", "AppOne"));
        write("Users/" + uid + "/OwnApps/MyApp", Map.of("appName", "MyApp"));
        // The name keeps its old value and both counts stay empty although all three were changed
        // in the database, so no listener updated them.
        assertEquals("Ravi", name.getText().toString());
        assertEquals("", tested.getText().toString());
        assertEquals("", uploaded.getText().toString());
    }
}
