/*
 * Collects a user name and password, saves them in the "MobileDialer" preferences (the user name
 * doubles as "phone"), then broadcasts a local intent asking the dialer GUI to start registration.
 * It clears the first-launch flag both in memory and in storage. onClick depends on onCreate
 * having loaded the preferences and looked up both fields.
 */
package com.elvalio.itelmobiledialer.extra;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ivitta_apps_limited.hya.R;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;

public class SignInActivity extends Activity {

	EditText passwordField;
	private SharedPreferences preferences;
	String userName = "";
	String password = "";
	EditText userNameField;

	public SignInActivity() {
	}

	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.signInButton) {
			userName = userNameField.getText().toString();
			password = passwordField.getText().toString();

			// If either field is empty, nothing is saved and only a toast is shown.
			if (userName.length() != 0 && password.length() != 0) {

				// commit writes synchronously, so the credentials are stored before the
				// registration broadcast goes out.
				preferences.edit().putString("username", userName).putString("password", password).putString("phone", userName).commit();

				synchronized (this) {
					Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
					// Restricting the intent to this app's package keeps the broadcast inside the
					// app.
					intent.setPackage(getPackageName());
					intent.putExtra("start_registration", "");
					LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
				}

				finish();
				ITelMobileDialerGUI.firstLaunch = false;
				preferences.edit().putBoolean("first_launch", ITelMobileDialerGUI.firstLaunch).commit();
			} else {
				// Duration 0 is Toast.LENGTH_SHORT.
				Toast.makeText(this, R.string.blank_user_pass_alert, 0).show();
			}
		}
	}

	@Override
	public final void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.signin_activity);
		// Mode 0 is MODE_PRIVATE.
		preferences = getApplicationContext().getSharedPreferences("MobileDialer", 0);
		userNameField = (EditText)  findViewById(R.id.uName);
		passwordField = (EditText) findViewById(R.id.uPassword);
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		switch (keyCode) {
		// Back opens AutoProvisionActivity and closes this screen instead of simply returning.
		case KeyEvent.KEYCODE_BACK:
			Intent intent = new Intent(this, AutoProvisionActivity.class);
			startActivity(intent);
			finish();
			break;
		}
		return false;
	}

}
