/*
 * Lets the user share their referral link through Facebook in three ways: a link post through the
 * share button, an app invite that logs in first when no valid access token exists, or a
 * plain-text message sent to one installed app, with its store page opened otherwise. All Facebook
 * login and share results come back through onActivityResult into one callback manager that the
 * listeners and callbacks registered with. After a post that returns an id, ReferralRequestTask
 * reports the share to the referral server in two rounds: the first fetches a nonce, the second
 * repeats the call with a password derived from it. The activity closes itself once an action has
 * started.
 */
package com.elvalio.itelmobiledialer.invite;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareButton;
import com.facebook.share.widget.ShareDialog;
import com.elvalio.itelmobiledialer.dialer.ReferralActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.ivitta_apps_limited.hya.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;

public class FacebookSharingActivity extends Activity {

    /**
     * Sent as the password parameter; after the first round it holds the md5Hex result.
     */
    private String password = "abc";
    private String nonce = "";
    /**
     * 1 until a nonce has been fetched, then 0 for the life of this activity, so later tasks skip
     * the nonce round and reuse the stored password and nonce.
     */
    private int stage = 1;
    private String requestUrl ="";


    /**
     * Link placed in every share, taken from the branchLink extra or from referralLink when the
     * extra is absent.
     */
    String branchLink = "";

    // First run fetches a nonce, then repeats the request with the derived password.
    final class ReferralRequestTask extends AsyncTask {

        /**
         * Kept so the second round can resend exactly the same payload.
         */
        private String payload = "";
        @Override
        protected Object doInBackground(Object... params) {
            // Callers pass a String array, so the varargs array can be cast; element 0 holds
            // contact and referrer joined by ";;".
            String[] uri = (String[]) params;

            System.out.println("ami58 "+uri[0]);
            payload = uri[0];

            String responseString = "";

            // The -1 limit keeps trailing empty parts. "FB:Share;;" splits into "FB:Share" and "",
            // so index 1 exists even when there is no referrer; without the limit, index 1 would
            // throw and the task would return null.
            String[] eachpayload = payload.split(";;", -1);
            try {
               // Contact, referrer and username are URL-encoded, while password and nonce are
               // appended unchanged.
               requestUrl = SIPProvider.getStunInfo().referralServerUrl + "api/referralAPI.jsp?" +
                       "contact="+URLEncoder.encode(eachpayload[0], "UTF-8")+"&referrer="+URLEncoder.encode(eachpayload[1], "UTF-8")+"&user="+URLEncoder.encode(ReferralActivity.savedUsername, "UTF-8")+"&password="+password+"&nonce="+nonce+"&actionType=ConfirmInvite";

                URL url = new URL(requestUrl);

                HttpURLConnection urlConnection = (HttpURLConnection) url
                        .openConnection();

                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder out = new StringBuilder();
                    String newLine = System.getProperty("line.separator");
                    String line;
                    while ((line = in.readLine()) != null) {
                        out.append(line);
                        out.append(newLine);
                    }
                    in.close();
                    // Lines are rejoined with the platform separator and then trimmed, so a
                    // one-line reply loses its trailing newline.
                    responseString = out.toString().trim();
                } finally {
                    urlConnection.disconnect();
                }

            } catch (Exception e) {
                Log.v("ERROR at doInBackground", e.getMessage(), e);
                // Any failure, from a short payload to a network error, yields null, which
                // onPostExecute skips without retrying.
                responseString = null;
            }
            return responseString;
        }


        @Override
        protected void onPreExecute() {
            if (stage == 1){
                password = "abc";
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            String CTLDBResponse = "";
            // This local shadows the field; the field is set explicitly through
            // FacebookSharingActivity.this.
            String nonce = "";

            if (result != null){
                CTLDBResponse = ((String)result).trim();

                try {
                    if (stage == 1){
                        System.out.println("APIResponseForNonce" + CTLDBResponse);
                        String[] tempArray = CTLDBResponse.split("=");
                        // Takes the part after the first "=" and drops one leading and two
                        // trailing characters, so a part such as "k7"; becomes k7. A reply with no
                        // "=" throws here, and the exception is only printed.
                        nonce = tempArray[1];
                        nonce = nonce.substring(1, nonce.length()-2);
                        System.out.println("nonce = " + nonce);
                        ((FacebookSharingActivity) FacebookSharingActivity.this).nonce = nonce;
                        password = ReferralActivity.md5Hex(ReferralActivity.savedUsername, ReferralActivity.savedPassword, nonce);
                        // Setting stage before the repeat starts means its onPreExecute keeps the
                        // derived password and its onPostExecute takes the else branch, so the
                        // exchange stops after two requests.
                        stage = 0;
                        new ReferralRequestTask().execute(new String[]{payload});
                    } else {
                        System.out.println("APIResponseActual" + CTLDBResponse);
                    }

                }catch (Exception e){System.out.println("exceptionATPostExecute " + e.toString());}
            }
        }

    }

    ShareButton shareButton;

    private ShareLinkContent shareLinkContent;
    private AppInviteContent appInviteContent;

    private CallbackManagerImpl callbackManager;

    private TextView fbShareView;
    private TextView privateMessageButton;
    private TextView inviteNotificationButton;

    public boolean shareStarted;

    //things required for invitations
    static int pendingAction = 0;

    /** The user's referral link on the referral server. */
    static String referralLink(Activity context) {
        // Appends the saved username to the server base URL; with no saved username, the path ends
        // at referral/.
        return SIPProvider.getStunInfo().referralServerUrl + "referral/"
                + context.getSharedPreferences("MobileDialer", MODE_PRIVATE).getString("username", "");
    }

    /** The picture that goes with a shared link, on the referral server. */
    static String shareImageUrl() {
        return SIPProvider.getStunInfo().referralServerUrl + "512X512.png";
    }

    static void showToast(final FacebookSharingActivity context, String toastText)
    {
        Toast toast= Toast.makeText(context, toastText ,Toast.LENGTH_SHORT);
        toast.show();
    }

    static void shareLink(FacebookSharingActivity context)
    {
        // Only stores content on the button; nothing is posted here.
        context.shareButton.setShareContent(context.shareLinkContent);
    }

    static void inviteOrLogin(FacebookSharingActivity context)
    {
        // With a missing or expired token, a login starts instead. Its result reaches
        // LoginCallback through onActivityResult, and LoginCallback calls back here to show the
        // invite.
        if (AccessToken.getCurrentAccessToken() == null || AccessToken.getCurrentAccessToken().isExpired())
        {
            pendingAction = 2;
            LoginManager.getInstance()
                    .logInWithReadPermissions(context, Arrays.asList("public_profile", "user_friends", "email"));
        }
        else
        {
            if (AppInviteDialog.canShow())
            {
                new AppInviteDialog(context).show(context.appInviteContent);
            }
            else
            {
                Toast.makeText(context, "Invitation cannot be sent.", Toast.LENGTH_SHORT).show();
            }
            context.finish();
        }
    }

    static void shareViaMessenger(FacebookSharingActivity context)
    {
        boolean appInstalled = false;
        PackageManager packageManager = context.getApplicationContext().getPackageManager();

        try
        {
            // Throws NameNotFoundException when the package is not installed; reaching the next
            // line means it is installed.
            packageManager.getPackageInfo("com.facebook.orca", PackageManager.GET_ACTIVITIES);
            appInstalled = true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            appInstalled = false;
        }

        if (appInstalled)
        {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.setPackage("com.facebook.orca");
            // The text is sms_content with every "name" replaced by the app name, followed by a
            // blank line and the link.
            i.putExtra(Intent.EXTRA_TEXT, context.getString(com.ivitta_apps_limited.hya.R.string.sms_content).replaceAll("name",context.getString(R.string.app_name)) + "\n\n" + context.branchLink);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(i);
        }
        else
        {
            try
            {
                // Opens the app's store page; if nothing handles that scheme, the catch opens the
                // same page on the web.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.facebook.orca")));
            }
            catch (ActivityNotFoundException ex)
            {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.facebook.orca")));
            }
        }

        context.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Passes login and share results to the callback manager; without this, LoginCallback and
        // the share callbacks would never run.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        FacebookSdk.sdkInitialize(getApplicationContext());

        setContentView(com.ivitta_apps_limited.hya.R.layout.activity_facebook);

        Intent intent = getIntent();
        branchLink = intent.getStringExtra("branchLink");
        // Without a link of its own, the user's referral link is shared.
        if (branchLink == null) {
            branchLink = referralLink(this);
        }
        System.out.println("facebookBranchLink = " + branchLink);

        shareStarted = false;

        //shareButton
        shareButton = (ShareButton) FacebookSharingActivity.this.findViewById(com.ivitta_apps_limited.hya.R.id.imageButtonFBShare);
        shareButton.setBackgroundResource(com.ivitta_apps_limited.hya.R.drawable.btn_facebook_items_back);
        shareButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        //!Facebook SDK Initialization
        FacebookSdk.sdkInitialize(getApplicationContext());

        //required for invitations.
        callbackManager = new CallbackManagerImpl();
        {
            ShareDialog dialog = new ShareDialog(this);
            dialog.registerCallback(callbackManager, new ShareLogCallback(FacebookSharingActivity.this));
        }
        {
            LoginManager.getInstance()
                    .registerCallback(callbackManager, new LoginCallback(FacebookSharingActivity.this));
        }

        // Same id as shareButton, so the click listener and the share callback are attached to one
        // button.
        fbShareView = (TextView)findViewById(com.ivitta_apps_limited.hya.R.id.imageButtonFBShare);
        privateMessageButton = (TextView) findViewById(com.ivitta_apps_limited.hya.R.id.send_private_message_button);
        inviteNotificationButton = (TextView) findViewById(com.ivitta_apps_limited.hya.R.id.send_invite_notification_button);

        {
            AppInviteContent.Builder builder = new AppInviteContent.Builder();
            builder.setApplinkUrl(branchLink);
            builder.setPreviewImageUrl(shareImageUrl());
            appInviteContent = builder.build();
        }
        {
            // Default link content used by shareLink; ShareLinkClickListener builds an identical
            // one on each click.
            ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
            builder.setContentTitle(getString(R.string.app_name));
            builder.setContentDescription(getString(com.ivitta_apps_limited.hya.R.string.sms_content).replaceAll("name",getString(R.string.app_name)));
            builder.setContentUrl(Uri.parse( branchLink));
            builder.setImageUrl(Uri.parse(shareImageUrl()));
            shareLinkContent = builder.build();
        }

        fbShareView.setOnClickListener(new ShareLinkClickListener(FacebookSharingActivity.this));
        privateMessageButton.setOnClickListener(new MessengerClickListener(FacebookSharingActivity.this));
        inviteNotificationButton.setOnClickListener(new InviteClickListener(FacebookSharingActivity.this));

        // Results of posts from the button go to ShareRequestCallback, which reports a successful
        // post to the referral server.
        shareButton.registerCallback(callbackManager, new ShareRequestCallback(FacebookSharingActivity.this));
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Also runs on the first resume, but shareStarted is false until a share begins, so the
        // activity closes only when the user returns from a share.
        if (shareStarted)
        {
            shareStarted = false;
            finish();
        }
    }
}
