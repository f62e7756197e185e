/*
 * Tests the dialpad activity, ITelMobileDialerGUI. On first launch it starts the permissions
 * screen and then sign-in, and once first_launch is false it starts neither. Its keys, delete
 * button, call button and dial method send the number to call as the startcall extra of a local
 * broadcast on DialerService.GUI_INTENT, which a receiver registered here collects in order.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.extra.SignInActivity;
import com.elvalio.itelmobiledialer.permissions.StartupPermissionsActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.ivitta_apps_limited.hya.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ITelMobileDialerGUITest {

    @Test
    public void opensSignInAndThePermissionsOnlyWhileNoOneHasSignedIn() {
        ITelMobileDialerGUI first = Robolectric.buildActivity(ITelMobileDialerGUI.class).setup().get();
        // getNextStartedActivity takes started intents in order, so the permissions screen must
        // come before sign-in.
        assertEquals(StartupPermissionsActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertEquals(SignInActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());

        RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", 0).edit().putBoolean("first_launch", false).commit();
        ITelMobileDialerGUI later = Robolectric.buildActivity(ITelMobileDialerGUI.class).setup().get();
        assertNull(shadowOf(later).getNextStartedActivity());
    }

    @Test
    public void theKeysAndDialSendStartcall() {
        ITelMobileDialerGUI dialpad = Robolectric.buildActivity(ITelMobileDialerGUI.class).setup().get();
        List<String> calls = new ArrayList<>();
        // Registered after setup and before any key press, so it catches only the broadcasts sent
        // by this test's actions.
        LocalBroadcastManager.getInstance(dialpad).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                calls.add(intent.getStringExtra("startcall"));
            }
        }, new IntentFilter(DialerService.GUI_INTENT));

        // Keys 5, 0 and 1 followed by delete leave "50", which the call button then sends.
        dialpad.findViewById(R.id.key_5).performClick();
        dialpad.findViewById(R.id.key_0).performClick();
        dialpad.findViewById(R.id.key_1).performClick();
        dialpad.findViewById(R.id.btn_delete).performClick();
        dialpad.findViewById(R.id.btn_call).performClick();
        dialpad.dial("12345");
        // LocalBroadcastManager delivers sendBroadcast through a main-looper handler, so nothing
        // reaches the receiver until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("50", "12345"), calls);
    }
}
