/*
 * Fetches the current Firebase registration token on the IntentService worker thread and saves it
 * in the "MobileDialer" preferences under "gcm_registration_id". The write happens only for a
 * non-null token that differs from the stored one. Any exception is logged and dropped, which
 * leaves the old value in place.
 */
package com.elvalio.itelmobiledialer.pushhelper.firebase;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

public class FCMRegistrationIntentService extends IntentService {
	public FCMRegistrationIntentService() {
		super("FCM_PUSH");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			// The default Firebase app is initialized first, because FirebaseApp.getInstance below
			// throws if it is missing.
			FirebaseApp.initializeApp(this);
			String token = FirebaseInstanceId.getInstance(FirebaseApp.getInstance()).getToken();

			Log.e("FCM_PUSH", "FirebaseInstanceIDService got refreshed token: " + token);
			Log.i("FCM_PUSH", "FCM Registration Token: " + token);
			// save token
			SharedPreferences sp = this.getSharedPreferences ("MobileDialer", Context.MODE_PRIVATE);
			String currentToken = sp.getString("gcm_registration_id","");
			if(token != null && !currentToken.equals(token)) {
				getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
						.putString("gcm_registration_id", token).apply();
			}
		}
		catch (Exception e) {
			Log.e("FCM_PUSH", "Failed to complete token refresh", e);
		}
	}
}
