/*
 * Exercises the recharge hub and its payment pages, balance transfers, payment histories, rate
 * lookups, the online store page and in-app purchases under Robolectric. Setup starts a SipSwitch
 * and a BillingServer with port 0 and two USD accounts at 10.00 and 1.00. It writes the switch
 * port and billing URL into the settings loadSettings returns, then signs in with the right
 * password. Tests drive the UI by clicks and typed text and wait for asynchronous answers with
 * waitFor. They judge a recharge or transfer by the balance the switch holds afterwards, not only
 * by the dialog text. Teardown closes both servers and the DataHelper database.
 */
package com.elvalio.itelmobiledialer.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Waiting.waitFor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elvalio.itelmobiledialer.dialer.HomeActivity;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.RateCountrySelectionActivity;
import com.elvalio.itelmobiledialer.dialer.RateDetailsActivity;
import com.elvalio.itelmobiledialer.dialer.RechargeReportActivity;
import com.elvalio.itelmobiledialer.dialer.RechargeReportActivityNew;
import com.elvalio.itelmobiledialer.dialer.RechargeShareCreditActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.ivitta_apps_limited.hya.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import java.util.Calendar;

import app.contacts.DataHelper;
import app.contacts.DraftMessage;
import app.payment.PayPalFragment;
import app.payment.RechargeCardFragment;
import app.recharge.PaypalAmountFragment;
import billingserver.BillingServer;
import billingstore.BillingStore;
import sipswitch.SipSwitch;

/** The recharge hub, transfers, history and rates against the billing and switch stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SipSwitch sipSwitch;
    private BillingServer billing;

    @Before
    public void startServers() throws Exception {
        sipSwitch = new SipSwitch(0);
        sipSwitch.addAccount("alice", "secret", "10.00", "USD");
        sipSwitch.addAccount("bob", "bob-secret", "1.00", "USD");
        billing = new BillingServer(0, sipSwitch);
        // Only the port and URL are overwritten in the object loadSettings returns; every other
        // setting keeps its loaded value.
        StunInfo settings = SIPProvider.loadSettings(app);
        settings.switchPort = sipSwitch.port();
        settings.billingUrl = billing.url();
        // The right password is the default. aWrongPasswordIsRefused and
        // aHistoryRequestWithAWrongPasswordListsNothing call signIn("wrong") to reach the refusal
        // paths.
        signIn("secret");
    }

    @After
    public void stopServers() {
        billing.close();
        sipSwitch.close();
        DataHelper.getInstance(app).close();
    }

    private void signIn(String password) {
        // commit writes synchronously, so the next screen opened reads the new password.
        app.getSharedPreferences("MobileDialer", 0).edit().putString("username", "alice").putString("password", password).commit();
    }

    /**
     * Returns null instead of throwing when no alert has been shown yet, so waitFor can poll it
     * until the expected text appears.
     */
    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    private RechargeSelectionFragmentActivity openHub() {
        return openHubController().get();
    }

    /**
     * Opens the hub from the home grid's payment tile and checks that the tile targets the hub
     * before building it from that same intent. Tests that must destroy the hub themselves keep
     * this controller.
     */
    private ActivityController<RechargeSelectionFragmentActivity> openHubController() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.rl_grid_payment).performClick();
        Intent hub = shadowOf(home).getNextStartedActivity();
        assertEquals(RechargeSelectionFragmentActivity.class.getName(), hub.getComponent().getClassName());
        return Robolectric.buildActivity(RechargeSelectionFragmentActivity.class, hub).setup();
    }

    /** Fills the card page with the test card, 4111 with PIN 1234, and submits it. */
    private static void submitCard(View card) {
        ((EditText) card.findViewById(R.id.edCardNumber)).setText("4111");
        ((EditText) card.findViewById(R.id.edCPinNumber)).setText("1234");
        card.findViewById(R.id.submit_button).performClick();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Presses the amount dial at its right edge and lifts; the amount the page then shows. */
    private static String pressTheDialsRight(View page) {
        // x is one pixel in from the right edge so the press stays inside the view, and y is half
        // the height. Both events carry time 0 and go through dispatchTouchEvent, so the dial's
        // own handlers see a full press and release.
        View dial = page.findViewById(R.id.sb_chart);
        float x = dial.getWidth() - 1, y = dial.getHeight() / 2f;
        dial.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        dial.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        // The label is read after the release, so the value returned is the amount the dial
        // settled on.
        return text(page, R.id.tvPackageAmount);
    }

    private static Fragment shown(RechargeSelectionFragmentActivity hub) {
        // Idles the main looper first, so a pending fragment transaction is committed before the
        // container is read.
        shadowOf(Looper.getMainLooper()).idle();
        return hub.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void theHubOpensEachScreenByItsKey() {
        RechargeSelectionFragmentActivity hub = openHub();
        hub.findViewById(R.id.rlPaypal).performClick();
        assertTrue(shown(hub) instanceof PaypalAmountFragment);
        // Popping the back stack returns to the hub's first fragment; the recharge card tile is
        // then clicked inside that fragment's own view, not the activity's.
        hub.getSupportFragmentManager().popBackStack();
        shown(hub).getView().findViewById(R.id.rl_recharge_card).performClick();
        assertTrue(shown(hub) instanceof RechargeCardFragment);
    }

    @Test
    public void thePaypalDialKeepsItsAmountsBackFromTheLoginWhoseWaitEndsQuietlyOnceTheScreenIsLeft() throws Exception {
        ActivityController<RechargeSelectionFragmentActivity> controller = openHubController();
        RechargeSelectionFragmentActivity hub = controller.get();
        hub.findViewById(R.id.rlPaypal).performClick();
        // The amount chosen on the dial must survive a trip to the PayPal page and back, which the
        // second press compares.
        String amount = pressTheDialsRight(shown(hub).getView());
        shown(hub).getView().findViewById(R.id.submit_button).performClick();
        assertTrue(shown(hub) instanceof PayPalFragment);
        hub.getSupportFragmentManager().popBackStack();
        assertEquals(amount, pressTheDialsRight(shown(hub).getView()));

        shown(hub).getView().findViewById(R.id.submit_button).performClick();
        View login = shown(hub).getView();
        EditText password = login.findViewById(R.id.et_password);
        ((EditText) login.findViewById(R.id.et_email)).setText("alice@example.com");
        password.setText("secret");
        shadowOf(hub).setCurrentFocus(password);
        login.findViewById(R.id.btn_login).performClick();
        Dialog wait = ShadowDialog.getLatestDialog();
        // The wait dialog is up while login runs; destroying the hub must dismiss it.
        assertTrue(wait.isShowing());
        controller.pause().stop().destroy();
        assertFalse(wait.isShowing());
        // The login waits two seconds, then finds its screen gone.
        Thread.sleep(2500);
        // Running the looper after the sleep delivers the late callback; the test fails if that
        // callback throws on the destroyed screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theHistoriesListTheNewestFirstWithOneHeaderADayAndAskForNoncesWithoutThePassword() throws Exception {
        // Times start from today at 10:00: ten, eleven is 3,600,000 ms later, and monthAgo is 40 ×
        // 86,400,000 ms, forty days, earlier.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 10);
        long ten = today.getTimeInMillis(), eleven = ten + 3600000L, monthAgo = ten - 40L * 86400000L;
        // Three recharges of 3, 4 and 5 and two package purchases. The newest recharge is the 5 at
        // eleven and the newest purchase is Talk 200 at ten.
        billing.addRecharge("alice", "3", monthAgo);
        billing.addRecharge("alice", "4", ten);
        billing.addRecharge("alice", "5", eleven);
        billing.addPackagePurchase("alice", "Talk 100", "100", monthAgo);
        billing.addPackagePurchase("alice", "Talk 200", "200", ten);

        RechargeReportActivity old = Robolectric.buildActivity(RechargeReportActivity.class).setup().get();
        ListView recharges = old.findViewById(android.R.id.list);
        ListView packages = old.findViewById(R.id.listPkg);
        // Both lists fill asynchronously, so the counts and the first rows are checked in one
        // condition; row 0 must be the newest entry of each.
        waitFor(() -> recharges.getAdapter().getCount() == 3 && packages.getAdapter().getCount() == 2
                && "Amount: 5 USD".equals(text(recharges.getAdapter().getView(0, null, recharges), R.id.amountView))
                && "Talk 200".equals(text(packages.getAdapter().getView(0, null, packages), R.id.description)));

        RechargeReportActivityNew payments = Robolectric.buildActivity(RechargeReportActivityNew.class).setup().get();
        ListView list = payments.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 3
                && "Amount: 5 USD".equals(text(list.getAdapter().getView(0, null, list), R.id.amountView)));
        // Row 1 (ten) falls on the same day as row 0 (eleven) and has no header. Row 2 (monthAgo)
        // starts a new day and shows one.
        assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.header_layout).getVisibility());
        assertEquals(View.VISIBLE, list.getAdapter().getView(2, null, list).findViewById(R.id.header_layout).getVisibility());

        // Every query the billing server received during this test is checked, so no history
        // request may carry password=secret.
        for (String query : billing.queries()) {
            assertFalse(query, query.contains("password=secret"));
        }
    }

    @Test
    public void aCardRechargeIsRefusedUntilPaidThenCreditsTheAccountAndShowsInTheHistory() throws Exception {
        // Card 4111 with PIN 1234, worth 5, is known to the server but not yet paid.
        billing.addCard("4111", "1234", "5");
        RechargeSelectionFragmentActivity hub = openHub();
        hub.findViewById(R.id.rl_recharge_card).performClick();
        View card = shown(hub).getView();
        // Submitting with an empty card number fails the field check. The message sits in a custom
        // toast view, so it is read from textViewToastText rather than as plain toast text.
        card.findViewById(R.id.submit_button).performClick();
        assertEquals("Please complete the Card Number field",
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textViewToastText)).getText().toString());

        // First full submit: the card is unpaid, so the refusal appears and the balance stays at
        // 10.00.
        submitCard(card);
        waitFor(() -> "Recharge Failed, Payment Failure.".equals(dialogMessage()));
        assertEquals("10.00", sipSwitch.account("alice")[1]);

        // After setPaid the same card succeeds, and 10.00 plus 5 gives 15.00.
        billing.setPaid("4111");
        submitCard(card);
        waitFor(() -> "Recharge Successful.".equals(dialogMessage()));
        assertEquals("15.00", sipSwitch.account("alice")[1]);

        // A fresh history screen lists that one recharge with the CARD gateway.
        RechargeReportActivityNew history = Robolectric.buildActivity(RechargeReportActivityNew.class).setup().get();
        ListView list = history.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Amount: 5 USD", ((TextView) row.findViewById(R.id.amountView)).getText().toString());
        assertEquals("CARD", ((TextView) row.findViewById(R.id.gateway)).getText().toString());
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        // The card is paid, so the only remaining cause for refusal is the wrong password. The
        // voucher page submits the same number 4111, and the balance must stay 10.00.
        billing.addCard("4111", "1234", "5");
        billing.setPaid("4111");
        signIn("wrong");
        RechargeSelectionFragmentActivity hub = openHub();
        hub.findViewById(R.id.rl_app_voucher).performClick();
        View voucher = shown(hub).getView();
        ((EditText) voucher.findViewById(R.id.edCreditVoucherNumber)).setText("4111");
        voucher.findViewById(R.id.submit_button).performClick();
        waitFor(() -> "Your password is incorrect.".equals(dialogMessage()));
        assertEquals("10.00", sipSwitch.account("alice")[1]);
    }

    @Test
    public void aRechargeAnsweredOnceItsScreenIsLeftShowsNoDialog() throws Exception {
        billing.addCard("4111", "1234", "5");
        RechargeSelectionFragmentActivity hub = openHub();
        hub.findViewById(R.id.rl_recharge_card).performClick();
        View card = shown(hub).getView();
        submitCard(card);
        // Captured right after submitting, so this is the progress dialog of this recharge.
        Dialog progress = ShadowDialog.getLatestDialog();
        // The hub finishes while the request runs. The progress must close, and assertSame checks
        // by identity that no newer dialog appeared afterwards.
        hub.finish();
        waitFor(() -> !progress.isShowing());
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aTransferMovesTheBalanceToTheOtherAccount() throws Exception {
        RechargeShareCreditActivity transfer = Robolectric.buildActivity(RechargeShareCreditActivity.class).setup().get();
        ((EditText) transfer.findViewById(R.id.pin)).setText("bob");
        ((EditText) transfer.findViewById(R.id.amount)).setText("2.50");
        ((EditText) transfer.findViewById(R.id.pass)).setText("secret");
        // 2.50 moves from the 10.00 account to the 1.00 account, giving 7.50 and 3.50.
        transfer.findViewById(R.id.confirm).performClick();
        waitFor(() -> "Balance Transfer Successful.".equals(dialogMessage()));
        assertEquals("7.50", sipSwitch.account("alice")[1]);
        assertEquals("3.50", sipSwitch.account("bob")[1]);
    }

    @Test
    public void theOldHistoryListsRechargesAndPackagesOrSaysThereIsNone() throws Exception {
        // With nothing on the server, the old report must show its no-data view.
        RechargeReportActivity empty = Robolectric.buildActivity(RechargeReportActivity.class).setup().get();
        waitFor(() -> empty.findViewById(R.id.noDataAvailable).getVisibility() == View.VISIBLE);

        // A single purchase dated now is enough for the package list to show one row.
        billing.addPackagePurchase("alice", "Talk 100", "100", System.currentTimeMillis());
        RechargeReportActivity history = Robolectric.buildActivity(RechargeReportActivity.class).setup().get();
        ListView packages = history.findViewById(R.id.listPkg);
        waitFor(() -> packages.getAdapter().getCount() == 1);
        View row = packages.getAdapter().getView(0, null, packages);
        assertEquals("Talk 100", ((TextView) row.findViewById(R.id.description)).getText().toString());
    }

    @Test
    public void aHistoryRequestWithAWrongPasswordListsNothing() throws Exception {
        signIn("wrong");
        RechargeReportActivityNew history = Robolectric.buildActivity(RechargeReportActivityNew.class).setup().get();
        // With the wrong password, the no-data view shows and the list's adapter holds zero rows.
        waitFor(() -> history.findViewById(R.id.noDataAvailable).getVisibility() == View.VISIBLE);
        assertEquals(0, ((ListView) history.findViewById(android.R.id.list)).getAdapter().getCount());
    }

    @Test
    public void aCountrysRatesShow() throws Exception {
        // Two prefixes carry rates and a third is added with a null rate. Only the two with a rate
        // are listed, and row 1 shows 0.05.
        billing.addRate("United Kingdom", "44", "United Kingdom", "0.02");
        billing.addRate("United Kingdom", "447", "United Kingdom Mobile", "0.05");
        billing.addRate("United Kingdom", "44x", "a record without its rate", null);
        RateDetailsActivity rates = Robolectric.buildActivity(RateDetailsActivity.class,
                new Intent(app, RateDetailsActivity.class).putExtra("countryName", "United Kingdom")).setup().get();
        ListView list = rates.findViewById(R.id.rates_list);
        // The adapter is only checked once it exists, so the count is read after the fetch has
        // been answered.
        waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("0.05", ((TextView) row.findViewById(R.id.call_rate)).getText().toString());

        // A name with an ampersand stays one country; a screen left while fetching drops its wait.
        billing.addRate("Bosnia & Herzegovina", "387", "Bosnia & Herzegovina", "0.10");
        Intent bosnia = new Intent(app, RateDetailsActivity.class).putExtra("countryName", "Bosnia & Herzegovina");
        ListView bosnianRates = Robolectric.buildActivity(RateDetailsActivity.class, bosnia).setup().get().findViewById(R.id.rates_list);
        waitFor(() -> bosnianRates.getAdapter() != null);
        assertEquals(1, bosnianRates.getAdapter().getCount());
        // A second screen for the same country is destroyed at once while its wait dialog still
        // shows, and the dialog must be gone afterwards.
        ActivityController<RateDetailsActivity> left = Robolectric.buildActivity(RateDetailsActivity.class, bosnia).setup();
        Dialog wait = ShadowDialog.getLatestDialog();
        left.pause().stop().destroy();
        assertFalse(wait.isShowing());
    }

    @Test
    public void theRateAskedThroughTheSwitchShows() throws Exception {
        // This rate for prefix 44 lives on the switch, not the billing server. It is asked for
        // through DialerService, which must register first.
        sipSwitch.addRate("44", "0.04");
        ServiceController<DialerService> service = Robolectric.buildService(DialerService.class).create();
        waitFor(() -> SIPProvider.registered);
        RateCountrySelectionActivity selection = Robolectric.buildActivity(RateCountrySelectionActivity.class).setup().get();
        ListView countries = selection.findViewById(R.id.country_list);
        // One header a letter, and a tap on the list as it opens gets its answer shown too.
        assertEquals(View.VISIBLE, countries.getAdapter().getView(0, null, countries).findViewById(R.id.head).getVisibility());
        assertEquals(View.GONE, countries.getAdapter().getView(1, null, countries).findViewById(R.id.head).getVisibility());
        // The country in row 0 has no rate on the switch, so the output reads Rate Not Available.
        countries.performItemClick(null, 0, 0);
        TextView output = selection.findViewById(R.id.output);
        waitFor(() -> "Rate Not Available".equals(output.getText().toString()));

        ((EditText) selection.findViewById(R.id.country_search_edittext)).setText("United K");
        assertEquals(1, countries.getAdapter().getCount());
        // Filtering on "United K" leaves one row. Its rate 0.04 is shown with the minutes the
        // 10.00 balance buys: 10.00 / 0.04 = 250.
        countries.performItemClick(null, 0, 0);
        waitFor(() -> "0.04 USD/min, 250 min".equals(output.getText().toString()));

        ((EditText) selection.findViewById(R.id.country_search_edittext)).setText("Fra");
        // The first match for "Fra" has no rate on the switch, so the output returns to Rate Not
        // Available.
        countries.performItemClick(null, 0, 0);
        waitFor(() -> "Rate Not Available".equals(output.getText().toString()));
        service.destroy();
    }

    @Test
    public void theOnlineStoreOpensFromTheSettingsAndItsCertificateDialogDecides() {
        // The web view must have loaded the recharge store URL taken from the settings.
        RechargeOnlineActivity store = Robolectric.buildActivity(RechargeOnlineActivity.class).setup().get();
        WebView page = store.findViewById(R.id.webView1);
        assertEquals(SIPProvider.getStunInfo().rechargeStoreUrl, shadowOf(page).getLastLoadedUrl());

        // A one-element array lets the anonymous handler record that proceed was called.
        boolean[] proceeded = {false};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                proceeded[0] = true;
            }
        };
        // An untrusted-certificate error is raised by hand; the positive button of the dialog the
        // client shows must lead to proceed.
        shadowOf(page).getWebViewClient().onReceivedSslError(page, handler,
                new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, SIPProvider.getStunInfo().rechargeStoreUrl));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(proceeded[0]);
    }

    @Test
    public void anInAppPurchaseIsCreditedOnceTheStoreTookItAndAStoredOneGoesAtTheNextRegistration() throws Exception {
        RechargeSelectionFragmentActivity hub = openHub();
        hub.findViewById(R.id.rl_app_purchase).performClick();
        // The first child of the in-app purchase page is the 5 credit tile.
        View five = ((ViewGroup) shown(hub).getView()).getChildAt(0);
        // While the billing store has not marked credit_5 as paid, the click only shows the
        // not-paid toast and stores no local purchase.
        five.performClick();
        assertEquals(app.getString(R.string.purchase_not_paid), ShadowToast.getTextOfLatestToast());
        assertFalse(DataHelper.getInstance(app).hasInAppPurchases());

        // Once the purchase is paid, the click credits 5, so 10.00 becomes 15.00, and nothing is
        // left in the local purchase table.
        BillingStore.setPaid("credit_5");
        five.performClick();
        waitFor(() -> app.getString(R.string.recharge_has_been_sucessful).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("15.00", sipSwitch.account("alice")[1]);
        assertFalse(DataHelper.getInstance(app).hasInAppPurchases());

        // A purchase that the billing server did not get, being down, goes once the user registers.
        DraftMessage stored = new DraftMessage();
        // The stored row carries the amount, the product id and a token from
        // BillingStore.purchase, the fields the later resend uses.
        stored.amount = "5";
        stored.token = BillingStore.purchase("credit_5");
        stored.productId = "credit_5";
        DataHelper.getInstance(app).insertInAppPurchase(stored);
        // Creating DialerService leads to registration. The stored purchase is then sent and
        // credited, 15.00 plus 5 giving the 20.00 balance text, and the table is emptied.
        ServiceController<DialerService> service = Robolectric.buildService(DialerService.class).create();
        waitFor(() -> "Balance: 20.00 USD".equals(ITelMobileDialerGUI.balanceText));
        assertFalse(DataHelper.getInstance(app).hasInAppPurchases());
        service.destroy();
    }

    @Test
    public void theHubsBalanceTransferTileOpensItsScreenWhichMovesTheAmount() throws Exception {
        RechargeSelectionFragmentActivity hub = openHub();
        // This tile starts BalanceTransferActivity as a new activity instead of swapping a
        // fragment into the hub.
        hub.findViewById(R.id.rl_app_balance_transfer).performClick();
        Intent opened = shadowOf(hub).getNextStartedActivity();
        assertEquals(BalanceTransferActivity.class.getName(), opened.getComponent().getClassName());
        BalanceTransferActivity transfer = Robolectric.buildActivity(BalanceTransferActivity.class, opened).setup().get();
        ((EditText) transfer.findViewById(R.id.mobile_number)).setText("bob");
        ((EditText) transfer.findViewById(R.id.topup_amount)).setText("4");
        ((EditText) transfer.findViewById(R.id.pass)).setText("secret");
        // 4 moves from the 10.00 account to the 1.00 account, giving 6.00 and 5.00.
        transfer.findViewById(R.id.confirm).performClick();
        waitFor(() -> "Balance Transfer Successful.".equals(dialogMessage()));
        assertEquals("6.00", sipSwitch.account("alice")[1]);
        assertEquals("5.00", sipSwitch.account("bob")[1]);
    }
}
