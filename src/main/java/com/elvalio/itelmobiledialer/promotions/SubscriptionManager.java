/*
 * Wraps a two-step, nonce-based exchange with one server endpoint to list, fetch and subscribe to
 * packages and to change their auto-renew status. Every operation first makes a request whose
 * reply yields a nonce, then makes a second request carrying an MD5 hash of that nonce with the
 * user and pin. Results are written into the caller's package list through PackageSelectionInfo
 * parsers. The outcome is reported as an integer status through the listener, which is cast to
 * PackageFragment. FetchTask runs these calls off the UI thread and shows a WaitDialog while they
 * run. The static nonce and pendingRefresh fields are shared by every instance.
 */
package com.elvalio.itelmobiledialer.promotions;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import app.report.WaitDialog;

import com.elvalio.itelmobiledialer.util.ParamEncoder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one user's credentials and target list; each network method builds fresh connections per
 * call, so an instance can run several FetchTasks, though they share the static fields below.
 */
public final class SubscriptionManager {

    /**
     * Set to true by fetchSubscribedPackages once a nonce arrives, and cleared by
     * refreshSubscribedPackages before it starts a fetch; being static, every instance sees the
     * same flag.
     */
    public static boolean pendingRefresh = false;
    /**
     * Last nonce kept by fetchAvailablePackages or fetchSubscribedPackages;
     * fetchSubscriptionDetails reuses it instead of asking for a new one, so one of those two must
     * have succeeded first.
     */
    public static String nonce;
    /**
     * Receives every status code; each method casts it to PackageFragment, so it must be that type
     * or the cast throws inside the request code.
     */
    callbacks.PackageCallback listener;
    String user;
    String pin;
    /**
     * The same list object the caller passed in, not a copy, so the parsers fill the caller's list
     * directly.
     */
    ArrayList<PackageSelectionInfo> packages;
    /**
     * Only used to build the WaitDialog in FetchTask.onPreExecute, so it must be a UI context.
     */
    Context context;
    /**
     * Always true after the constructor, so every FetchTask shows the wait dialog.
     */
    boolean showProgress;

    /**
     * The raw ArrayList is stored unchecked as ArrayList<PackageSelectionInfo>; an element of
     * another type would only fail when code reads it as a PackageSelectionInfo.
     */
    public SubscriptionManager(FragmentActivity activity, String user, String pin, ArrayList packages1, callbacks.PackageCallback listener) {
        this.listener = listener;
        this.user = user;
        this.pin = pin;
        this.packages = packages1;
        this.context = activity;
        showProgress = true;
    }

    /**
     * Sets the auto-renew flag to status in two requests: the first reply supplies a nonce and the
     * second sends the hashed credentials. It reports 51 when the second reply's first field is 0.
     * It reports 3 on a nonce or status failure, 4 on a socket timeout and 5 on any other
     * exception. It is static and reads user, pin and listener from the instance passed in.
     */
    static void updateAutoRenew(SubscriptionManager activity, int status) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(callbacks.ServerUrls.url);

            conn = (HttpURLConnection) url.openConnection();
            // Both timeouts are 20 seconds. A connect or read that runs past them throws
            // SocketTimeoutException, which the catch below reports as 4.
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            String responseJson = "";
            final int readTimeoutMillis = 20000;
            final int connectTimeoutMillis = 20000;

            String first_req_nonce = "";
            // The first request's hash is built from the local first_req_nonce. The hash that
            // matters is the one in the second request, which is built from the nonce the server
            // returns.
            String hashData = PackageSelectionInfo.md5Hash(first_req_nonce, activity.user, activity.pin);


            // Encode Param
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("user", activity.user);
            params.put("password", hashData);
            params.put("nonce", first_req_nonce);
            params.put("type", "updateAutoRenewStatus");
            params.put("autorenew", status + "");
            // ParamEncoder turns the map into a form-encoded body. Its byte length sets the fixed
            // streaming length just below, so the body must be encoded before that call.
            String param = ParamEncoder.encode(params);

            conn.setDoOutput(true);
            conn.setRequestMethod("GET");
            // Fixed-length mode requires exactly param.getBytes().length bytes to be written. The
            // PrintWriter below prints the same string, so the two stay in step only while both
            // use the default charset.
            conn.setFixedLengthStreamingMode(
                    param.getBytes().length);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter out = new PrintWriter(conn.getOutputStream());
            out.print(param);
            out.close();
            // getResponseCode sends the request and reads the status line; the body written above
            // is part of the request it sends.
            int responseCode = conn.getResponseCode();
            Log.d("RateActivity", "HTTP status code " + responseCode);

            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String output;
                while ((output = br.readLine()) != null) {
                    sb.append(output);
                }
                br.close();
                responseJson = sb.toString().trim();
                Log.d("BundleManager", "Response before parsing " + responseJson);
            } else
                Log.e("BundleManager", "HTTP status code is not http ok!!!. status code : " + responseCode);

            // After getting First response
            conn.disconnect();

            String nonce = "";
            // The first reply is read as comma-separated fields. For example,
            // "status=110,nonce=ab12" gives res[0] "status=110" and res[1] "nonce=ab12".
            String res[] = responseJson.split(",");

            // All non-digits are stripped from the first field, so "status=110" becomes "110". On
            // a non-OK reply responseJson is still "", the stripped field is also "", and the
            // method reports 3.
            if (!res[0].replaceAll("[^0-9]", "").equals("110")) {
                ((PackageFragment) activity.listener).onStatusReceived(3);
                return;
            }
            // A reply with only one comma field makes res[1] throw ArrayIndexOutOfBoundsException,
            // which the generic catch reports as 5.
            nonce = res[1];
            if (nonce == null) {
                ((PackageFragment) activity.listener).onStatusReceived(3);
                return;
            }
            // Keeps the text after the first "=", so "nonce=ab12" becomes "ab12". A field with no
            // "=" gives indexOf -1, so the whole field is kept.
            nonce = nonce.substring(nonce.indexOf("=") + 1);
            Log.i("BundleManager", "First Request ->Nonce Received=" + nonce);

            // A fresh connection is needed because an HttpURLConnection handles only one request;
            // the first was already disconnected.
            conn = (HttpURLConnection) url.openConnection();

            conn.setConnectTimeout(connectTimeoutMillis);
            conn.setReadTimeout(readTimeoutMillis);


            // Second Request

            hashData = PackageSelectionInfo.md5Hash(nonce, activity.user, activity.pin);
            // The map is rebuilt rather than reused so that the second request carries the server
            // nonce and the hash computed from it.
            params = new HashMap<String, String>();
            params.put("user", activity.user);
            params.put("password", hashData);
            params.put("nonce", nonce);
            params.put("type", "updateAutoRenewStatus");
            params.put("autorenew", status + "");
            param = ParamEncoder.encode(params);

            conn.setDoOutput(true);
            conn.setRequestMethod("GET");
            conn.setFixedLengthStreamingMode(
                    param.getBytes().length);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            out = new PrintWriter(conn.getOutputStream());
            out.print(param);
            out.close();
            responseCode = conn.getResponseCode();
            Log.d("RateActivity", "HTTP status code " + responseCode);

            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String output;
                while ((output = br.readLine()) != null) {
                    sb.append(output);
                }
                br.close();
                responseJson = sb.toString().trim();
                Log.d("BundleManager", "Response before parsing " + responseJson);
            } else {
                Log.e("BundleManager", "HTTP status code is not http ok!!!. status code : " + responseCode);
                // Clearing the body on a non-OK status means the parse below sees an empty reply,
                // not the first request's reply.
                responseJson = "";
            }
            conn.disconnect();

            // The second reply is split on "<br/>" and only its first segment is checked.
            String[] response = responseJson.split("<br/>");

            if (response.length < 1) {
                Log.e("Package", "response Length: " + response.length);
                ((PackageFragment) activity.listener).onStatusReceived(3);
                return;
            }
            // Takes the text after the first "=", so "status=0<br/>..." gives "0". A segment with
            // no "=" throws ArrayIndexOutOfBoundsException, which the generic catch reports as 5.
            String statusMessage = response[0].split("=")[1];
            if (!statusMessage.equals("0")) {
                Log.e("Package", "status: " + statusMessage);
                ((PackageFragment) activity.listener).onStatusReceived(3);
                return;
            }

            ((PackageFragment) activity.listener).onStatusReceived(51);
        } catch (SocketTimeoutException e) {
            // SocketTimeoutException must be caught before Exception, since it is a subclass and
            // would otherwise be reported as 5.
            e.printStackTrace();
            ((PackageFragment) activity.listener).onStatusReceived(4);
        } catch (Exception e) {
            e.printStackTrace();
            ((PackageFragment) activity.listener).onStatusReceived(5);
        } finally {
            // Runs on every path, including the early returns. Calling disconnect again on a
            // connection that is already disconnected has no further effect.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Fetches the subscribed package details in a single request, reusing the stored static nonce
     * instead of asking for a new one. A reply whose first "<br/>" field has only the digit 0 is
     * parsed into activity.packages and reported as 41. Any other reply gives 33, a timeout 4 and
     * any other exception 5.
     */
    static void fetchSubscriptionDetails(SubscriptionManager activity) {
        HttpURLConnection conn = null;
        // Read once, when the method starts; a concurrent fetch that stores a new nonce afterwards
        // does not affect this call.
        String nonce = SubscriptionManager.nonce;
        try {
            conn = (HttpURLConnection) new URL(callbacks.ServerUrls.url).openConnection();

            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            String responseJson = "";
            String hashData = PackageSelectionInfo.md5Hash(nonce, activity.user, activity.pin);
            String res[];


            // Encode Param
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("user", activity.user);
            params.put("password", hashData);
            params.put("nonce", nonce);
            params.put("type", "getSubscribedPackage");
            ParamEncoder.encode(params);
            // The body sent is the result of this second encode call.
            String param = ParamEncoder.encode(params);

            conn.setDoOutput(true);
            conn.setRequestMethod("GET");
            conn.setFixedLengthStreamingMode(
                    param.getBytes().length);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter out = new PrintWriter(conn.getOutputStream());
            out.print(param);
            out.close();
            int responseCode = conn.getResponseCode();
            Log.d("RateActivity", "HTTP status code " + responseCode);

            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String output;
                while ((output = br.readLine()) != null) {
                    sb.append(output);
                }
                br.close();
                responseJson = sb.toString().trim();
                Log.d("BundleManager", "Response before parsing " + responseJson);
            } else
                Log.e("BundleManager", "HTTP status code is not http ok!!!. status code : " + responseCode);


            Log.i("BundleManager", "Subscription Detail Response" + responseJson);
            System.out.println("SubscriptionDetailResponse " + responseJson);


            // If the status is not OK the body stays "", so res is [""] and the check below
            // reports 33.
            res = responseJson.split("<br/>");
            Log.i("BundleManager", "res[0]" + res[0]);


            // Digits are stripped out of the first field, so "status=0" becomes "0" and passes.
            // Something like "status=10" becomes "10" and is reported as 33.
            if (res[0].replaceAll("[^0-9]", "").equals("0")) {
                // The whole reply, not only res[0], goes to the delimited parser, which appends to
                // the caller's list.
                PackageSelectionInfo.parseDelimitedPackages(responseJson, activity.packages);
                ((PackageFragment) activity.listener).onStatusReceived(41);
            } else {
                ((PackageFragment) activity.listener).onStatusReceived(33);
                return;
            }


        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            ((PackageFragment) activity.listener).onStatusReceived(4);
        } catch (Exception e) {
            e.printStackTrace();
            ((PackageFragment) activity.listener).onStatusReceived(5);

        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Gets a nonce from a JSON reply to the first request, stores it in the static nonce, and asks
     * for the available packages with a hashed URL query. It reports 21 when
     * parseSecondJsonResponse accepts the reply. It reports 6 when the parser rejects it, 3 when
     * no nonce arrives, 4 on a timeout and 5 on other exceptions. It runs on the FetchTask thread
     * for case 1.
     */
    private void fetchAvailablePackages() {
        HttpURLConnection conn = null;
        HttpURLConnection conn2 = null;

        try {
            URL url = new URL(callbacks.ServerUrls.url);
            Log.e("URl", url.toString());
            // The 20-second timeouts are set only on the HTTPS branch; a plain HTTP connection
            // keeps the library's default timeouts.
            if (url.getProtocol().toLowerCase().equals("https")) {
                conn = (HttpsURLConnection) url.openConnection();
                conn.setConnectTimeout(20000);
                conn.setReadTimeout(20000);
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }
            String responseJson = "";
            final int readTimeoutMillis = 20000;
            // These constants apply the same 20-second limits to the second connection, but again
            // only in its HTTPS branch.
            final int connectTimeoutMillis = 20000;

            String first_req_nonce = "";
            String hashData = PackageSelectionInfo.md5Hash(first_req_nonce, this.user, this.pin);


            // Encode Param
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("user", this.user);
            params.put("password", hashData);
            params.put("nonce", first_req_nonce);
            params.put("type", "getAvailablePackage");
            String param = ParamEncoder.encode(params);

            conn.setDoOutput(true);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter out = new PrintWriter(conn.getOutputStream());
            // The writer is closed without printing anything, so the first request goes out with
            // an empty body and the encoded param is not sent with it.
            out.close();
            int responseCode = conn.getResponseCode();
            Log.e("RateActivity", "HTTP status code " + responseCode);

            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String output;
                while ((output = br.readLine()) != null) {
                    sb.append(output);
                }
                br.close();
                responseJson = sb.toString().trim();
                Log.e("BundleManager", "Response before parsing " + responseJson);
                System.out.println();
            } else
                Log.e("BundleManager", "HTTP status code is not http ok!!!. status code : " + responseCode);

            // After getting First response
            conn.disconnect();

            String json = responseJson;
            String nonce = "";
            String nonceStatus = "";
            if (json == null) {
                Log.e("BundleManager", "Couldn't get json from server.");
            } else {
                JSONObject jObj = null;
                try {
                    // The first reply must be a JSON object with string fields "nonce" and
                    // "status". A non-JSON or empty body throws JSONException, which is logged
                    // here, leaving nonceStatus "" so the check below reports 3.
                    jObj = new JSONObject(json);
                    nonce = jObj.getString("nonce");
                    nonce = nonce.trim();
                    nonceStatus = jObj.getString("status");
                    nonceStatus = nonceStatus.trim();
                    Log.e("NONCE", nonce + " " + nonceStatus);
                } catch (JSONException e) {
                    Log.e("BundleManager", "Json parsing error: " + e.getMessage());
                }
            }

            // Only a trimmed status of exactly "110" continues. A status of " 110 " passes after
            // the trim above, while "110a" does not.
            if (nonceStatus.equals("110") && nonce != null) {
                // Saving the nonce lets a later fetchSubscriptionDetails (FetchTask case 5) sign
                // its request without first asking for a new one.
                SubscriptionManager.nonce = nonce;
                Log.e("BundleManager", "First Request ->Nonce Received=" + nonce);

                String password = PackageSelectionInfo.md5Hash(nonce, this.user, this.pin);

                // The credentials go into the query string joined as they are, so a user or hash
                // holding "&" or "=" changes which parameters the server receives.
                String address2 = callbacks.ServerUrls.url + "?user=" + this.user
                        + "&password=" + password
                        + "&nonce=" + nonce
                        + "&type=getAvailablePackages";

                URL url2 = new URL(address2);
                Log.e("URl", url2.toString());
                if (url2.getProtocol().toLowerCase().equals("https")) {
                    conn2 = (HttpsURLConnection) url2.openConnection();
                    conn2.setConnectTimeout(connectTimeoutMillis);
                    conn2.setReadTimeout(readTimeoutMillis);
                } else {
                    conn2 = (HttpURLConnection) url2.openConnection();
                }

                Log.e(param, ".....");
                conn2.setDoOutput(true);
                conn2.setRequestMethod("GET");

                conn2.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // The body of this second request is the param string encoded for the first
                // request, so it carries the first request's nonce and hash, while the query
                // string carries the new ones.
                PrintWriter out2 = new PrintWriter(conn2.getOutputStream());
                out2.print(param);
                out2.close();

                int responseCode2 = conn2.getResponseCode();
                Log.e("RateActivity", "HTTP status code " + responseCode2);


                if (responseCode2 == HttpURLConnection.HTTP_OK) {

                    BufferedReader br2 = new BufferedReader(new InputStreamReader(conn2.getInputStream()));

                    StringBuilder sb2 = new StringBuilder();
                    String output2;

                    while ((output2 = br2.readLine()) != null) {
                        sb2.append(output2);
                    }
                    br2.close();
                    responseJson = sb2.toString().trim();
                    Log.e("BundleManager", "Response before parsing " + responseJson);
                    System.out.println("chk2 " + responseJson);
                } else {
                    Log.e("BundleManager", "HTTP status code is not http ok!!!. status code : " + responseCode2);
                    // Clearing the body on a non-OK status makes parseSecondJsonResponse see ""
                    // instead of the first reply's JSON.
                    responseJson = "";
                }
                conn2.disconnect();
            } else {
                ((PackageFragment) listener).onStatusReceived(3);
                return;
            }
            // The parser fills the caller's packages list. Its boolean result alone decides
            // between 6 and 21.
            if (!PackageSelectionInfo.parseSecondJsonResponse(responseJson, packages)) {
                ((PackageFragment) listener).onStatusReceived(6);
                return;
            }

            ((PackageFragment) listener).onStatusReceived(21);

        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            ((PackageFragment) listener).onStatusReceived(4);
        } catch (Exception e) {
            e.printStackTrace();
            ((PackageFragment) listener).onStatusReceived(5);
        } finally {
            // Both connections are closed here, so the early return after status 3 still releases
            // the first one.
            if (conn != null) {
                conn.disconnect();
            }
            if (conn2 != null) {
                conn2.disconnect();
            }
        }
    }

    /**
     * Asks for a nonce with an empty first request, then subscribes the package id through a
     * second request whose query string carries the hashed credentials. It reports 31 when
     * isJsonStatusOk accepts the reply. It reports 32 when it does not, 3 when no nonce arrives, 4
     * on a timeout and 5 on other exceptions. Unlike the fetch methods, it does not store the
     * nonce in the static field.
     */
    private void subscribePackage(int id) {
        HttpURLConnection conn = null;
        HttpURLConnection conn2 = null;
        try {
            String address = callbacks.ServerUrls.url;
            URL url = new URL(address);
            Log.e("URl", url.toString());
            if (url.getProtocol().toLowerCase().equals("https")) {
                conn = (HttpsURLConnection) url.openConnection();
                conn.setConnectTimeout(20000);
                conn.setReadTimeout(20000);
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }


            final int readTimeoutMillis = 20000;
            final int connectTimeoutMillis = 20000;
            String responseJson = "";

            HashMap<String, String> params = new HashMap<String, String>();

            conn.setDoOutput(true);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter out = new PrintWriter(conn.getOutputStream());
            // As in fetchAvailablePackages, the first request goes out with an empty body; only
            // the nonce and status in its JSON reply are used.
            out.close();
            int responseCode = conn.getResponseCode();
            Log.e("RateActivity", "HTTP status code " + responseCode);

            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String output;
                while ((output = br.readLine()) != null) {
                    sb.append(output);
                }
                br.close();
                responseJson = sb.toString().trim();
                Log.e("BundleManager", "Response before parsing " + responseJson);
            } else
                Log.e("BundleManager", "HTTP status code is not http ok!!!. status code : " + responseCode);

            // After getting First response
            conn.disconnect();

            Log.e("BundleManager", "Subscription Response" + responseJson);

            String nonce = "";
            String nonceStatus = "";
            String json = responseJson;
            if (json == null) {
                Log.e("BundleManager", "Couldn't get json from server.");
            } else {
                JSONObject jObj = null;
                try {
                    // Same JSON contract as the other fetch methods: a reply without string
                    // "nonce" and "status" fields leaves nonceStatus "", so the method reports 3.
                    jObj = new JSONObject(json);
                    nonce = jObj.getString("nonce");
                    nonce = nonce.trim();
                    nonceStatus = jObj.getString("status");
                    nonceStatus = nonceStatus.trim();
                    Log.e("NONCE", nonce + " " + nonceStatus);
                } catch (JSONException e) {
                    Log.e("BundleManager", "Json parsing error: " + e.getMessage());
                }
            }

            if (nonceStatus.equals("110") && nonce != null) {
                Log.e("BundleManager", "Subscription ->Nonce Received=" + nonce);

                // The hash pairs this request's fresh nonce with user and pin, so it only fits the
                // second request made right after it.
                String password = PackageSelectionInfo.md5Hash(nonce, this.user, this.pin);

                // With id 7 the query ends "&type=subscribePackage&packageID=7&description=", so
                // the description parameter is always sent empty.
                String address2 = callbacks.ServerUrls.url + "?user=" + this.user
                        + "&password=" + password
                        + "&nonce=" + nonce
                        + "&type=subscribePackage"
                        + "&packageID=" + id
                        + "&description=";

                URL url2 = new URL(address2);
                Log.e("2nd URl", url2.toString());
                if (url2.getProtocol().toLowerCase().equals("https")) {
                    conn2 = (HttpsURLConnection) url2.openConnection();
                    conn2.setConnectTimeout(connectTimeoutMillis);
                    conn2.setReadTimeout(readTimeoutMillis);
                } else {
                    conn2 = (HttpURLConnection) url2.openConnection();
                }

                conn2.setDoOutput(true);
                conn2.setRequestMethod("GET");
                conn2.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                PrintWriter out2 = new PrintWriter(conn2.getOutputStream());
                // The second request also goes out with an empty body, so every parameter it
                // carries is in the URL.
                out2.close();
                int responseCode2 = conn2.getResponseCode();
                Log.e("RateActivity", "HTTP status code " + responseCode2);


                if (responseCode2 == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn2.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String output;
                    while ((output = br.readLine()) != null) {
                        sb.append(output);
                    }
                    br.close();
                    responseJson = sb.toString().trim();
                    Log.e("BundleManager", "Response before parsing " + responseJson);
                } else {
                    Log.e("BundleManager", "HTTP status code is not http ok!!!. status code : " + responseCode2);
                    responseJson = "";
                }
                conn2.disconnect();
                Log.e("BundleManager", "Subscription Second response -> " + responseJson);

            } else {
                ((PackageFragment) listener).onStatusReceived(3);
                return;
            }

            // isJsonStatusOk is also handed the packages list. Its boolean result alone decides
            // between 32 and 31.
            if (!PackageSelectionInfo.isJsonStatusOk(responseJson, packages)) {
                ((PackageFragment) listener).onStatusReceived(32);
                return;
            }
            ((PackageFragment) listener).onStatusReceived(31);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            ((PackageFragment) listener).onStatusReceived(4);
        } catch (Exception e) {
            e.printStackTrace();
            ((PackageFragment) listener).onStatusReceived(5);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            if (conn2 != null) {
                conn2.disconnect();
            }
        }
    }

    /**
     * Gets a nonce, stores it in the static field, sets pendingRefresh, and then requests the
     * subscribed packages with a hashed URL query. It reports 41 when parseFirstJsonResponse
     * accepts the reply. It reports 33 when it does not, 3 when no nonce arrives, 4 on a timeout
     * and 5 on other exceptions. It runs on the FetchTask thread for case 3.
     */
    private void fetchSubscribedPackages() {
        HttpURLConnection conn = null;
        HttpURLConnection conn2 = null;
        try {
            String address = callbacks.ServerUrls.url;
            URL url = new URL(address);
            Log.e("URl", url.toString());
            if (url.getProtocol().toLowerCase().equals("https")) {
                conn = (HttpsURLConnection) url.openConnection();
                conn.setConnectTimeout(20000);
                conn.setReadTimeout(20000);
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }


            String responseJson = "";

            conn.setDoOutput(true);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter out = new PrintWriter(conn.getOutputStream());
            // Again the first request's body is empty; the first connection is released only in
            // the finally block, not right after it is read.
            out.close();
            int responseCode = conn.getResponseCode();
            Log.d("ConnectionManager", "HTTP status code " + responseCode);

            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String output;
                while ((output = br.readLine()) != null) {
                    sb.append(output);
                }
                br.close();
                responseJson = sb.toString().trim();
                Log.d("BundleManager", "Response before parsing " + responseJson);
            } else
                Log.e("BundleManager", "HTTP status code is not http ok!!!. status code : " + responseCode);

            Log.i("BundleManager", "getSubscribedPackageDetails Response" + responseJson);

            String nonce = "";
            String nonceStatus = "";
            String json = responseJson;
            if (json == null) {
                Log.e("BundleManager", "Couldn't get json from server.");
            } else {
                JSONObject jObj = null;
                try {
                    jObj = new JSONObject(json);
                    nonce = jObj.getString("nonce");
                    nonce = nonce.trim();
                    nonceStatus = jObj.getString("status");
                    nonceStatus = nonceStatus.trim();
                    Log.e("NONCE", nonce + " " + nonceStatus);
                } catch (JSONException e) {
                    Log.e("BundleManager", "Json parsing error: " + e.getMessage());
                }
            }

            // The rule is the same as in the other fetch methods: only a trimmed status "110"
            // continues, and any other status reports 3.
            if (nonceStatus.equals("110") && nonce != null) {
                SubscriptionManager.nonce = nonce;
                Log.e("BundleManager", "getSubscribedPackageDetails ->Nonce Received=" + nonce);
                // The flag is set as soon as the nonce arrives, before the second request. It
                // therefore stays true even when that request later fails or times out.
                pendingRefresh = true;
                String password = PackageSelectionInfo.md5Hash(nonce, this.user, this.pin);

                // The query string carries the same credential fields as the other fetches, with
                // type getSubscribedPackages.
                String address2 = callbacks.ServerUrls.url + "?user=" + this.user
                        + "&password=" + password
                        + "&nonce=" + nonce
                        + "&type=getSubscribedPackages";

                URL url2 = new URL(address2);
                Log.e("URl", url2.toString());
                if (url2.getProtocol().toLowerCase().equals("https")) {
                    conn2 = (HttpsURLConnection) url2.openConnection();
                    conn2.setConnectTimeout(20000);
                    conn2.setReadTimeout(20000);
                } else {
                    conn2 = (HttpURLConnection) url2.openConnection();
                }

                conn2.setDoOutput(true);
                conn2.setRequestMethod("GET");
                conn2.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                PrintWriter out2 = new PrintWriter(conn2.getOutputStream());
                out2.close();
                int responseCode2 = conn2.getResponseCode();
                Log.d("RateActivity", "HTTP status code " + responseCode2);
                if (responseCode2 == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn2.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String output;
                    while ((output = br.readLine()) != null) {
                        sb.append(output);
                    }
                    br.close();
                    responseJson = sb.toString().trim();
                    Log.e("BundleManager", "Response before parsing " + responseJson);
                } else {
                    Log.e("BundleManager", "HTTP status code is not http ok!!!. status code : " + responseCode2);
                    // On a non-OK status the body is cleared, so parseFirstJsonResponse gets ""
                    // rather than the first reply.
                    responseJson = "";
                }

                Log.e("BundleManager", "Subscription Detail Response" + responseJson);
                System.out.println("SubscriptionDetailResponse " + responseJson);

            } else {
                ((PackageFragment) listener).onStatusReceived(3);
                return;
            }

            // The parser fills the caller's packages list. Its boolean result alone decides
            // between 33 and 41.
            if (!PackageSelectionInfo.parseFirstJsonResponse(responseJson, packages)) {
                ((PackageFragment) listener).onStatusReceived(33);
                return;
            }
            ((PackageFragment) listener).onStatusReceived(41);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            ((PackageFragment) listener).onStatusReceived(4);
        } catch (Exception e) {
            e.printStackTrace();
            ((PackageFragment) listener).onStatusReceived(5);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            if (conn2 != null) {
                conn2.disconnect();
            }
        }
    }

    /**
     * Starts FetchTask case 3 and returns at once; the result arrives later through the listener.
     */
    public final void refreshSubscribedPackages() {
        // The flag is cleared before the task starts. A successful nonce step in
        // fetchSubscribedPackages sets it back to true on the background thread.
        pendingRefresh = false;
        new FetchTask().execute(3);
    }

    /**
     * Runs FetchTask case 2 with pkgId as args[1]; the outcome (31, 32, 3, 4 or 5) reaches the
     * listener from the background thread.
     */
    public final void subscribePackageAsync(int pkgId) {
        new FetchTask().execute(2, pkgId);
    }

    /**
     * Runs one request per execute call. onPreExecute and onPostExecute run on the UI thread,
     * while doInBackground and therefore every listener callback run on a worker thread. The
     * result string carries nothing; outcomes go only through the listener.
     */
    final class FetchTask extends AsyncTask<Integer, String, String> {

        /**
         * Stays null when showProgress is false, which is why onPostExecute checks it before
         * dismissing.
         */
        WaitDialog progressDialog;

        @Override
        protected final void onPostExecute(String result) {
            super.onPostExecute(result);
            Dialog dialog = progressDialog;
            // The dialog is dismissed whatever the request reported, since doInBackground catches
            // every exception and always returns normally.
            if (dialog != null)
                dialog.dismiss();
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            // The dialog is set to non-cancelable, so the user cannot close it before the task
            // finishes.
            if (showProgress) {
                progressDialog = new WaitDialog(context);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        @Override
        protected final String doInBackground(Integer... args) {
            // args[0] selects the request; args[1] carries its argument where one is needed
            switch (args[0]) {
                // Case 1 needs no second argument. Each case has its own try, so an exception
                // escaping a request method is printed and the task still completes.
                case 1:
                    try {
                        fetchAvailablePackages();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                // args[1] is read inside the try, so running case 2 without a second argument
                // throws ArrayIndexOutOfBoundsException here; it is printed and no status is
                // reported.
                case 2:
                    try {
                        subscribePackage(args[1]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                // Case 3 is the path refreshSubscribedPackages uses.
                case 3:
                    try {
                        fetchSubscribedPackages();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                // Case 5 passes the outer instance to the static method. It depends on a static
                // nonce already stored by case 1 or case 3.
                case 5:
                    try {
                        fetchSubscriptionDetails(SubscriptionManager.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                // Case 4 passes args[1] as the auto-renew status. As with case 2, leaving it out
                // is caught here and no status is reported.
                case 4:
                    try {
                        updateAutoRenew(SubscriptionManager.this, args[1]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                // Any other selector does nothing, and onPostExecute still dismisses the dialog.
                default:

                    break;
            }

            // The empty string only lets onPostExecute run; callers learn the outcome through the
            // listener.
            return "";
        }

    }

}
