/*
 * Talks to DialerService only through local broadcasts. It sends startcall, answercall and endcall
 * on DialerService.GUI_INTENT, and receives balance, registration and call-state updates on its
 * own filter. Each call-state update sets ringing, which decides whether the call button answers
 * or dials. AudioSourceSelectionManager reports route changes back through onAudioSourceChanged,
 * and it is released together with the receiver in onDestroy.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.extra.SignInActivity;
import com.elvalio.itelmobiledialer.permissions.StartupPermissionsActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AudioSourceSelectionManager;
import com.ivitta_apps_limited.hya.R;

/**
 * The dialpad tab: digit keys, the number field, the balance and the registration state. The call
 * itself is started by DialerService; while it lasts the tab shows its state, the audio route
 * (speaker or earpiece, or the Bluetooth and wired headsets that take over) and hang-up. An
 * incoming call shows with the caller's number.
 */
public class ITelMobileDialerGUI extends Activity implements AudioSourceSelectionManager.AudioSourceListener {
    /** The balance text the switch last gave, for the screens that show it. */
    public static String balanceText = "";
    /** True until the user has signed in. */
    public static boolean firstLaunch = true;

    private EditText numberField;
    private TextView infoText;
    private ImageView registrationImage;
    private AudioSourceSelectionManager audioRoute;
    private AudioSourceSelectionManager.AudioSource currentRoute;
    /**
     * Set on each call-state update, and true only while the state text is the incoming-call
     * string.
     */
    private boolean ringing;

    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // One intent carries one update; the keys are tested in this order and only the first
            // match is handled.
            Bundle bundle = intent.getExtras();
            if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
                infoText.setText(bundle.getString("com.elvalio.itelmobiledialer.message.update_balance"));
            } else if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
                showRegistration(bundle.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
                // The switch refused the credentials: signing in again, as on the first launch.
                if (getSharedPreferences("MobileDialer", MODE_PRIVATE).getBoolean("first_launch", false)) {
                    startActivity(new Intent(ITelMobileDialerGUI.this, SignInActivity.class));
                }
            } else if (bundle.containsKey("call_state")) {
                // The caller's number is shown before the state, so the field is filled when the
                // incoming-call controls appear.
                if (bundle.containsKey("caller")) {
                    setDialNumber(bundle.getString("caller"));
                }
                showCallState(bundle.getString("call_state"));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialpad);
        numberField = findViewById(R.id.dial_number);
        infoText = findViewById(R.id.info);
        registrationImage = findViewById(R.id.registration_image);
        // This activity is both the context and the route listener; the device callback is
        // released in onDestroy.
        audioRoute = new AudioSourceSelectionManager(this, this);
        audioRoute.registerDeviceCallback();
        // The cached balance shows at once, before the next balance broadcast arrives.
        infoText.setText(balanceText);
        showRegistration(SIPProvider.registered);
        // Registered with the local broadcast manager only, so only senders in this process reach
        // it; it is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver,
                new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

        // A missing flag counts as a first launch.
        firstLaunch = getSharedPreferences("MobileDialer", MODE_PRIVATE).getBoolean("first_launch", true);
        if (firstLaunch) {
            startActivity(new Intent(this, SignInActivity.class));
            // Started after sign-in, so the permissions screen lies on top and is seen first.
            startActivity(new Intent(this, StartupPermissionsActivity.class));
        }
    }

    @Override
    protected void onDestroy() {
        audioRoute.release();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
        super.onDestroy();
    }

    private void showRegistration(boolean registered) {
        registrationImage.setBackgroundResource(registered ? R.drawable.active : R.drawable.inactive);
    }

    /** The digit keys carry their digit as their tag. */
    public void onClick(View view) {
        int id = view.getId();
        String number = numberField.getText().toString();
        // While a call is ringing, the call button answers it instead of dialling.
        if (id == R.id.btn_call && ringing) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(DialerService.GUI_INTENT).putExtra("answercall", ""));
        } else if (id == R.id.btn_call) {
            dial(number);
        } else if (id == R.id.btn_hang_up) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(DialerService.GUI_INTENT).putExtra("endcall", ""));
        } else if (id == R.id.btn_audio_route) {
            // While no route has been reported, currentRoute is null and a tap switches to the
            // speaker.
            if (currentRoute == AudioSourceSelectionManager.AudioSource.SPEAKER) {
                audioRoute.switchToEarpiece();
            } else {
                audioRoute.switchToSpeaker();
            }
        } else if (id == R.id.btn_delete) {
            // Deleting from an empty field does nothing; otherwise the last character is removed,
            // so 123 becomes 12.
            if (number.length() > 0) {
                setDialNumber(number.substring(0, number.length() - 1));
            }
        } else if (view.getTag() != null) {
            // The tag is appended as text: 12 followed by a key tagged 3 becomes 123.
            setDialNumber(number + view.getTag());
        }
    }

    /**
     * Shows the call's state; the controls stay while a call is being set up or lasts. While a call
     * comes in, the call button answers it and hang-up declines it.
     */
    private void showCallState(String state) {
        ((TextView) findViewById(R.id.call_state)).setText(state);
        // States are compared with localized string resources, so the sender must use those same
        // strings.
        ringing = state.equals(getString(R.string.call_incoming));
        boolean ongoing = ringing || state.equals(getString(R.string.call_calling)) || state.equals(getString(R.string.call_ringing))
                || state.equals(getString(R.string.call_in_progress));
        // The controls show for every state; only whether they are enabled depends on ongoing.
        findViewById(R.id.call_controls).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_hang_up).setEnabled(ongoing);
        findViewById(R.id.btn_audio_route).setEnabled(ongoing);
        // The route is requested only while none has been reported; once currentRoute is set,
        // later updates do not request it again.
        if (ongoing && currentRoute == null) {
            audioRoute.refreshAudioRoute();
        }
    }

    /** The button names the route it switches to: the speaker from the earpiece and back. */
    @Override
    public void onAudioSourceChanged(AudioSourceSelectionManager.AudioSource audioSource) {
        currentRoute = audioSource;
        ((TextView) findViewById(R.id.btn_audio_route)).setText(
                audioSource == AudioSourceSelectionManager.AudioSource.SPEAKER ? R.string.earpiece : R.string.speaker);
    }

    public void setDialNumber(String number) {
        numberField.setText(number);
        // Puts the cursor after the last digit.
        numberField.setSelection(number.length());
    }

    /** Shows the number and asks DialerService to call it. */
    public void dial(String number) {
        setDialNumber(number);
        // An empty number clears the field but sends nothing.
        if (number.length() > 0) {
            Intent intent = new Intent(DialerService.GUI_INTENT);
            intent.putExtra("startcall", number);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }
}
