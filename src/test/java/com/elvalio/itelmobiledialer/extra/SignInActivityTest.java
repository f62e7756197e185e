/*
 * Checks SignInActivity: with the password left empty, sign-in shows the blank-field toast, stores
 * no username and leaves the screen open; the back key starts AutoProvisionActivity.
 */
package com.elvalio.itelmobiledialer.extra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.widget.EditText;

import com.ivitta_apps_limited.hya.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {

    @Test
    public void anEmptyFieldAlertsAndSavesNothing() {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((EditText) signIn.findViewById(R.id.uName)).setText("alice");
        signIn.findViewById(R.id.signInButton).performClick();

        assertEquals(signIn.getString(R.string.blank_user_pass_alert), ShadowToast.getTextOfLatestToast());
        SharedPreferences preferences = signIn.getSharedPreferences("MobileDialer", 0);
        // No username is stored, so the blank field stopped the sign-in before anything was saved.
        assertNull(preferences.getString("username", null));
        assertFalse(signIn.isFinishing());
    }

    @Test
    public void backGoesToTheFirstRunScreen() {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        // The key code is passed with a null event, so back handling must go by the key code
        // alone.
        signIn.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        assertEquals(AutoProvisionActivity.class.getName(),
                shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());
    }
}
