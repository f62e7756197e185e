/*
 * Drives the package screens under Robolectric against a SipSwitch and a BillingServer built with
 * port 0 for each test. Setup seeds one account at 10.00 USD and one offer. It points
 * ServerUrls.url and SIPProvider's static balance and currency at that server, signs in through
 * the MobileDialer preferences and empties PackageFragment's static package lists. Each test
 * reaches a screen the way a user would, acts through clicks or touch events, and checks both what
 * the UI shows and what the server and switch recorded. Teardown destroys any activity still held
 * in a controller field before closing both servers and the DataHelper instance.
 */
package com.elvalio.itelmobiledialer.promotions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Waiting.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.itelmobiledialer.dialer.HomeActivity;
import com.elvalio.itelmobiledialer.dialogues.BundlePackageDetailsDialogue;
import com.elvalio.itelmobiledialer.packages.DealChartFragment;
import com.elvalio.itelmobiledialer.packages.HoloCircleSeekBar;
import com.elvalio.itelmobiledialer.packages.PackageHomeActivity;
import com.elvalio.itelmobiledialer.recharge.RechargeSelectionFragmentActivity;
import com.elvalio.itelmobiledialer.recharge.SubscribedContactsPickerActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.ivitta_apps_limited.hya.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.contacts.DataHelper;
import billingserver.BillingServer;
import callbacks.ServerUrls;
import fragments.AmountConfirmFragment;
import sipswitch.SipSwitch;
import testsupport.FakeContacts;

/** The package store, details, talk-time chart and subscriber picker against the package stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PackagesTest {
    /**
     * The Robolectric application whose preferences and DataHelper database the screens under test
     * read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private SipSwitch sipSwitch;
    private BillingServer server;
    /**
     * Kept in a field so stopServer can destroy the store activity. A test that destroys it itself
     * must set it to null so it is not destroyed twice.
     */
    private ActivityController<FragPack> store;
    /**
     * Same role for the subscriber picker; only thePickerReturnsTheTappedSubscriber sets it, so it
     * stays null elsewhere.
     */
    private ActivityController<SubscribedContactsPickerActivity> pickerScreen;

    @Before
    public void startServer() throws Exception {
        sipSwitch = new SipSwitch(0);
        // The 10.00 starting balance is what the purchase test subtracts from: after buying the
        // offer priced 3 it expects 7.00.
        sipSwitch.addAccount("alice", "secret", "10.00", "USD");
        server = new BillingServer(0, sipSwitch);
        // Offer id 7 and price 3 reappear later: as the row's "$3", as isSubscribed("7"), and as
        // the details' package_id_to_activate 7 and package_value_to_activate "3".
        server.addOffer("7", "Talk 100:100:0.02", "100", "3", "30");
        SIPProvider.loadSettings(app);
        ServerUrls.url = server.url() + "api/packageAPI.jsp";
        // The store reads this balance before buying; tooLittleBalanceOffersTheRechargeHub lowers
        // it to 1.00 to reach the low-balance dialog instead.
        SIPProvider.currentBalance = "10.00";
        SIPProvider.currency = "USD";
        // commit writes synchronously, so the credentials are stored before any screen reads them.
        app.getSharedPreferences("MobileDialer", 0).edit().putString("username", "alice").putString("password", "secret").commit();
        // These lists are static. Without clearing them, a subscription left by an earlier test
        // would make isSubscribed true and turn the purchase into the already-subscribed refusal.
        PackageFragment.availablePackages.clear();
        PackageFragment.subscribedPackages.clear();
    }

    @After
    public void stopServer() {
        // Order matters: activities first, then the servers, then the database.
        if (store != null) {
            store.pause().stop().destroy();
        }
        if (pickerScreen != null) {
            pickerScreen.pause().stop().destroy();
        }
        server.close();
        sipSwitch.close();
        DataHelper.getInstance(app).close();
    }

    /**
     * Clicks the home grid's package tile, then replays the intent that click started into a
     * FragPack. Idling the main looper runs the fragment transaction and posted work, so
     * pack_container already holds the PackageFragment when it is looked up.
     */
    private PackageFragment openStore() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.rl_grid_call_package).performClick();
        store = Robolectric.buildActivity(FragPack.class, shadowOf(home).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return (PackageFragment) store.get().getSupportFragmentManager().findFragmentById(R.id.pack_container);
    }

    /** The on-sale list's first row, bound as the list would bind it. */
    private static View offerRow(PackageFragment fragment) {
        RecyclerView list = fragment.getView().findViewById(R.id.available_package_list);
        RecyclerView.Adapter adapter = list.getAdapter();
        // createViewHolder and bindViewHolder are the adapter's public entry points, so a row is
        // produced without laying out the RecyclerView. Each call yields a fresh view, which is
        // why the tests fetch a new row after the subscription state changes.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(0));
        adapter.bindViewHolder(holder, 0);
        return holder.itemView;
    }

    private static void confirmActivation() {
        // Relies on the latest alert being the confirmation the radio click just opened; if the
        // click showed no alert, the next line fails on null.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.findViewById(R.id.ok_button).performClick();
    }

    @Test
    public void theStoreListsTheOffersAndBuyingIsPaidOnlyWhenAllowed() throws Exception {
        PackageFragment fragment = openStore();
        // The list fills asynchronously from the server, so the test waits until the adapter
        // reports two rows before binding row 0.
        waitFor(() -> fragment.getView().<RecyclerView>findViewById(R.id.available_package_list).getAdapter().getItemCount() == 2);
        View row = offerRow(fragment);
        assertEquals("Talk 100", ((TextView) row.findViewById(R.id.package_details)).getText().toString());
        // The price "3" given to addOffer is shown with a dollar sign.
        assertEquals("$3", ((TextView) row.findViewById(R.id.package_price)).getText().toString());

        // First attempt: the server has not marked the account as paying. After confirming, the
        // wait dialog closes with no subscription recorded and the switch balance unchanged at
        // 10.00.
        row.findViewById(R.id.package_radio_button).performClick();
        confirmActivation();
        // Captured right after confirming, so this is the dialog shown while the activation
        // request runs.
        Dialog waiting = ShadowDialog.getLatestDialog();
        waitFor(() -> !waiting.isShowing());
        assertTrue(server.subscriptions("alice").isEmpty());
        assertEquals("10.00", sipSwitch.account("alice")[1]);

        // setPaying lets the second attempt through. 10.00 minus the price 3 gives the 7.00
        // checked below.
        server.setPaying("alice");
        offerRow(fragment).findViewById(R.id.package_radio_button).performClick();
        confirmActivation();
        // peek leaves the intent queued, so getNextStartedActivity on the next line still returns
        // it.
        waitFor(() -> shadowOf(store.get()).peekNextStartedActivity() != null);
        Intent confirmation = shadowOf(store.get()).getNextStartedActivity();
        assertEquals(com.elvalio.itelmobiledialer.extra.PackageConfirmActivity.class.getName(), confirmation.getComponent().getClassName());
        assertTrue(confirmation.getStringExtra("confirm_text").startsWith("You have successfully subscribed"));
        assertEquals("7.00", sipSwitch.account("alice")[1]);
        // The subscribed list and the auto-renew value are awaited rather than asserted, since
        // they may land after the confirmation screen starts.
        waitFor(() -> PackageFragment.isSubscribed("7") && "2".equals(server.autoRenew("alice")));

        // A third click on the same offer is refused with an alert, because isSubscribed("7") is
        // now true.
        offerRow(fragment).findViewById(R.id.package_radio_button).performClick();
        assertEquals("You cannot purchase this bundle because you are already subscribed to it.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void tooLittleBalanceOffersTheRechargeHub() throws Exception {
        // Set before the store opens. 1.00 is below the offer price 3, so the radio click shows
        // the low-balance dialog instead of the activation confirmation.
        SIPProvider.currentBalance = "1.00";
        PackageFragment fragment = openStore();
        waitFor(() -> fragment.getView().<RecyclerView>findViewById(R.id.available_package_list).getAdapter().getItemCount() == 2);
        offerRow(fragment).findViewById(R.id.package_radio_button).performClick();
        Dialog lowBalance = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.low_balance_bundle_purchase),
                ((TextView) lowBalance.findViewById(R.id.confirmation_message)).getText().toString());
        // The dialog's OK leads to the recharge hub rather than back to the store.
        lowBalance.findViewById(R.id.buttonOK).performClick();
        assertEquals(RechargeSelectionFragmentActivity.class.getName(),
                shadowOf(store.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theDetailsReturnThePackageToActivate() throws Exception {
        PackageFragment fragment = openStore();
        waitFor(() -> fragment.getView().<RecyclerView>findViewById(R.id.available_package_list).getAdapter().getItemCount() == 2);
        // A tap on the row background, not on the radio button, opens the details screen for a
        // result.
        offerRow(fragment).findViewById(R.id.bundle_background).performClick();
        Intent details = shadowOf(store.get()).getNextStartedActivityForResult().intent;
        assertEquals(BundlePackageDetailsDialogue.class.getName(), details.getComponent().getClassName());

        // The intent captured from the store is replayed into the details activity, so it sees
        // exactly the extras the store sent.
        BundlePackageDetailsDialogue dialogue = Robolectric.buildActivity(BundlePackageDetailsDialogue.class, details).setup().get();
        // The title joins the offer text and the formatted price: "Talk 100" plus " $3".
        assertEquals("Talk 100 $3", ((TextView) dialogue.findViewById(R.id.package_bundle_title)).getText().toString());
        dialogue.findViewById(R.id.buttonActivate).performClick();
        Intent result = shadowOf(dialogue).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(dialogue).getResultCode());
        assertEquals(7, result.getIntExtra("package_id_to_activate", -1));
        assertEquals("3", result.getStringExtra("package_value_to_activate"));

        server.setPaying("alice");
        // The details result is handed to the fragment directly with request code 200, the way the
        // store's activity result would arrive.
        fragment.onActivityResult(200, Activity.RESULT_OK, result);
        // The store is left before the answer comes, which then ends quietly.
        store.pause().stop().destroy();
        // Nulled so stopServer does not destroy the same controller a second time.
        store = null;
        // The purchase still reaches the server although its screen is gone.
        waitFor(() -> !server.subscriptions("alice").isEmpty());
        // The sleep and idle give the late answer time to be posted to the main looper and to run
        // there; the test passes only if that raises nothing.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theChartShowsTheTalkTimeAndPriceBandAndConfirmsTheAmount() throws Exception {
        PackageHomeActivity home = Robolectric.buildActivity(PackageHomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView deals = (ListView) home.getSupportFragmentManager().findFragmentById(R.id.fl_container).getView();
        // Tapping the first deal replaces the contents of fl_container with the chart fragment
        // once the looper is idled.
        deals.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment chart = home.getSupportFragmentManager().findFragmentById(R.id.fl_container);
        assertTrue(chart instanceof DealChartFragment);

        HoloCircleSeekBar bar = chart.getView().findViewById(R.id.sb_chart);
        // The bar is measured and laid out at 400 by 400 by hand, so the touch points below land
        // on known positions inside it.
        bar.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 400, 400);
        long now = SystemClock.uptimeMillis();
        // A first drag from just right of the top, clockwise, moves the handle a little.
        bar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 226, 52, 0));
        bar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 251, 59, 0));
        // The value after the small drag is the baseline. The later press at (390, 200), at the
        // middle of the right edge, must give a larger value.
        int nearTheTop = Integer.parseInt(bar.getValue());
        bar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 390, 200, 0));
        bar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 390, 200, 0));
        assertTrue(nearTheTop < Integer.parseInt(bar.getValue()));
        assertEquals("Talk time:50 min", chart.getView().<TextView>findViewById(R.id.tv_talktime).getText().toString());
        assertEquals("Select Amount: $5", chart.getView().<TextView>findViewById(R.id.tv_amount).getText().toString());

        // Confirm swaps in AmountConfirmFragment. idleFor advances the looper clock by two
        // seconds, so tasks delayed up to then also run.
        chart.getView().findViewById(R.id.btn_confrim).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Fragment confirm = home.getSupportFragmentManager().findFragmentById(R.id.fl_container);
        assertTrue(confirm instanceof AmountConfirmFragment);
        // The amount reaches the confirm fragment as the string argument "5", matching the "$5"
        // shown on the chart.
        assertEquals("5", confirm.requireArguments().getString("amount"));
    }

    @Test
    public void thePickerReturnsTheTappedSubscriber() throws Exception {
        // One fake contact with number 5559876, and the same number stored as a subscriber, so the
        // picker's list holds exactly that contact.
        FakeContacts.install(new Object[] {8L, "Bob", "lk-bob", "5559876", false});
        DataHelper.getInstance(app).insertSubscriber("5559876");
        pickerScreen = Robolectric.buildActivity(SubscribedContactsPickerActivity.class,
                new Intent(app, SubscribedContactsPickerActivity.class).putExtra("SELECT_SINGLE_BUDDY", true)).setup();
        SubscribedContactsPickerActivity picker = pickerScreen.get();
        ListView friends = picker.findViewById(R.id.friend_list);
        waitFor(() -> friends.getAdapter().getCount() == 1);
        View row = friends.getAdapter().getView(0, null, friends);
        assertEquals("Bob", ((TextView) row.findViewById(R.id.name)).getText().toString());
        row.performClick();
        assertEquals("5559876", shadowOf(picker).getResultIntent().getStringExtra("selectednumber"));
        assertTrue(picker.isFinishing());
    }
}
