/*
 * Shows and edits the stored user's profile (name, date of birth, e-mail, gender and picture) and
 * keeps it in step with a profile web service. On creation the form is filled from values cached
 * in shared preferences. A background FetchProfileTask then asks the service for a nonce and posts
 * an MD5 digest of nonce, username and password to get the profile. It reports back through a
 * local broadcast, which the activity's receiver hands to showProfileInfo, and that method also
 * refreshes the cache. Saving validates the form in onClick and runs UpdateProfileTask, which uses
 * the same nonce-then-digest exchange and broadcasts success or failure. The progress dialog
 * field, selfRef and the "PROFILE_INTENT_FILTER" action are shared by the tasks and the receiver,
 * so the receiver and selfRef must be set up before either task starts.
 */
package com.elvalio.itelmobiledialer.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ivitta_apps_limited.hya.R;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ContactPhotoLoader;
import com.elvalio.itelmobiledialer.util.ImagePickerHelper;
import com.elvalio.itelmobiledialer.util.ProfileCallback;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import entity.StringBody;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileActivity extends Activity implements ProfileCallback {

    /**
     * Built when the activity object is constructed, before onCreate runs, so
     * SIPProvider.getStunInfo() must already return server info at that point. Every request in
     * both tasks posts to this one address and names its operation through its form parts.
     */
    private final String WEBSERVICE_URL = SIPProvider.getStunInfo().profileServerUrl + "service/profilePictureHandler.do";

    /**
     * Shared by onCreate, showProgress and hideProgress; hideProgress sets it back to null, so a
     * second dismiss does nothing.
     */
    private ProgressDialog progressDialog;
    private ImageView profileImage;
    private EditText nameField;
    private TextView dobView;
    private EditText emailField;
    RadioGroup genderGroup;
    ImagePickerHelper imagePicker;
    /**
     * Set in onCreate before any task starts; the tasks use it as the context for
     * LocalBroadcastManager from their background threads.
     */
    private UserProfileActivity selfRef;

    /**
     * Saves the position of the checked radio button, not a gender code, in the separate "GENDER"
     * preferences file; onCreate reads that index back to pick a child of the group. commit()
     * writes synchronously on the UI thread.
     */
    RadioGroup.OnCheckedChangeListener genderListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            RadioButton rb = (RadioButton) genderGroup.findViewById(checkedId);
            // The index is the button's position among the group's children, so reordering the
            // layout changes which button a stored index selects.
            int checkedIndex = genderGroup.indexOfChild(rb);
            Log.e("ProfileActivty", "checkedIndex = " + checkedIndex);

            SharedPreferences sharedpreferences = getSharedPreferences("GENDER", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putInt("SAVED_RADIO_BUTTON_INDEX", checkedIndex);
            editor.commit();
        }
    };

    /**
     * The "MobileDialer" preferences opened in onCreate; they hold the credentials and cache the
     * last profile shown under the user_profile_* keys.
     */
    private SharedPreferences prefs;
    private BroadcastReceiver profileInfoReceiver;

    /**
     * Both are read once in onCreate with "" as the default, so they are never null when passed to
     * the tasks.
     */
    private String username;
    private String password;


    /**
     * Downloads the profile off the UI thread in two requests: getNonce, then getProfileInfo with
     * the digest. Results reach the screen only through broadcasts sent from the background
     * thread, which is why onPostExecute is empty.
     */
    private final class FetchProfileTask extends AsyncTask<String, Void, Integer> {
        @Override
        protected Integer doInBackground(String... params) {

            // Starts at -1 so an early return or a caught exception reports failure; params must
            // be in the order {url, username, password}.
            int errorCode = -1;
            try {
                String webServiceUrl = params[0];
                String username = params[1];
                String password = params[2];

                // Returns -1 without broadcasting anything.
                if (webServiceUrl == null || username == null) {
                    return errorCode;
                }

                NonceResult nonceResult = fetchNonce(webServiceUrl, username);
                // A missing nonce ends the fetch here, whether from no reply, a body that is not
                // JSON or a reply without the field. The failed broadcast makes the receiver close
                // the progress dialog and keep the cached values.
                if (nonceResult == null || nonceResult.nonce == null) {
                    sendFetchFailed();
                    return errorCode;
                }

                // The digest, not the stored password, goes in the password part, and the same
                // nonce is sent with it.
                NonceResult fetchProfileInfoResult = fetchProfileInfo(webServiceUrl, username, md5Hex(nonceResult.nonce, username, password), nonceResult.nonce);
                // onPostExecute ignores this value; all reporting has already happened through
                // broadcasts.
                errorCode = fetchProfileInfoResult.errorCode;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return errorCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
        }

        /** Tells the screen the profile could not be fetched. */
        private void sendFetchFailed() {
            Intent intent = new Intent("PROFILE_INTENT_FILTER");
            intent.putExtra("com.elvalio.itelmobiledialer.message.get_profile_successful", "failed");
            LocalBroadcastManager.getInstance(selfRef).sendBroadcast(intent);
        }

        /**
         * Posts getProfileInfo and, when the reply's errorCode is 0, copies profileInfo into a
         * success broadcast. Missing fields fall back to "" for strings and -1 for gender, and
         * showProfileInfo treats -1 as no choice. The returned errorCode is set only on success;
         * otherwise it keeps NonceResult's default, and a JSON error returns null.
         */
        private NonceResult fetchProfileInfo(String webServiceUrl, String username, String password, String nonce) {
            Log.d("profile-test", "**********Inside infoFetchRequestHttpPost ************");
            NonceResult ret = new NonceResult();
            HttpResponse response;
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(webServiceUrl);
                MultipartEntity multipartEntity = new MultipartEntity();
                multipartEntity.addPart("requesttype", new StringBody("getProfileInfo"));
                multipartEntity.addPart("username", new StringBody(username));
                multipartEntity.addPart("nonce", new StringBody(nonce));
                multipartEntity.addPart("password", new StringBody(password));
                multipartEntity.addPart("contentType", new StringBody("json"));
                httpPost.setEntity(multipartEntity);
                response = httpClient.execute(httpPost);
            } catch (Exception e1) {
                Log.e("profile-test", "Exeption while http execute of infoupdateRequestHttpPost " + e1);
                e1.printStackTrace();
                response = null;
            }
            // No reply or an empty body counts as failure and is reported at once.
            if (response == null || response.getEntity() == null) {
                Log.e("profile-test", "responseEntity is null");
                sendFetchFailed();
                return ret;
            }
            try {
                // An IOException or ParseException while reading the body goes to the outer
                // catches below, which neither broadcast nor change ret.
                String data = EntityUtils.toString(response.getEntity());
                Log.d("profile-test", "[getProfileRequestHttpPost] Response before parsing " + data.trim());
                ret = new NonceResult();
                int errorCode = -1;

                try {
                    JSONObject mainObject = new JSONObject(data.trim());
                    // A reply without errorCode is treated as failure (-1).
                    errorCode = mainObject.has("errorCode") ? mainObject.getInt("errorCode") : -1;

                    if (errorCode == 0) {
                        // getJSONObject throws if profileInfo is absent; the catch below turns
                        // that into a failure broadcast and a null result.
                        JSONObject profileObject = mainObject.getJSONObject("profileInfo");
                        Log.i("profile-test", "profileObject " + profileObject.toString());
                        String name = profileObject.has("name") ? profileObject.getString("name") : "";
                        String email = profileObject.has("emailID") ? profileObject.getString("emailID") : "";
                        String dob = profileObject.has("dateOfBirth") ? profileObject.getString("dateOfBirth") : "";
                        int gender = profileObject.has("gender") ? profileObject.getInt("gender") : -1;

                        Intent intent = new Intent("PROFILE_INTENT_FILTER");
                        intent.putExtra("com.elvalio.itelmobiledialer.message.get_profile_successful", "success");


                        intent.putExtra("name", name);
                        intent.putExtra("email", email);
                        intent.putExtra("gender", gender);
                        intent.putExtra("dob", dob);
                        // The receiver reads these four extras by the same keys; gender travels as
                        // an int.
                        LocalBroadcastManager.getInstance(selfRef).sendBroadcast(intent);
                        ret.errorCode = errorCode;


                    }
                } catch (JSONException jE) {
                    jE.printStackTrace();
                    errorCode = -1;
                    ret = null;
                }
                // Any code but 0 is a failure the screen hears of, the server's own codes too.
                if (errorCode != 0) {
                    sendFetchFailed();
                }

            } catch (ParseException jE) {
                jE.printStackTrace();
            } catch (IOException jE) {
                jE.printStackTrace();
            }
            return ret;
        }


        /**
         * Posts getNonce with only the username. It returns null when there is no reply or the
         * body is not JSON. Otherwise it returns a NonceResult whose nonce stays null if the field
         * is missing and whose errorCode keeps the default 0 when the reply gives none.
         */
        private NonceResult fetchNonce(String webserviceAddress, String username) {
            Log.d("profile-test", "**********Inside get nonce new in unse profile 2************");
            NonceResult ret = null;
            HttpResponse response;
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(webserviceAddress);
                MultipartEntity multipartEntity = new MultipartEntity();
                multipartEntity.addPart("requesttype", new StringBody("getNonce"));
                multipartEntity.addPart("username", new StringBody(username));
                multipartEntity.addPart("contentType", new StringBody("json"));
                httpPost.setEntity(multipartEntity);
                response = httpClient.execute(httpPost);
            } catch (Exception e1) {
                Log.e("profile-test", "[getNonceHttpPost] Exeption while http execute of get nonce" + e1);
                e1.printStackTrace();
                response = null;
            }
            if (response == null || response.getEntity() == null) {
                Log.e("profile-test", "[getNonceHttpPost] responseEntity is null");
                return ret;
            }
            try {
                String data = EntityUtils.toString(response.getEntity());
                Log.e("profile-test", "[getNonceHttpPost] Response before parsing " + data.trim());
                ret = new NonceResult();
                JSONObject mainObject = new JSONObject(data.trim());
                if (mainObject.has("errorCode")) {
                    ret.errorCode = mainObject.getInt("errorCode");
                }
                if (mainObject.has("nonce")) {
                    ret.nonce = mainObject.getString("nonce");
                }
            } catch (JSONException jE) {
                ret = null;
            } catch (ParseException jE) {
                jE.printStackTrace();
            } catch (IOException jE) {
                jE.printStackTrace();
            }
            return ret;
        }

        /**
         * MD5 of the UTF-8 bytes of nonce + username + password, joined in that order, returned as
         * 32 lowercase hex digits.
         */
        private String md5Hex(String nonce, String username, String password) {
            String stringToBeMD5 = nonce + username + password;
            MessageDigest mdEnc = null;
            try {
                mdEnc = MessageDigest.getInstance("MD5");
                mdEnc.update(stringToBeMD5.getBytes("UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            byte[] mdbytes = mdEnc.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < mdbytes.length; i++) {
                // Adding 0x100 forces a three-digit hex string whose leading 1 is then dropped,
                // which keeps leading zeros. Byte 0x0A gives 266, "10a", then "0a"; byte 0xFF (-1
                // signed, masked to 255) gives 511, "1ff", then "ff".
                hexString.append(Integer.toString((mdbytes[i] & 0xFF) + 0x100, 16).substring(1));
            }
            return hexString.toString();
        }
    }

    /**
     * Sends the edited fields off the UI thread. onPreExecute shows the progress dialog,
     * doInBackground gets a nonce and posts the update, and onPostExecute broadcasts the outcome
     * for the receiver to show as a toast. params must be in the order {url, username, password,
     * name, email, gender, dob}.
     */
    private final class UpdateProfileTask extends AsyncTask<String, Void, Integer> {
        @Override
        protected Integer doInBackground(String... params) {

            int errorCode = -1;
            try {
                String webServiceUrl = params[0];
                String username = params[1];
                String password = params[2];
                if (webServiceUrl != null && username != null) {
                    // If no nonce comes back, the update is never posted and errorCode stays -1,
                    // so the user sees the failure toast.
                    NonceResult nonceResult = fetchNonce(webServiceUrl, username);
                    if (nonceResult != null && nonceResult.nonce != null) {
                        String name = params[3];
                        String email = params[4];
                        String gender = params[5];
                        String dob = params[6];
                        NonceResult infoUpdateResult = sendProfileUpdate(webServiceUrl, username, md5Hex(nonceResult.nonce, username, password), nonceResult.nonce, name, email, gender, dob);
                        errorCode = infoUpdateResult.errorCode;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return errorCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Only an errorCode of 0 from the service counts as success; the -1 defaults and any
            // other server code send "failed". Unlike the fetch task, this task broadcasts from
            // the UI thread.
            int successCode = 0x0;
            if (result == successCode) {
                Intent intent = new Intent("PROFILE_INTENT_FILTER");
                intent.putExtra("com.elvalio.itelmobiledialer.message.update_profile_successful", "success");
                LocalBroadcastManager.getInstance(selfRef).sendBroadcast(intent);
            } else {
                Intent intent = new Intent("PROFILE_INTENT_FILTER");
                intent.putExtra("com.elvalio.itelmobiledialer.message.update_profile_successful", "failed");
                LocalBroadcastManager.getInstance(selfRef).sendBroadcast(intent);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the dialog is up before any request;
            // the receiver's hideProgress closes it when the outcome broadcast arrives.
            showProgress(UserProfileActivity.this);
        }

        /**
         * Marks the post as an update with updateData=1 rather than a requesttype part. Each
         * optional field is added only when non-null, and the value passed as nationality is sent
         * as the dateOfBirth part.
         */
        private NonceResult sendProfileUpdate(String webServiceUrl, String username, String password, String nonce, String name, String email, String gender, String nationality) {
            Log.d("profile-test", "**********Inside infoupdateRequestHttpPost ************");
            NonceResult ret = new NonceResult();
            // A reply that gives no code of its own is a failure.
            ret.errorCode = -1;
            HttpResponse response;
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(webServiceUrl);
                MultipartEntity multipartEntity = new MultipartEntity();
                multipartEntity.addPart("updateData", new StringBody("1"));
                multipartEntity.addPart("username", new StringBody(username));
                multipartEntity.addPart("nonce", new StringBody(nonce));
                multipartEntity.addPart("password", new StringBody(password));
                if (name != null) {
                    multipartEntity.addPart("name", new StringBody(name));
                    Log.e("profile-test", "Optional info name : " + name);
                }
                if (email != null) {
                    multipartEntity.addPart("emailID", new StringBody(email));
                    Log.e("profile-test", "Optional info emailID : " + email);
                }
                if (gender != null) {
                    multipartEntity.addPart("gender", new StringBody(gender));
                    Log.e("profile-test", "Optional info nationality : null");
                }
                if (nationality != null) {
                    multipartEntity.addPart("dateOfBirth", new StringBody(nationality));
                    Log.e("profile-test", "Optional info dateOfBirth : " + nationality);
                }
                multipartEntity.addPart("contentType", new StringBody("json"));
                httpPost.setEntity(multipartEntity);
                response = httpClient.execute(httpPost);
            } catch (Exception e1) {
                Log.e("profile-test", "Exeption while http execute of infoupdateRequestHttpPost " + e1);
                e1.printStackTrace();
                response = null;
            }
            if (response.getEntity() == null) {
                Log.e("profile-test", "responseEntity is null");
                return ret;
            }
            try {
                String data = EntityUtils.toString(response.getEntity());
                Log.d("profile-test", "Response before parsing " + data.trim());
                try {
                    JSONObject mainObject = new JSONObject(data.trim());
                    // Only a reply that carries errorCode changes the -1 set above; a body that is
                    // not JSON is ignored and leaves -1.
                    if (mainObject.has("errorCode")) {
                        ret.errorCode = mainObject.getInt("errorCode");
                    }
                } catch (JSONException jE) {
                }
            } catch (ParseException jE) {
                jE.printStackTrace();
            } catch (IOException jE) {
                jE.printStackTrace();
            }
            return ret;
        }

        /**
         * Same digest as FetchProfileTask.md5Hex: nonce, username and password joined, hashed with
         * MD5 and hex-encoded with two digits per byte.
         */
        private String md5Hex(String nonce, String username, String password) {
            String stringToBeMD5 = nonce + username + password;
            MessageDigest mdEnc = null;
            try {
                mdEnc = MessageDigest.getInstance("MD5");
                mdEnc.update(stringToBeMD5.getBytes("UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            byte[] mdbytes = mdEnc.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < mdbytes.length; i++) {
                hexString.append(Integer.toString((mdbytes[i] & 0xFF) + 0x100, 16).substring(1));
            }
            return hexString.toString();
        }

        /**
         * Same getNonce request as in FetchProfileTask: returns null for no reply or a body that
         * is not JSON, otherwise copies nonce and errorCode when present.
         */
        private NonceResult fetchNonce(String webserviceAddress, String username) {
            Log.d("profile-test", "**********Inside get nonce in User profile************");
            NonceResult ret = null;
            HttpResponse response;
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(webserviceAddress);
                MultipartEntity multipartEntity = new MultipartEntity();
                multipartEntity.addPart("requesttype", new StringBody("getNonce"));
                multipartEntity.addPart("username", new StringBody(username));
                multipartEntity.addPart("contentType", new StringBody("json"));
                httpPost.setEntity(multipartEntity);
                response = httpClient.execute(httpPost);
            } catch (Exception e1) {
                Log.e("profile-test", "Exeption while http execute of get nonce" + e1);
                e1.printStackTrace();
                response = null;
            }
            if (response == null || response.getEntity() == null) {
                Log.e("profile-test", "responseEntity is null");
                return ret;
            }
            try {
                String data = EntityUtils.toString(response.getEntity());
                Log.d("profile-test", "Response before parsing " + data.trim());
                JSONObject mainObject;
                try {
                    mainObject = new JSONObject(data.trim());
                    ret = new NonceResult();
                    if (mainObject.has("errorCode")) {
                        ret.errorCode = mainObject.getInt("errorCode");
                    }
                    if (mainObject.has("nonce")) {
                        ret.nonce = mainObject.getString("nonce");
                    }
                } catch (JSONException jE) {
                    jE.printStackTrace();
                    ret = null;
                }
            } catch (ParseException jE) {
                jE.printStackTrace();
            } catch (IOException jE) {
                jE.printStackTrace();
            }
            return ret;
        }
    }

    /**
     * Carries a nonce and an error code between the request helpers of both tasks. errorCode
     * starts at Java's default of 0, so helpers that need failure by default set -1 themselves.
     */
    private static final class NonceResult {
        public String nonce;
        public int errorCode;

        NonceResult() {
        }
    }

    /**
     * Takes the activity explicitly and stores the dialog in the shared field so hideProgress can
     * close it; setCancelable(true) lets the back key dismiss it.
     */
    static void showProgress(UserProfileActivity upa) {
        upa.progressDialog = ProgressDialog.show(upa, "", "Please wait..", true);
        upa.progressDialog.setCancelable(true);
    }

    /**
     * Reloads the stored profile picture into the image view and keeps the current image when
     * decoding returns null.
     */
    static void loadProfileImage(UserProfileActivity upa) {
        File file = ProfilePictureHelper.getProfileImageFile(null);
        Bitmap src = null;
        String filePath = file.getAbsolutePath();
        // Before the view has been laid out, getHeight and getWidth return 0, and
        // decodeSampledBitmap receives those zeros.
        int reqHeight = upa.profileImage.getHeight();
        int reqWidth = upa.profileImage.getWidth();
        src = ProfilePictureHelper.decodeSampledBitmap(filePath, reqHeight, reqWidth);
        if (src != null) {
            upa.profileImage.setImageBitmap(src);
        }
    }

    /**
     * The null check and reset make a second call do nothing, which matters because both branches
     * of the receiver call this.
     */
    static void hideProgress(UserProfileActivity upa) {
        if (upa.progressDialog != null) {
            upa.progressDialog.dismiss();
            upa.progressDialog = null;
        }
    }

    /**
     * Fills the form from a successful fetch and writes each value into the user_profile_* cache
     * that onCreate shows on the next start. Any text that contains "null" anywhere, such as the
     * literal text "null", is shown and cached as empty.
     */
    static void showProfileInfo(final UserProfileActivity upa, String name, String dob, String emailID,
                                int gender) {
        Log.i("profile-test", "***showProfileInfo n " + name + " dob " + dob
                + " mailid " + emailID + " gender " + gender);
        if (name != null && name.contains("null") == false) {
            upa.nameField.setText(name);
            upa.prefs.edit().putString("user_profile_name", name).apply();
        } else {
            upa.nameField.setText("");
            upa.prefs.edit().putString("user_profile_name", "").apply();
        }

        if (dob != null && dob.contains("null") == false) {
            upa.dobView.setText(dob);
            upa.prefs.edit().putString("user_profile_dob", dob).apply();
        } else {
            upa.dobView.setText("");
            upa.prefs.edit().putString("user_profile_dob", "").apply();
        }

        if (emailID != null && emailID.contains("null") == false) {
            upa.emailField.setText(emailID);
            upa.prefs.edit().putString("user_profile_email", emailID).apply();
        } else {
            upa.emailField.setText("");
            upa.prefs.edit().putString("user_profile_email", "").apply();
        }
        // Only 1 and 0 change the selection and the cache, so -1 for a missing gender leaves both
        // as they were. Checking a button also fires genderListener, which updates the saved
        // index.
        if (gender == 1) {
            RadioButton rb2 = upa.findViewById(R.id.male);
            rb2.setChecked(true);
            upa.prefs.edit().putInt("user_profile_gender", 1).apply();
        } else if (gender == 0) {

            RadioButton rb2 = upa.findViewById(R.id.female);
            rb2.setChecked(true);
            upa.prefs.edit().putInt("user_profile_gender", 0).apply();
        }
    }

    /**
     * Gets the chosen image as a ProfileCallback and ignores a null uri. Otherwise it hands the
     * image view, the stored credentials and a UserProfileCallback to
     * ProfilePictureHelper.uploadProfilePicture; any exception thrown there is only logged.
     */
    public final void onImagePicked(Uri uri) {
        Log.i("profile-test", "[UserProfileActivity] onImagePicked ");
        if (uri != null) {
            try {
                ProfilePictureHelper profileHelper = new ProfilePictureHelper(this);
                UserProfileCallback cbObj = new UserProfileCallback(this);
                profileHelper.uploadProfilePicture(this.profileImage,
                        this.username, this.password, this, uri, cbObj);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the picked date into dobView as day, English month name and year, the same "dd MMMM
     * yyyy" shape that onClick parses back.
     */
    private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            int day = dayOfMonth;

            // monthOfYear is zero-based, like the array from getMonths(), so index 2 gives
            // "March". Locale.ENGLISH keeps the name readable by the English-locale parser in
            // onClick whatever the device language.
            String monthName = new DateFormatSymbols(Locale.ENGLISH).getMonths()[monthOfYear];
            System.out.println("monthName = " + monthName);

            // Converts the zero-based month to 1..12.
            int month = 1 + monthOfYear;

            int age = year;

            // Single-digit days are written without a leading zero; the "dd" parser in onClick
            // still reads them.
            dobView.setText(day + " " + monthName + " " + age);

            String dobMonth = "";
            if (monthOfYear < 10)
                dobMonth = "0" + month;
            else
                dobMonth = String.valueOf(month);

            String dobDay = "";
            if (day < 10)
                dobDay = "0" + day;
            else
                dobDay = String.valueOf(day);

            String dobYear = String.valueOf(year);
        }

    };


    /**
     * Forwards every activity result to imagePicker without filtering; matching the request code
     * is left to handleActivityResult.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("profile-test", "[UserProfileActivity], onActivityResult");
        imagePicker.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dispatches on the clicked view's id: save validates and uploads, cancel closes the screen,
     * and the date view opens the picker.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.profileSave:
                String n = nameField.getText().toString();
                String mail_id = emailField.getText().toString();
                String dob = ((TextView) findViewById(R.id.userDateOfBirth)).getText().toString();
                RadioButton rb = (RadioButton) findViewById(R.id.male);
                // Gender is sent as "1" only when the male button is checked; female or no
                // selection both send "0".
                String selectedGender = "1";
                if (rb.isChecked() == false) {
                    selectedGender = "0";
                }
                Log.e("user_dateOfBirth", "" + dob);
                Boolean dobBefore = false;
                try {
                    // Checks that the displayed date is strictly before today. Both dates are
                    // formatted to ddMMyyyy and parsed back, which drops the time of day, so equal
                    // results mean the same calendar day.
                    DateFormat originalFormat = new SimpleDateFormat(
                            "dd MMMM yyyy", Locale.ENGLISH);
                    SimpleDateFormat targetFormat = new SimpleDateFormat("ddMMyyyy");
                    String formattedDate = targetFormat
                            .format(originalFormat.parse(dob));
                    Date date = targetFormat.parse(formattedDate);
                    Log.e("formattedDate", "" + formattedDate);
                    String current = targetFormat.format(System.currentTimeMillis());
                    Date d1 = targetFormat.parse(current);
                    Log.e("currentdDate", "" + current);

                    try {
                        Date dateobj1 = targetFormat.parse(formattedDate);
                        Date dateobj2 = targetFormat.parse(current);

                        // Only an earlier date sets dobBefore; today and future dates each show
                        // their own toast and leave it false.
                        if (dateobj1.before(dateobj2)) {
                            dobBefore = true;
                        } else if (dateobj1.equals(dateobj2)) {
                            Toast.makeText(getApplicationContext(), "Selected date cannot be equal to current date!", Toast.LENGTH_LONG).show();
                            dobBefore = false;
                        } else {
                            Toast.makeText(getApplicationContext(), "Date of birth cannot be greater then current date!", Toast.LENGTH_LONG).show();
                            dobBefore = false;
                        }
                    } catch (ParseException e) {

                        // ParseException here is the imported org.apache.http class; a
                        // java.text.ParseException from the parses above goes to the outer catch
                        // instead, leaving dobBefore false.
                        e.printStackTrace();
                    }


                } catch (Exception ex) {
                    // An empty or unparseable date, for example before any date is picked, ends
                    // here with dobBefore still false, which sends the form to the invalid-input
                    // toast.
                    ex.printStackTrace();
                }
                // Checks run in order: empty name, empty e-mail, then the e-mail pattern together
                // with the date; the update task starts only when all pass.
                if (nameField.getText().toString().equals("")) {
                    Toast.makeText(this, "Name cannot be empty.", Toast.LENGTH_SHORT).show();
                } else if (mail_id.equals("")) {
                    Toast.makeText(this, "E-mail cannot be empty.", Toast.LENGTH_SHORT).show();
                } else if (Pattern
                        .compile(
                                "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")
                        .matcher(mail_id).matches() && dobBefore
                        && !nameField.getText().toString().equals("")) {
                    // Reached only when the e-mail matches the pattern above, which needs the
                    // domain to end in a dot and two or more letters, and the date is before
                    // today. The array order must match the param indices UpdateProfileTask reads.
                    new UpdateProfileTask().execute(
                            new String[]{WEBSERVICE_URL,
                                    this.username, this.password,
                                    n, mail_id, selectedGender, dob});
                } else {
                    // One message covers both a bad e-mail and a bad date, and it may follow a
                    // date toast from the check above.
                    Toast.makeText(
                            this,
                            "Invalid E-mail Addresss or date of birth.Please enter E-mail or date of birth in correct format.",
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.profileCancel:
                finish();
                break;
            case R.id.userDateOfBirth:
                // Id 1 is the only id onCreateDialog builds; Activity.showDialog creates the
                // dialog on first use and reuses the same instance afterwards.
                showDialog(1);
                break;
            default:
                break;
        }

    }

    @Override
    protected final Dialog onCreateDialog(int id) {
        // Any id other than 1 returns null.
        DatePickerDialog dialog = null;
        if (id == 1) {
            dialog = new DatePickerDialog(this,
                    dateListener, 1980, 1, 1);
        }
        return dialog;
    }

    @Override
    protected final void onStop() {
        super.onStop();
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById below.
        setContentView(R.layout.user_profile);
        // Created first, so onActivityResult always has a helper to forward results to.
        this.imagePicker = new ImagePickerHelper(UserProfileActivity.this, this);

        this.prefs = this.getApplicationContext().getSharedPreferences(
                "MobileDialer", Context.MODE_PRIVATE);
        // Credentials default to "", so a missing account still starts the fetch, which then sends
        // an empty username.
        this.username = prefs.getString("username", "");
        this.password = prefs.getString("password", "");

        ImageButton connectButton = (ImageButton) findViewById(R.id.connectFB);

        this.nameField = (EditText) findViewById(R.id.userName);
        this.dobView = (TextView) findViewById(R.id.userDateOfBirth);
        this.emailField = (EditText) findViewById(R.id.userEmail);

        genderGroup = (RadioGroup) findViewById(R.id.genderSelection);
        // The listener is attached before the saved index is restored, so restoring it fires the
        // listener and rewrites the same index.
        genderGroup.setOnCheckedChangeListener(genderListener);

        SharedPreferences sharedPreferences = getSharedPreferences("GENDER", Context.MODE_PRIVATE);
        // With nothing saved, index 0, the group's first child, is checked.
        int savedButtonIndex = sharedPreferences.getInt("SAVED_RADIO_BUTTON_INDEX", 0);
        RadioButton rb = (RadioButton) genderGroup.getChildAt(savedButtonIndex);
        rb.setChecked(true);


        // Handles both tasks' outcomes by the key the broadcast carries: update results only show
        // a toast, and fetch results fill the form on success. A failed fetch just closes the
        // dialog and leaves the cached values shown.
        profileInfoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i("ProfileConfirmActivity", "Broadcast message received");
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    // The update key is checked first; every broadcast sent in this class carries
                    // only one of the two keys.
                    if (bundle
                            .containsKey("com.elvalio.itelmobiledialer.message.update_profile_successful")) {
                        hideProgress(UserProfileActivity.this);
                        String msgBody = bundle.getString("com.elvalio.itelmobiledialer.message.update_profile_successful");
                        if ("success".equals(msgBody)) {
                            Toast.makeText(UserProfileActivity.this,
                                    "Profile upload done", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(UserProfileActivity.this,
                                    "Profile upload failed", Toast.LENGTH_SHORT).show();
                        }
                    } else if (bundle
                            .containsKey("com.elvalio.itelmobiledialer.message.get_profile_successful")) {
                        hideProgress(UserProfileActivity.this);
                        String msgBody = bundle.getString("com.elvalio.itelmobiledialer.message.get_profile_successful");
                        if ("success".equals(msgBody)) {

                            String name = bundle.getString("name");
                            String email = bundle.getString("email");
                            // getInt would return 0 if the extra were missing, but the success
                            // broadcast always includes it.
                            int gender = bundle.getInt("gender");
                            String dob = bundle.getString("dob");
                            showProfileInfo(UserProfileActivity.this,
                                    name, dob, email, gender);
                        }
                    }
                }
            }
        };
        // Registered before FetchProfileTask starts so its first broadcast is not missed;
        // onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(profileInfoReceiver,
                new IntentFilter("PROFILE_INTENT_FILTER"));

        // Must be set before either task runs, because both tasks broadcast through it.
        selfRef = this;

        // Opened here directly rather than through showProgress; hideProgress closes it when the
        // fetch outcome arrives.
        progressDialog = ProgressDialog.show(UserProfileActivity.this, "", "Fetching profile", true);
        progressDialog.setCancelable(true);
        new FetchProfileTask().execute(new String[]{WEBSERVICE_URL,
                this.username, this.password});

        Bitmap src = null;
        profileImage = (ImageView) findViewById(R.id.imageView3);

        Log.i("profile-test", "showImage ");
        // The image falls back in order: the saved profile picture file, then the photo from
        // ContactPhotoLoader, then a bundled placeholder.
        File file = ProfilePictureHelper.getProfileImageFile(null);
        String filePath = "";
        if (file != null) {
            filePath = file.getAbsolutePath();
        }
        // Read in onCreate before layout, so both sizes are 0 here.
        int reqHeight = profileImage.getHeight();
        int reqWidth = profileImage.getWidth();
        Log.d("profile-test", "showImage filePath " + filePath);
        if (filePath != null) {
            src = ProfilePictureHelper.decodeSampledBitmap(filePath, reqHeight, reqWidth);
        }

        if (src != null) {
            Log.i("profile-test", "showImage setting image bitmap ");
            profileImage.setImageBitmap(src);
        } else {
            Uri uriObj = ContactPhotoLoader.getContactPhotoUri(this);
            if (uriObj != null) {
                profileImage.setImageURI(uriObj);
            } else {
                profileImage.setImageResource(R.drawable.pic_phonebook_no_image2);
            }
        }


        // Cached values from the last successful fetch are shown at once; showProfileInfo
        // overwrites them when the fetch broadcast later reports success.
        String name = prefs.getString("user_profile_name", "");
        String email = prefs.getString("user_profile_email", "");
        String dob = prefs.getString("user_profile_dob", "");

        nameField.setText(name);
        emailField.setText(email);
        dobView.setText(dob);

        // The cached gender, when 0 or 1, overrides the button restored from the "GENDER" index
        // above.
        int selectedGender = prefs.getInt("user_profile_gender", -1);
        if (selectedGender == 1) {
            RadioButton rb2 = findViewById(R.id.male);
            rb2.setChecked(true);

        } else if (selectedGender == 0) {
            RadioButton rb2 = findViewById(R.id.female);
            rb2.setChecked(true);
        }


        ((ImageButton) findViewById(R.id.upload_image))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder alertbox = new AlertDialog.Builder(
                                UserProfileActivity.this);
                        alertbox.setTitle("Choose method");
                        // The order of this array decides which adapter position each choice
                        // reports to ImageSourceListener.
                        String[] images = {
                                "Take new photo", "Select from gallery"};
                        ArrayAdapter adapter = new ArrayAdapter<String>(
                                UserProfileActivity.this,
                                android.R.layout.select_dialog_singlechoice);

                        for (int i = 0; i < images.length; i++) {
                            adapter.add(images[i]);
                        }

                        alertbox.setNegativeButton("cancel",
                                new DialogDismissListener());
                        alertbox.setAdapter(adapter,
                                new ImageSourceListener(UserProfileActivity.this));
                        alertbox.show();
                    }
                });


        SpannableString privacyString = new SpannableString(getString(R.string.privacy_text));
        // Characters 72 up to 86 of the privacy text become a clickable PrivacyLinkSpan; the
        // offsets must stay within the string resource's length, or setSpan throws.
        privacyString.setSpan(new PrivacyLinkSpan(this), 72, 86, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView privacy = findViewById(R.id.privacyTV);
        privacy.setText(privacyString);
        // LinkMovementMethod is needed for the span to receive clicks, and the transparent
        // highlight hides the press colour.
        privacy.setMovementMethod(LinkMovementMethod.getInstance());
        privacy.setHighlightColor(Color.TRANSPARENT);


    }

    @Override
    protected final void onDestroy() {
        // Stops delivery of late broadcasts from tasks still running after the screen is gone.
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(profileInfoReceiver);
        super.onDestroy();
    }
}
