/*
 * Drives sign-in through the real screens and checks the registration and balance that follow.
 * Before each test a switch holding alice is started, its port is written into the client's
 * settings, and the service is created. signIn types into a fresh SignInActivity and clicks, and
 * the local waitFor polls while idling the main looper so posted callbacks run. The tests cover a
 * good sign-in, a refused password after another account, and re-registering after the switch
 * drops the client.
 */
package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.extra.SignInActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.ivitta_apps_limited.hya.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.function.BooleanSupplier;

import sipswitch.SipSwitch;

/** Sign-in through the app's screens to registration with the SIP switch stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private SipSwitch sipSwitch;
    private ServiceController<DialerService> service;

    @Before
    public void startSwitchAndService() throws Exception {
        sipSwitch = new SipSwitch(0);
        sipSwitch.addAccount("alice", "secret", "12.50", "USD");
        // The switch listens on its own port, and that port goes into the client's settings before
        // the service is created.
        SIPProvider.loadSettings(RuntimeEnvironment.getApplication()).switchPort = sipSwitch.port();
        service = Robolectric.buildService(DialerService.class).create();
    }

    @After
    public void stop() {
        service.destroy();
        sipSwitch.close();
    }

    private void signIn(String user, String password) {
        // Each call builds a new sign-in screen through resume, then fills both fields and clicks;
        // earlier screens are left as they are.
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((EditText) signIn.findViewById(R.id.uName)).setText(user);
        ((EditText) signIn.findViewById(R.id.uPassword)).setText(password);
        signIn.findViewById(R.id.signInButton).performClick();
    }

    /**
     * Polls every 20 ms until the condition holds or time runs out. It never fails on timeout, so
     * callers assert afterwards.
     */
    private static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more idle after the loop runs main-thread work posted by the change that made the
        // condition true, such as a view update.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signingInRegistersAndTheDialpadShowsTheBalance() throws Exception {
        // The dialpad is built before signing in, so its info view exists when the balance
        // arrives.
        ITelMobileDialerGUI dialpad = Robolectric.buildActivity(ITelMobileDialerGUI.class).setup().get();
        signIn("alice", "secret");
        waitFor(() -> SIPProvider.registered && SIPProvider.imRegistered, 5000);

        assertTrue(sipSwitch.isRegistered("alice"));
        assertTrue(SIPProvider.registered);
        // The text is built from the account's 12.50 and USD.
        assertEquals("Balance: 12.50 USD", ITelMobileDialerGUI.balanceText);
        assertEquals("Balance: 12.50 USD", ((TextView) dialpad.findViewById(R.id.info)).getText().toString());
    }

    @Test
    public void aRefusedPasswordAsksAgainAndShowsNoOtherAccountsBalance() throws Exception {
        // Bob's different balance makes a leak visible: 3.00 EUR must not show after alice's
        // failed sign-in.
        sipSwitch.addAccount("bob", "hunter2", "3.00", "EUR");
        ITelMobileDialerGUI dialpad = Robolectric.buildActivity(ITelMobileDialerGUI.class).setup().get();
        TextView balance = dialpad.findViewById(R.id.info);
        signIn("bob", "hunter2");
        waitFor(() -> SIPProvider.registered, 5000);
        // Drops what bob's sign-in started, so the next peek sees only what the refused password
        // starts.
        shadowOf(dialpad).clearNextStartedActivities();

        signIn("alice", "wrong");
        waitFor(() -> shadowOf(dialpad).peekNextStartedActivity() != null, 5000);
        // A refused password makes the dialpad open SignInActivity again.
        assertEquals(SignInActivity.class.getName(), shadowOf(dialpad).getNextStartedActivity().getComponent().getClassName());
        assertFalse(sipSwitch.isRegistered("alice"));
        assertEquals("", balance.getText().toString());

        signIn("alice", "secret");
        waitFor(() -> balance.getText().length() > 0, 5000);
        assertTrue(sipSwitch.isRegistered("alice"));
        assertEquals("Balance: 12.50 USD", balance.getText().toString());
        // The successful sign-in starts no further screen.
        assertNull(shadowOf(dialpad).getNextStartedActivity());
    }

    @Test
    public void registersAgainAfterTheSwitchForgetsTheClient() throws Exception {
        signIn("alice", "secret");
        waitFor(() -> sipSwitch.isRegistered("alice"), 5000);
        // The switch drops alice's registration without telling the client.
        sipSwitch.forget("alice");

        // Allows up to 35 seconds for the client to register again on its own.
        waitFor(() -> sipSwitch.isRegistered("alice"), 35000);
        assertTrue(sipSwitch.isRegistered("alice"));
    }
}
