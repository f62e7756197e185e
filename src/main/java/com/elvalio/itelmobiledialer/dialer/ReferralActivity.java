/*
 * Shows the referral screen, where one shared click listener turns taps on the share rows and the
 * earnings button into actions: the mail row opens an email chooser and the SMS row opens
 * InviteFriendsActivity. On creation it loads the stored username and password from the
 * MobileDialer preferences into static fields. md5Hex is a static helper that builds a lowercase
 * hex MD5 digest from a realm, a user and a password. The back button leaves the screen, and the
 * home button relaunches RootActivity with a switch_to_home extra.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ivitta_apps_limited.hya.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ReferralActivity extends Activity {
	LinearLayout shareByFacebookLayout, shareByMailLayout, shareByTwitterLayout,
			shareBySmsLayout, shareByGoogleLayout, shareByLinkedinLayout;
	Button earningsButton;

	/**
	 * Static, so values read in onCreate stay reachable from other classes after this screen
	 * closes; each onCreate overwrites them, with an empty string for a missing key.
	 */
	public static String savedUsername = "", savedPassword = "";
	private SharedPreferences prefs;

	// MD5 of the combined credential string, as lowercase hex
	public static String md5Hex(String user, String password, String uriRealm) {
		// Hashed in the order realm, user, password, not in this method's parameter order.
		String hash = uriRealm + user + password;
		byte[] bpass = hash.getBytes();
		// Stays empty if hashing throws, so a failure returns an empty string instead of an
		// exception.
		String md5 = new String();
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.reset();
			md.update(bpass);
			byte[] d = md.digest();
			StringBuffer res = new StringBuffer();
			for (int i = 0; i < d.length; i++) {

				// Masking with 0xFF maps a signed byte to 0..255, so byte -1 gives "ff" rather
				// than "ffffffff".
				String shex = Integer.toHexString(d[i] & 0xFF);

				// Pads one-digit values so each byte takes two characters: 0x0A gives "a", padded
				// to "0a", and the 16-byte digest always yields 32 characters.
				if (shex.length() == 1)
					res.append('0');
				res.append(shex);
			}
			md5 = res.toString();
		} catch (Exception e) {
		}
		return md5;
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_referral);

		prefs = getSharedPreferences("MobileDialer", MODE_PRIVATE);
		boolean remember = RootActivity.remember;
		savedUsername = prefs.getString("username", "");
		savedPassword = prefs.getString("password", "");

		// Log the SHA hash of each signing certificate
		try {
			PackageInfo info = getPackageManager().getPackageInfo(
					getPackageName(), PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.d("KeyHash",
						Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.d("KeyHash", e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			Log.d("KeyHash", e.getMessage());
		}

		findViewById(R.id.back).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		findViewById(R.id.home).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Finishing after the launch takes this screen off the back stack, so pressing
				// back from home does not return here.
				Intent intent = new Intent(ReferralActivity.this, RootActivity.class);
				intent.putExtra("switch_to_home", "switch_to_home");
				startActivity(intent);
				finish();
			}
		});

		shareByFacebookLayout = (LinearLayout) findViewById(R.id.share_by_facebook);
		shareBySmsLayout = (LinearLayout) findViewById(R.id.share_by_sms);
		shareByMailLayout = (LinearLayout) findViewById(R.id.share_by_mail);
		shareByGoogleLayout = (LinearLayout) findViewById(R.id.share_by_google);
		shareByTwitterLayout = (LinearLayout) findViewById(R.id.share_by_twitter);
		shareByLinkedinLayout = (LinearLayout) findViewById(R.id.share_by_linkedin);

		earningsButton = (Button) findViewById(R.id.button_earnings);

		// One listener serves all seven views and dispatches on the tapped view's id.
		OnClickListener onClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.share_by_facebook:
					break;

				case R.id.share_by_mail:
					// ACTION_SENDTO with a mailto URI and an empty address offers only apps that
					// handle mailto and leaves the recipient blank.
					Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
							"mailto", "", null));
					i.putExtra(
							Intent.EXTRA_SUBJECT,
							"Hya!");
					i.putExtra(
							Intent.EXTRA_TEXT,
							Html.fromHtml(getString(R.string.email_content_with_company_link)));
					startActivity(Intent.createChooser(i, "Send email..."));
					break;

				case R.id.share_by_google:
					break;

				case R.id.share_by_twitter:
					break;

				case R.id.share_by_linkedin:
					break;

				case R.id.button_earnings:
					break;

				case R.id.share_by_sms:
					Intent smsIntent = new Intent(ReferralActivity.this,
							InviteFriendsActivity.class);
					startActivity(smsIntent);
					break;

				default:
					break;
				}

			}
		};

		shareByFacebookLayout.setOnClickListener(onClickListener);
		shareByMailLayout.setOnClickListener(onClickListener);

		shareBySmsLayout.setOnClickListener(onClickListener);
		shareByGoogleLayout.setOnClickListener(onClickListener);
		shareByTwitterLayout.setOnClickListener(onClickListener);
		shareByLinkedinLayout.setOnClickListener(onClickListener);
		earningsButton.setOnClickListener(onClickListener);
	}

	@Override
	protected final void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public final void onStart() {
		super.onStart();
	}

	@Override
	public final void onNewIntent(Intent intent) {
		// Replaces the stored intent so later getIntent calls see the newest launch when the
		// activity is reused instead of recreated.
		setIntent(intent);
	}
}
