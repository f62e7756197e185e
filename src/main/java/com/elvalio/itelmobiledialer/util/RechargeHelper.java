/*
 * Talks to a billing server through form POSTs to recharge an account by card, PIN or online
 * payment, to transfer balance, and to forward in-app purchases kept in the local store. An
 * authenticated request first POSTs only the user to get a nonce, then sends the MD5 hex of nonce,
 * user and password in the password field. Replies are comma-separated key=value pairs whose first
 * value is a numeric status code. Card and transfer requests run in an AsyncTask that shows a
 * progress dialog, then turns the code into a dialog or toast whose OK button broadcasts a local
 * registration request. Stored purchases go through a single-thread executor, so runs never
 * overlap.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.ivitta_apps_limited.hya.R;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.contacts.DataHelper;

/**
 * Built with its constructor rather than started as a screen; the static helpers below take a
 * RechargeHelper argument but never read it, so the in-app purchase path passes null.
 */
public class RechargeHelper extends Activity {

	/**
	 * Used for dialogs, toasts and broadcasts on the UI thread; showDialog casts it to Activity,
	 * so a non-Activity context throws ClassCastException there.
	 */
	private Context context;
	/** Sends the stored in-app purchases, one run after the other. */
	private static final ExecutorService purchaseSender = Executors.newSingleThreadExecutor();

	/**
	 * Call the start methods on this object from the UI thread, since each one builds a
	 * ProgressDialog and calls AsyncTask.execute.
	 */
	public RechargeHelper(Context context) {

		this.context = context;
	}

	/**
	 * Type 1; cardNo and cardSerial arrive in doInBackground as parameters[0] and parameters[1],
	 * so their order matters.
	 */
	public final void startCardRecharge(String url, String user,
			String password, String cardNo, String cardSerial) {

		new RechargeTask(url, user, password, 1).execute(cardNo, cardSerial);
	}

	/**
	 * Type 4; pinNo is parameters[0] and transferAmount is parameters[1] in doInBackground.
	 */
	public final void startBalanceTransfer(String url, String user,
			String password, String pinNo, String transferAmount) {

		new RechargeTask(url, user, password, 4).execute(pinNo, transferAmount);
	}

	/**
	 * Sends each in-app purchase still stored to the billing server, one at a time on a worker
	 * thread. The server checks the store's token and credits the account with the product's
	 * amount. A purchase it took is deleted, said and the balance refreshed as after a recharge;
	 * the others stay for the next registration.
	 */
	public static void sendStoredInAppPurchases(Context context) {
		// The application context keeps the queued job from holding on to a screen that may close
		// before it runs.
		Context app = context.getApplicationContext();
		// With one worker thread, a second call waits until the first run has deleted what it
		// sent, so the same stored purchase is not posted twice at once.
		purchaseSender.execute(() -> {
			SharedPreferences settings = app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
			// Missing credentials become empty strings and are still sent; the server then
			// decides.
			String user = settings.getString("username", "");
			String password = settings.getString("password", "");
			// The path is joined straight onto the trimmed billingUrl, so that value must end with
			// a slash.
			String url = SIPProvider.getStunInfo().billingUrl.trim() + "api/addFundAPI.jsp?";
			DataHelper store = DataHelper.getInstance(app);
			// Rows are copied out first so the cursor is closed before any network call and before
			// rows are deleted; a null cursor just gives an empty list.
			List<String[]> purchases = new ArrayList<>();
			try (Cursor cursor = store.getInAppPurchases()) {
				while (cursor != null && cursor.moveToNext()) {
					purchases.add(new String[] {cursor.getString(cursor.getColumnIndex("token")),
							cursor.getString(cursor.getColumnIndex("product_id"))});
				}
			}
			for (String[] purchase : purchases) {
				// Each purchase gets its own nonce, because sendInAppPurchase requests a fresh one
				// on every call.
				if (sendInAppPurchase(url, user, password, purchase[0], purchase[1])) {
					// Deleted only after the server accepts it; a purchase that fails or hits an
					// exception stays stored and is retried on the next call.
					store.deleteInAppPurchase(purchase[0], purchase[1]);
					// Toasts and broadcasts need the main thread; one post runs per accepted
					// purchase, so two accepted purchases give two toasts and two broadcasts.
					new Handler(Looper.getMainLooper()).post(() -> {
						Toast.makeText(app, R.string.recharge_has_been_sucessful, Toast.LENGTH_SHORT).show();
						LocalBroadcastManager.getInstance(app).sendBroadcast(
								new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("start_registration", ""));
					});
				}
			}
		});
	}

	/** Whether the billing server took the purchase (118). */
	private static boolean sendInAppPurchase(String url, String user, String password, String token, String productId) {
		// A missing nonce means the purchase cannot be signed, so it counts as not taken and stays
		// stored.
		NonceResponse nonceResponse = requestNonce(null, url, user);
		if (nonceResponse == null || nonceResponse.nonce == null) {
			return false;
		}
		try {
			HttpPost httpPost = new HttpPost(url);
			ArrayList nameValuePairs = new ArrayList<>();
			nameValuePairs.add(new BasicNameValuePair("user", user));
			nameValuePairs.add(new BasicNameValuePair("nonce", nonceResponse.nonce));
			// The raw password is never sent; the field carries the 32-digit hex hash of nonce,
			// user and password.
			nameValuePairs.add(new BasicNameValuePair("password", computeMd5(null, nonceResponse.nonce, user, password)));
			nameValuePairs.add(new BasicNameValuePair("type", "inAppPurchase"));
			nameValuePairs.add(new BasicNameValuePair("purchaseToken", token));
			nameValuePairs.add(new BasicNameValuePair("productId", productId));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, (String) null));
			// Any failure here, such as no reply, a null entity or a body that does not parse, is
			// caught below and counts as not taken.
			String[] reply = parseServerResponse(EntityUtils.toString(new DefaultHttpClient().execute(httpPost).getEntity()).trim());
			// The status is compared as text: a body "status=118,msg=ok" gives reply[0] "118" and
			// true, while a status with surrounding spaces inside the pair would not match.
			return reply != null && "118".equals(reply[0]);
		} catch (Exception e) {
			Log.e("Pwright", "Exeption while sending an in-app purchase - " + e);
			return false;
		}
	}

	/**
	 * One instance serves exactly one request, because an AsyncTask runs only once; type selects
	 * the flow: 1 card, 2 online payment, 3 PIN, 4 balance transfer.
	 */
	private final class RechargeTask extends AsyncTask<String, Integer, Integer> {

		private String url;
		private String user;
		private String password;
		private int type;
		/**
		 * Created in the constructor, shown in onPreExecute and dismissed in onPostExecute.
		 */
		private ProgressDialog progressDialog;
		/**
		 * Kept in a field so the OK listener can dismiss the dialog it belongs to.
		 */
		private AlertDialog alertDialog;

		public RechargeTask(String url, String user, String password, int type) {

			this.url = url;
			this.user = user;
			this.password = password;
			this.type = type;

			progressDialog = new ProgressDialog(context);
			progressDialog.setIndeterminate(true);
			progressDialog.setTitle("Processing");
		}

		@Override
		protected void onPreExecute() {

			progressDialog.setMessage("One Moment...");
			progressDialog.show();
		}

		@Override
		protected final Integer doInBackground(String... parameters) {

			// -1 marks a local failure such as missing input or no usable reply, and onPostExecute
			// shows it as a plain failure.
			int responseCode = -1;
			NonceResponse nonceResponse = null;

			try {

				// Any null credential ends the task with -1 before any network traffic.
				if (url == null || user == null || password == null) {

					return responseCode;
				}

				// Type 2 skips the nonce and hash; it expects four parameters: [0] amount, [1]
				// transaction id, [2] currency, [3] the value sent as paymentType.
				if (type == 2) {

					responseCode = sendPaypalRechargeRequest(user, parameters[0],
							parameters[2], parameters[3], parameters[1]);

					Log.d("Pwright", "Response code : " + responseCode
							+ " Description : "
							+ describeResponseCode(RechargeHelper.this, responseCode));

					return responseCode;
				}

				nonceResponse = requestNonce(RechargeHelper.this, url, user);

				/*
				 * Null if an error occurred during nonce creation
				 */
				if (nonceResponse == null) {

					return responseCode;
				}

				Log.d("Pwright", "Status Code :" + nonceResponse.statusCode
						+ " Nonce :" + nonceResponse.nonce);

				// The nonce step's status is kept, so when no nonce comes back the screen reports
				// that status, for example 109 shows "Recharge Failed, Invalid User".
				responseCode = nonceResponse.statusCode;
				Log.d("Pwright", "Response code : " + responseCode
						+ " Description : "
						+ describeResponseCode(RechargeHelper.this, responseCode));

				/*
				 * Without a nonce the request cannot proceed
				 */
				if (nonceResponse.nonce == null) {

					return responseCode;
				}

				// One hash per nonce serves every branch below.
				String md5 = computeMd5(RechargeHelper.this, nonceResponse.nonce, user, password);

				// A type without a branch here returns the nonce status unchanged; 110 from that
				// step then closes the progress dialog with no message.
				if (type == 1) { // Card recharge

					responseCode = sendCardRechargeRequest(parameters[0],
							parameters[1], md5, nonceResponse.nonce);

					Log.d("Pwright", "Response code : " + responseCode
							+ " Description : "
							+ describeResponseCode(RechargeHelper.this, responseCode));

				} else if (type == 3) { // Pin recharge

					responseCode = sendPinRechargeRequest(parameters[0],
							parameters[1], md5, nonceResponse.nonce);

					Log.d("Pwright", "Response code : " + responseCode
							+ " Description : "
							+ describeResponseCode(RechargeHelper.this, responseCode));

				} else if (type == 4) { // Balance transfer
					Log.i("lmorgan", "payment type balance transfer");

					responseCode = sendBalanceTransferRequest(parameters[0],// pinNo
							parameters[1], // amount
							md5, nonceResponse.nonce);

					Log.d("Pwright", "Response code : " + responseCode
							+ " Description : "
							+ describeResponseCode(RechargeHelper.this, responseCode));
				}

			} catch (Exception e) {

				// The returned code is whatever was set before the failure, often the nonce status
				// or -1.
				e.printStackTrace();
			}

			return responseCode;
		}

		@Override
		protected void onPostExecute(Integer responseCode) {

			// Runs on the UI thread after doInBackground; the progress dialog closes before any
			// result dialog opens.
			if (progressDialog.isShowing()) {

				progressDialog.dismiss();
			}

			// The Integer is unboxed here; doInBackground always returns a value, so it is never
			// null.
			switch (responseCode) {

			case -1:
				
				if (type == 1) {
					showDialog("Error", "Recharge Failed.");
				} else if (type == 4) {
					showDialog("Error", "Balance Transfer Failed.");
				} else {
					showDialog("Error", "Recharge Failed.");
				}

				break;

			// Success
			case 0: // Online Payment Success

				showDialog("Success", "Recharge Successful.");

				break;
				
			case 123: // Amount mismatch
				
				showDialog("Error", "Recharge Failed, Amount Mismatch.");
				
				break;
				
			case 124: // Currency is unmatched
				
				showDialog("Error", "Recharge Failed, Currency Mismatch.");
				
				break;
				
			case 125: // Duplicate request
				
				showDialog("Error", "Recharge Failed, Duplicate Request.");
				
				break;
				
			case 109:
				
				showDialog("Error", "Recharge Failed, Invalid User");
				
				break;
				
			case 119:
				
				showDialog("Error", "Recharge Failed, Invalid Card serial");
								
				break;
				
			case 101: // Internal server error
				
				showDialog("Error", "Recharge Failed, Internal server error");
				
				break;
				
			case 105:
				
				showDialog("Error", "Recharge Failed, Insufficient Parameter.");
				
				break;
				
			case 103:
				
				showDialog("Error", "Recharge Failed, Invalid User.");
				
				break;
				
			case 108:
				showDialog("Error","Your password is incorrect." );
				
				break;

			// 110 is the nonce-created status; it shows no dialog and sends no registration
			// broadcast.
			case 110:

				break;

			case 114: // Invalid parameter

				showDialog("Error", "Recharge Failed, Invalid parameter.");

				break;
				
			case 120: // Recharge fail
				
				if (type == 1) {
					showDialog("Error", "Recharge Failed, Payment Failure.");
				} else if (type == 4) {
					showDialog("Error", "Balance transfer Failed, Payment Failure.");
				} else {
					showDialog("Error", "Recharge Failed, Payment Failure.");
				}

				break;

			case 118: // Recharge success
				
				// Only types 1 and 4 get a message for 118; with types 2 or 3 the screen shows
				// nothing.
				if (type == 1) {
					showDialog("Success", "Recharge Successful.");
				} else if (type == 4) {
					showDialog("Success", "Balance Transfer Successful.");
				} 

				break;
				
			case 130: // Incomplete payment
				
				showDialog("Error", "Recharge Failed, Incomplete Payment.");

				break;
				
			case 131: // Transaction cancelled
				
				showDialog("Error", "Recharge Failed, Transaction was cancelled.");

				break;
			case 132: // Payment refused by aquirer
				
				showDialog("Error", "Recharge Failed, Payment refused by aquirer.");
				
				break;
				
			case 133: // Uncertain payment
				
				showDialog("Error", "Recharge Failed, Uncertain Payment.");
				
				break;
				
			case 121: // Number of Recharge count not within valid range
				
				// 121 and 122 use a toast rather than a dialog, so no OK button appears and no
				// registration broadcast is sent.
				Toast.makeText(context, "Number of Recharge count not within valid range.", Toast.LENGTH_SHORT).show();
				
				break;
				
			case 122: // Recharge history found
				
				Toast.makeText(context, "Recharge History found.", Toast.LENGTH_SHORT).show();

				break;
				
			default:
				// Any code not listed, such as 106 for an invalid nonce, ends here with a generic
				// failure per type.
				if (type == 1) {
					showDialog("Error", "Recharge Failed.");
				} else if (type == 4) {
					showDialog("Error", "Balance Transfer Failed.");
				} else {
					showDialog("Error", "Recharge Failed.");
				}
				break;
			}
		}

		/**
		 * Init an dialog for showing recharge response
		 * 
		 * @param title
		 *            Title of the dialog
		 * @param message
		 *            message to be displayed
		 */
		private void showDialog(String title, String message) {

			// Not cancelable, so only OK closes it, and OK always sends the registration
			// broadcast.
			alertDialog = new AlertDialog.Builder(context).setTitle(title)
					.setMessage(message).setCancelable(false)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

						public final void onClick(DialogInterface dialog, int which) {

							alertDialog.dismiss();

							Intent i = new Intent(
									"com.elvalio.itelmobiledialer.dialerguiintent");
							// The package limits delivery to this app; LocalBroadcastManager
							// delivers only within the process anyway.
							i.setPackage(context.getPackageName());
							i.putExtra("start_registration", "");
							LocalBroadcastManager.getInstance(context).sendBroadcast(i);
						}
					}).create();

			// The screen that started the request, which may have been left meanwhile.
			if (!((Activity) context).isFinishing()) {

				// If the screen is finishing, the dialog is never shown and the OK broadcast never
				// happens.
				alertDialog.show();
			}
		}

		// card recharge
		private int sendCardRechargeRequest(String cardNo, String cardSerial,
				String md5, String nonce) {

			// Returns the first parsed reply value as an int, for example "status=119" gives 119;
			// it returns -1 when the POST fails, the body is missing or unparseable, or the status
			// is not numeric.
			Log.e("Pwright", "*******Inside rechargeRequestByCardHttpPost*******");

			HttpResponse responseEntity = null;

			try {

				Log.e("Pwright", "Provided Card serial " + cardSerial);

				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(url);
				ArrayList nameValuePairs = new ArrayList<>(
						1);

				nameValuePairs.add(new BasicNameValuePair("user", user));
				nameValuePairs.add(new BasicNameValuePair("nonce", nonce));
				nameValuePairs.add(new BasicNameValuePair("password", md5));
				nameValuePairs.add(new BasicNameValuePair("type", "recharge"));
				// paymentType "1" tells the server this is a card recharge; the PIN flow sends "3"
				// under the same key.
				nameValuePairs.add(new BasicNameValuePair("paymentType", ""
						+ 1));
				nameValuePairs.add(new BasicNameValuePair("cardNo", cardNo));
				// The card serial goes under the cardPin key.
				nameValuePairs.add(new BasicNameValuePair("cardPin", cardSerial));

				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, (String) null));

				responseEntity = httpClient.execute(httpPost);

			} catch (Exception e) {

				Log.e("Pwright", "Exeption during httpExecute of rechargeRequestByCardHttpPost -" + e);
			}

			int responseCode = -1;

			// Null when execute threw above, which leaves the result at -1.
			HttpEntity responseBody = responseEntity == null ? null
					: responseEntity.getEntity();

			if (responseBody == null) {

				Log.d("Pwright", "responseEntity is null");

			} else {

				try {

					String responseString = EntityUtils.toString(responseEntity.getEntity());

					Log.d("Pwright",
							"Response before parsing " + responseString.trim());

					String returnString = responseString.trim();

					String[] serverResponseTokens = parseServerResponse(returnString);

					if (serverResponseTokens != null) {

						// A non-numeric status throws NumberFormatException, caught below, so -1
						// is returned.
						responseCode = Integer.parseInt(serverResponseTokens[0]);
					}

				} catch (ParseException e) {

					e.printStackTrace();

				} catch (IOException e) {

					e.printStackTrace();

				} catch (Exception e) {

					e.printStackTrace();
				}
			}

			return responseCode;
		}

		// balance transfer
		private int sendBalanceTransferRequest(String pinNo, String amount,
				String md5, String nonce) {

			// Same signed form as the card flow, with type balanceTransfer and no paymentType;
			// pinNo names the account to credit.
			Log.d("Pwright",
					"*******Inside rechargeRequestByBalanceTransferHttpPost*******");

			HttpResponse responseEntity = null;

			try {

				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(url);
				ArrayList nameValuePairs = new ArrayList<>(
						1);

				nameValuePairs.add(new BasicNameValuePair("user", user));
				nameValuePairs.add(new BasicNameValuePair("nonce", nonce));
				nameValuePairs.add(new BasicNameValuePair("password", md5));
				nameValuePairs
						.add(new BasicNameValuePair("type", "balanceTransfer"));

				nameValuePairs.add(new BasicNameValuePair("pinNoToRecharge",
						pinNo));
				// The amount is sent as given, with no local check of its format or range.
				nameValuePairs.add(new BasicNameValuePair("transferAmount",
						amount));

				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, (String) null));

				responseEntity = httpClient.execute(httpPost);

			} catch (Exception e) {

				Log.e("Pwright", "Exeption during httpExecute of rechargeRequestByBalanceTransferHttpPost -" + e);
			}

			int responseCode = -1;

			HttpEntity responseBody = responseEntity == null ? null
					: responseEntity.getEntity();

			if (responseBody == null) {

				Log.d("Pwright", "responseEntity is null");

			} else {

				try {

					String responseString = EntityUtils.toString(responseEntity.getEntity());

					Log.d("Pwright",
							"Response before parsing " + responseString.trim());

					String returnString = responseString.trim();

					String[] serverResponseTokens = parseServerResponse(returnString);

					if (serverResponseTokens != null) {

						responseCode = Integer.parseInt(serverResponseTokens[0]);
					}

				} catch (ParseException e) {

					e.printStackTrace();

				} catch (IOException e) {

					e.printStackTrace();

				} catch (Exception e) {

					e.printStackTrace();
				}
			}

			return responseCode;
		}

		private int sendPaypalRechargeRequest(String userId, String amount,
				String currency, String returnData, String transactionId) {

			// Posts the payment details unsigned, with capitalised keys and no nonce, and accepts
			// two reply formats.
			Log.d("Pwright", "*******Inside rechargeRequestForPaypal*******");

			HttpResponse responseEntity = null;
			HttpClient httpClient;
			HttpPost httpPost;

			try {

				httpClient = new DefaultHttpClient();
				httpPost = new HttpPost(url);
				ArrayList nameValuePairs = new ArrayList<>(
						1);

				nameValuePairs.add(new BasicNameValuePair("CustomerID", userId));
				nameValuePairs.add(new BasicNameValuePair("paymentType",
						returnData));
				nameValuePairs.add(new BasicNameValuePair("Transaction_Ref",
						transactionId));
				nameValuePairs.add(new BasicNameValuePair("Amount", amount));
				nameValuePairs.add(new BasicNameValuePair("Currency", currency));
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, (String) null));

				responseEntity = httpClient.execute(httpPost);

			} catch (Exception e) {

				Log.e("Pwright", "Exeption during rechargeRequestForOnlinePayments -"
						+ e);

				// Returning here guarantees responseEntity is non-null below.
				return -1;
			}

			HttpEntity responseBody = responseEntity
					.getEntity();

			if (responseBody == null) {

				Log.d("Pwright", "responseEntity is null");

			} else {

				try {

					String responseString = EntityUtils.toString(responseEntity.getEntity());
					Log.d("Pwright",
							"Response before parsing " + responseString.trim());
					String returnString = responseString.trim();

					// Example: "0<br/>ok" splits into two parts and gives 0; "5<br/>x" also has
					// two parts but is not 0, so it falls through to -1.
					String tempArray[] = returnString.split("<br/>");

					if (tempArray.length == 2) { // "<br/>" separated format

						if (tempArray[0].equals("0")) { // Success

							return 0;
						}

					} else { // "key=value" format

						// Any other shape is read as key=value pairs, for example "status=120"
						// gives 120.
						String[] serverResponseTokens = parseServerResponse(returnString);

						if (serverResponseTokens != null) {

							return Integer.parseInt(serverResponseTokens[0]);
						}
					}

				} catch (ParseException e) {

					e.printStackTrace();

				} catch (IOException e) {

					e.printStackTrace();

				} catch (Exception e) {

					e.printStackTrace();
				}
			}

			// Reached when the body is null, the two-part reply is not "0", parsing fails or an
			// exception was caught.
			return -1;
		}

		// pin recharge
		private int sendPinRechargeRequest(String pinNo, String pinPassword,
				String md5, String nonce) {

			Log.d("Pwright", "*******Inside rechargeRequestByPinHttpPost*******");

			HttpResponse responseEntity = null;

			try {

				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(url);
				ArrayList nameValuePairs = new ArrayList<>(
						1);

				nameValuePairs.add(new BasicNameValuePair("user", user));
				nameValuePairs.add(new BasicNameValuePair("nonce", nonce));
				nameValuePairs.add(new BasicNameValuePair("password", md5));
				nameValuePairs
						.add(new BasicNameValuePair("type", "recharge"));
				nameValuePairs.add(new BasicNameValuePair("paymentType", ""
						+ 3));

				nameValuePairs.add(new BasicNameValuePair("pinNo", pinNo));
				nameValuePairs
						.add(new BasicNameValuePair("pinPassword", pinPassword));

				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, (String) null));

				responseEntity = httpClient.execute(httpPost);

			} catch (Exception e) {

				Log.e("Pwright", "Exeption during httpExecute of rechargeRequestByPinHttpPost -" + e);
			}

			int responseCode = -1;

			HttpEntity responseBody = responseEntity == null ? null
					: responseEntity.getEntity();

			if (responseBody == null) {

				Log.d("Pwright", "responseEntity is null");

			} else {

				try {

					String responseString = EntityUtils.toString(responseEntity.getEntity());

					Log.d("Pwright",
							"Response before parsing " + responseString.trim());

					String returnString = responseString.trim();

					String[] serverResponseTokens = parseServerResponse(returnString);

					if (serverResponseTokens != null) {

						responseCode = Integer.parseInt(serverResponseTokens[0]);
					}

				} catch (ParseException e) {

					e.printStackTrace();

				} catch (IOException e) {

					e.printStackTrace();

				} catch (Exception e) {

					e.printStackTrace();
				}
			}

			return responseCode;
		}
	}

	private static String[] parseServerResponse(String serverResponse) {

		// Keys are ignored, so callers depend on the order of the pairs: the status always comes
		// first.
		Log.d("Pwright", "Trying to parse server response");
		
		String parameters[] = null;
		// Example: "status=110,nonce=ab12" gives ["110", "ab12"]; values keep surrounding spaces,
		// since only the whole string was trimmed by the caller.
		String responseTokens[] = serverResponse.split(",");
		String returnValue[] = new String[responseTokens.length];

		for (int i = 0; i < responseTokens.length; i++) {

			parameters = responseTokens[i].split("=");

			// One malformed pair voids the whole reply: "a=b=c" splits into three parts, and "a="
			// into one because Java drops trailing empty strings; an empty body also gives one
			// part and returns null.
			if(parameters.length != 2) 
				return null;			
				
			Log.d("Pwright",responseTokens[i].trim());
			returnValue[i] = parameters[1];
		}

		return returnValue;
	}

	/**
	 * Make a POST request to the URL for obtaining the nonce
	 * 
	 * @param url
	 *            Form Nonce request URL
	 * @param user
	 *            User ID
	 * @return NonceResponse object which contains both the status code and
	 *         nonce in its statusCode and nonce fields, or null if the
	 *         request could not be executed
	 */
	static NonceResponse requestNonce(RechargeHelper rechargeHelper, String url, String user) {

		// Returns null only when the POST itself throws; other problems give an object with status
		// -1 and no nonce.
		Log.d("Pwright", "**********Inside get nonce new************");

		NonceResponse nonceResponse = new NonceResponse();
		nonceResponse.statusCode = -1;

		HttpResponse responseEntity = null;

		try {

			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(url);
			// Only the user is sent, so the nonce is tied to that account name.
			ArrayList nameValuePairs = new ArrayList<>(1);

			nameValuePairs.add(new BasicNameValuePair("user", user));

			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, (String) null));

			responseEntity = httpClient.execute(httpPost);

		} catch (Exception e) {

			Log.e("Pwright", "Exeption while http execute of get nonce - " + e);
			e.printStackTrace();
			return null;
		}

		HttpEntity responseBody = responseEntity
				.getEntity();

		// With no body, status stays -1 and nonce stays null.
		if (responseBody == null) {

			Log.d("Pwright", "responseEntity is null");

		} else {

			try {

				String responseString = EntityUtils.toString(responseEntity.getEntity());

				Log.d("Pwright",
						"Response before parsing " + responseString.trim());

				String returnString = responseString.trim();

				String[] serverResponseTokens = parseServerResponse(returnString);

				if (serverResponseTokens != null) {

					// Only one or two values are accepted; three or more leave status -1 and nonce
					// null. A non-numeric status throws NumberFormatException, which neither catch
					// below takes, so it reaches the caller.
					if (serverResponseTokens.length == 1) {

						/*
						 * Only a status came from the server, no nonce
						 */

						nonceResponse.statusCode = Integer.parseInt(serverResponseTokens[0]);
						// A null nonce tells callers to stop and report statusCode.
						nonceResponse.nonce = null;

					} else if (serverResponseTokens.length == 2) {

						nonceResponse.statusCode = Integer.parseInt(serverResponseTokens[0]);
						nonceResponse.nonce = serverResponseTokens[1];
					}

				} else {

					nonceResponse.statusCode = -1;
					nonceResponse.nonce = null;

					Log.d("Pwright", "Response can not be parsed properly");
				}

			} catch (ParseException e) {

				e.printStackTrace();

			} catch (IOException e) {

				e.printStackTrace();
			}

		}

		return nonceResponse;
	}

	/**
	 * Compute MD5 of the string passed in to this function.It will return
	 * Nonce+User+Password as MD5
	 * 
	 * @param nonce
	 *            Nonce
	 * @param user
	 *            User
	 * @param password
	 *            Password
	 * 
	 * @return Generated hash value as an MD5
	 */
	static String computeMd5(RechargeHelper rechargeHelper, String nonce,
			String user, String password) {

		// Order matters: nonce "n1", user "u" and password "p" hash the string "n1up".
		String stringToBeMd5 = nonce + user + password;

		MessageDigest messageDigest = null;

		try {

			messageDigest = MessageDigest.getInstance("MD5");
			// UTF-8 bytes make the hash match across devices for non-ASCII passwords.
			messageDigest.update(stringToBeMd5.getBytes("UTF-8"));

		} catch (Exception e) {

			e.printStackTrace();
		}

		byte[] digest;
		digest = messageDigest.digest();
		StringBuffer finalHexString = new StringBuffer();

		for (int i = 0; i < digest.length; i++) {

			// Adding 0x100 makes each byte three hex digits and substring(1) drops the leading 1,
			// so byte 0x0a gives 266, then "10a", then "0a"; the result is 32 lowercase digits.
			finalHexString.append(Integer.toString((digest[i] & 0xff) + 0x100,
					16).substring(1));
		}

		return finalHexString.toString();
	}

	/**
	 * Gives a label for log lines only; unlisted codes such as -1 or 123 return null, which shows
	 * as "null" in the log.
	 */
	static String describeResponseCode(RechargeHelper rechargeHelper, int responseCode) {

		String responseString = null;

		switch (responseCode) {

		case 0:

			responseString = "RESPONSE_ONLINE_PAYMENT_SUCCESSFUL";

			break;

		case 101:

			responseString = "RESPONSE_INTERNAL_SERVER_ERROR";

			break;

		case 103:

			responseString = "RESPONSE_ONLINE_PAYMENT_INVALID_PIN";

			break;

		case 124:

			responseString = "RESPONSE_ONLINE_PAYMENT_CURRENCY_UNMATCHED";

			break;

		case 125:

			responseString = "RESPONSE_ONLINE_PAYMENT_DUPLICATE_PAYMENT_REQUEST";

			break;

		case 108:

			responseString = "RESPONSE_INVALID_PASSWORD";

			break;

		case 109:

			responseString = "RESPONSE_INVALID_USER";

			break;

		case 110:

			responseString = "RESPONSE_NEW_NONCE_CREATED";

			break;

		case 114:

			responseString = "RESPONSE_ONLINE_PAYMENT_INVALID_PARAM";

			break;
		case 106:

			responseString = "RESPONSE_INVALID_NONCE";

			break;

		case 105:

			responseString = "RESPONSE_ONLINE_PAYMENT_INSUFFICIENT_PARAM";

			break;

		case 118:

			responseString = "RESPONSE_PAYMENT_SUCCESSFUL";

			break;

		case 121:

			responseString = "RESPONSE_COUNT_NOT_WITHIN_VALID_RANGE";

			break;

		case 120:

			responseString = "RESPONSE_PAYMENT_FAILURE";

			break;

		case 122:

			responseString = "RESPONSE_RECHARGE_HISTORY_FOUND";

			break;

		case 119:

			responseString = "RESPONSE_INVALID_SERIAL_CARD_NO";

			break;
		}

		return responseString;
	}

	/**
	 * Holds the nonce step's outcome: statusCode starts at -1, and a null nonce means the signed
	 * request cannot be made.
	 */
	private static final class NonceResponse {

		public String nonce;

		/*
		 * Response status code from server.
		 */
		public int statusCode;
	}

}
