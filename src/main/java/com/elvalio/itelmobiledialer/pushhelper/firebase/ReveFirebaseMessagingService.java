/*
 * Receives Firebase data messages and, for a call ID it has not seen before, starts DialerService
 * with a "got_push" extra. The "type" field picks the case: "3" (signup) is only logged and ends
 * handling, while "1", "0" and any other value go on to the duplicate check on "CallID". New
 * tokens are handed to FCMRegistrationIntentService.
 */
package com.elvalio.itelmobiledialer.pushhelper.firebase;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.elvalio.itelmobiledialer.service.DialerService;

import java.util.ArrayList;

public class ReveFirebaseMessagingService extends FirebaseMessagingService {

	/**
	 * Call IDs already acted on, kept for the life of the process and never cleared; a push with
	 * no CallID adds null, so only the first such push starts the dialer.
	 */
	private static final ArrayList<String> processedCallIds = new ArrayList<>();

	/** A new token is stored at once, through the registration service. */
	@Override
	public void onNewToken(String token) {
		startService(new Intent(this, FCMRegistrationIntentService.class));
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {

		getSharedPreferences("MobileDialer", MODE_PRIVATE);
		Log.i("FCM_PUSH", "From: " + remoteMessage.getFrom());
		// Check if message contains a data payload.
		if (remoteMessage.getData().size() > 0) {

			Log.i("FCM_PUSH", "Data Payload: " + remoteMessage.getData().toString());
			try {
				String type = remoteMessage.getData().get("type"); //Action
				String from_number = remoteMessage.getData().get("number");
				String message = remoteMessage.getData().get("message");
				String callerId = remoteMessage.getData().get("CallID");

				Log.w("FCM_PUSH", "FCM Got Push type: " + type + " from_number: "+ from_number + " message: "+ message + " callerId: " + callerId);

				if (type != null) {
					Log.d("FCM_PUSH", "GCM received message action " + (type.equals("1")? "message" : "text")  + " " + from_number + " " + message);

					if (type.equals("1")) {
						Log.i("GCMMessageListener", "GCM Got Push notification for Text Message from " + from_number);
					}
					else if(type.equals("0")) {
						Log.i("GCMMessageListener", "GCM Got Push notification for audio call from: " + from_number);
					}
					else if(type.equals("3")) {
						Log.i("FCM_PUSH", "GCMMessageListener, Got Push notification for new signup from: " + from_number);
						return;
					}

					// Duplicates are matched by the exact CallID string, using a linear scan of
					// the list.
					if (!processedCallIds.contains(callerId)) {
						processedCallIds.add(callerId);
						Intent launchIntent = new Intent(this, DialerService.class);
						launchIntent.putExtra("got_push" , "");
						// From Android 8.0 (API 26) a background app must use
						// startForegroundService, and DialerService then has to call
						// startForeground soon after.
						if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
							startForegroundService(launchIntent);
						} else {
							startService(launchIntent);
						}
					}
				}


			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
