/*
 * Sends HTTP requests through the Ion library and turns the server's plain key=value replies into
 * JSON text with toJsonFromKeyValues. sendStringRequest is asynchronous and reports through a
 * RequestCallback. sendStringPost, downloadFile and uploadFile block the calling thread on the
 * request's future. The two file methods first fetch a nonce, then send it with the user name and
 * a hashed password, and retry by calling themselves again after a 500 ms sleep. They pass the
 * outcome to the request's callback on the main looper. All requests use the static context, so
 * setContext must run before any of them, and storeContentLength fills progressByFile, which
 * reportProgress then reads.
 */
package app.ion;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.Streams;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.MalformedJsonException;
import com.elvalio.api.fileApi.FormDataType;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.HeadersResponse;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;
import com.koushikdutta.ion.builder.LoadBuilder;
import com.koushikdutta.ion.future.ResponseFuture;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NetworkHelper {

    /**
     * When true, the raw reply text is also logged by sendStringRequest, uploadFile and
     * sendStringPost. setDebug changes it for every later request.
     */
    private static boolean debug = false;

    /**
     * Shared by every Ion.with call in this class, so it must be set through setContext before a
     * request is built, and clearContext leaves it null.
     */
    private static Context context;

    /**
     * Maps each target file to the content length read from its response headers, with -1 meaning
     * the length is unknown. Entries are added or replaced but never removed here.
     */
    private static final ConcurrentHashMap<File, Long> progressByFile = new ConcurrentHashMap<>();

    /**
     * Created lazily by getInstance, while every other member of the class is static and needs no
     * instance.
     */
    private static NetworkHelper instance;

    /**
     * Computes downloaded * 100 / length, using the stored length for the file or totalFileSize
     * when none is stored. For example, 512 of 2048 bytes gives 25. A length of -1 skips the
     * callback, and a zero length throws ArithmeticException, which the catch logs.
     */
    public static void reportProgress(File file, RequestCallback futureCallback, long downloaded, long totalFileSize) {
        try {
            int progress = 0;
            long data = progressByFile.get(file) != null ? progressByFile.get(file) : totalFileSize;
            if (data != -1) {
                // we can record this progress to percentage
                progress = (int) ((downloaded * 100) / data);
                futureCallback.logStatus(progress);
            }

            if (FileApi.debugLogging) {
                Log.d("IonRequest", "Total: " + data
                        + " Downloaded: " + downloaded
                        + " Progress: " + progress);
            }

        } catch (Exception e) {
            Log.e("IonRequest", "Exception", e);
        }
    }

    /**
     * Stores the content-length header as a long for the file and keeps only the text before the
     * first space, so "1024 bytes" stores 1024. A missing or unparsable header stores -1, which
     * turns off percentage reporting for that file.
     */
    public static void storeContentLength(File file, HeadersResponse response) {
        try {
            String s = response.getHeaders().getMultiMap().getString("content-length");
            try {
                if (s != null) {
                    if (s.contains(" ")) {
                        s = s.substring(0, s.indexOf(" "));
                    }

                    Long l = Long.parseLong(s);
                    progressByFile.put(file, l);
                } else {
                    progressByFile.put(file, -1L);
                }
            } catch (Exception e) {
                progressByFile.put(file, -1L);
                Log.i("IonRequest", "Cannot parse content-length :" + s, e);
            }

        } catch (Exception e) {
            Log.e("IonRequest", "Exception", e);
        }
    }

    private NetworkHelper() {

    }

    /**
     * Checks for null twice, once outside and once inside the class lock, so only one thread
     * creates the instance while later calls skip the lock.
     */
    static NetworkHelper getInstance() {
        if(instance == null) {
            synchronized (NetworkHelper.class) {
                if(instance == null) {
                    instance = new NetworkHelper();
                }
            }
        }

        return instance;
    }

    static void clearContext() {
        context = null;
    }

    static void setContext(Context context) {
        NetworkHelper.context = context;
    }

    public static void setDebug(boolean debugging) {
        NetworkHelper.debug = debugging;
    }

    /**
     * Removes newlines, turns <br> and <br/> into commas, splits on commas and keeps only items
     * with exactly one '='. For example, "status=0<br>name=a<br>name=b" becomes
     * {"status":"0","name":["a","b"]}. Items like "k=" or "a=b=c" are dropped, every value stays a
     * string, and an empty input gives "{}".
     */
    static String toJsonFromKeyValues(String input) throws JSONException {
        String s = input.trim().replaceAll("\n", "").replaceAll("<br>", ",")
                .replaceAll("<br/>", ",");
        String[] params = s.split(",");
        JSONObject result = new JSONObject();

        HashMap<String, Integer> keyCountMap = new HashMap<>();

        for (String param : params) {
            if (!param.trim().equals("")) {
                String[] keyValue = param.trim().split("=");
                if (keyValue.length == 2) {
                    String key = keyValue[0].trim();
                    String value = keyValue[1].trim();
                    // A key seen for the first time is stored as a plain string. Its second
                    // occurrence replaces that string with an array holding both values, and any
                    // later one is appended to the array.
                    if (keyCountMap.get(key) == null) {
                        result.put(key, value);
                        keyCountMap.put(key, 1);
                    } else {
                        Integer count = keyCountMap.get(key);
                        if (count != null && count == 1) {
                            String value1 = result.getString(key);
                            JSONArray array = new JSONArray();
                            array.put(value1);
                            array.put(value);
                            result.put(key, array);
                        } else {
                            JSONArray array = result.getJSONArray(key);
                            array.put(value);
                            result.put(key, array);
                        }
                        // Counts occurrences so that the string-to-array conversion happens only
                        // once per key.
                        keyCountMap.put(key, count + 1);
                    }
                }
            }
        }

        return result.toString();
    }

    /**
     * A null formDataType means BODY_FORM_DATA. A JSON body that is malformed, has text after its
     * first value, or is not an object throws here to the caller before anything is sent. Errors
     * in the request or in the reply conversion go to futureCallback.onError instead.
     */
    static void sendStringRequest(
            String urlString,
            Map<String, String> params,
            String jsonObject,
            boolean parseIntoJson,
            FormDataType formDataType,
            RequestCallback futureCallback) {

        if (formDataType == null) {
            formDataType = FormDataType.BODY_FORM_DATA;
        }

        // Params go into the query string unencoded and in map iteration order, so "p" with {a=1,
        // b=2} becomes "p?a=1&b=2". An existing '?' in the URL is not checked for.
        if (params != null && formDataType == FormDataType.URL_PARAM) {
            boolean firstParam = true;
            Set<String> keySet = params.keySet();
            for (String key : keySet) {
                if (firstParam) {
                    urlString = urlString + "?" + key + "=" + params.get(key);
                    firstParam = false;
                } else {
                    urlString = urlString + "&" + key + "=" + params.get(key);
                }
            }
        }

        Log.i("IonRequest", "String req url : " + urlString);

        LoadBuilder<Builders.Any.B> loadBuilder = Ion.with(context);
        Builders.Any.B requestBuilder = loadBuilder.load(urlString).noCache();
        // With URL_PARAM the params are not also placed in the body.
        if (params != null && formDataType == FormDataType.BODY_FORM_DATA) {
            for (String param : params.keySet()) {
                Log.i("IonRequest", "String req param : " + param + " = "
                        + params.get(param));
                requestBuilder.setBodyParameter(param, params.get(param));
            }
        }
        if (jsonObject != null) {
            StringReader reader = new StringReader(jsonObject);
            JsonElement json;
            try {
                JsonReader jsonReader = new JsonReader(reader);
                json = Streams.parse(jsonReader);
                // the whole body has to be a single JSON value
                if (!(json instanceof JsonNull) && jsonReader.peek() != JsonToken.END_DOCUMENT) {
                    throw new JsonSyntaxException("Did not consume the entire document.");
                }
            } catch (MalformedJsonException e) {
                throw new JsonSyntaxException(e);
            } catch (IOException e) {
                throw new JsonIOException(e);
            } catch (NumberFormatException e) {
                throw new JsonSyntaxException(e);
            }
            // getAsJsonObject throws IllegalStateException for arrays, primitives and JsonNull, so
            // the body must be a JSON object.
            JsonObject jsonBody = json.getAsJsonObject();
            Log.i("IonRequest", "Request Body : " + jsonObject);
            requestBuilder.setJsonObjectBody(jsonBody);
        }
        ResponseFuture<String> future = requestBuilder.asString();

        // The reply is trimmed before it is logged, converted or passed on. When parseIntoJson is
        // set, a JSONException from the conversion is reported through onError rather than
        // onResponse.
        FutureCallback<String> network = (e, result) -> {
            if (e == null) {
                String response = result.trim();
                if (debug) {
                    Log.i("IonRequest", "" + response);
                }
                try {
                    if (parseIntoJson) {
                        response = toJsonFromKeyValues(response);
                    }
                    Log.i("IonRequest", "Ion Response :" + response.trim());
                    futureCallback.onResponse(response.trim());
                } catch (JSONException ex) {
                    Log.i("IonRequest", "Request successful with response = "
                            + response);
                    futureCallback.onError(ex);
                }
            } else {
                Log.i("IonRequest", "String req error : ", e);
                futureCallback.onError(e);
            }
        };

        future.setCallback(network);
    }

    /**
     * Retries increase reCount, and any value above 5 fails the request. Starting from 0, this
     * allows six attempts. Every retry waits 500 ms first. The file is written to the request's
     * one file, and the callback hears its path or why it failed.
     */
    static void downloadFile(FileRequest request, final int reCount) {
        if (reCount > 5) {
            fail(request, "Maximum retry count exceeded for this file = " + reCount);
            return;
        }
        try {
            // Always null and used only in the log line below.
            final FormDataType dataType = null;
            HashMap<String, String> headers = new HashMap<>();
            headers.put("requesttype", "getNonce");
            headers.put("user", FileApi.userName);
            headers.put("username", FileApi.userName);
            // A null or empty nonce is retried like a retryable status. Each retry is a nested
            // call that sleeps on the current thread, so at most six calls stack up before the
            // limit fails the request.
            String nonce = NonceFetcher.fetchNonce(request.getUrl(), headers);
            if (TextUtils.isEmpty(nonce)) {
                Log.e("IonRequest", "Download nonce is empty.. retrying :");
                try {
                    Thread.sleep(500);
                } catch (Exception ignored) {
                }
                downloadFile(request, reCount + 1);
                return;
            }

            // Only the first file of the request's map is used. An empty map throws
            // NoSuchElementException, which the outer catch turns into fail.
            File file = request.getFiles().values().iterator().next();
            LoadBuilder<Builders.Any.B> loadBuilder = Ion.with(context);
            Builders.Any.B requestBuilder = loadBuilder.load(request.getUrl()).noCache();
            Log.i("IonRequest", "makeSynchronizedFileDownloadRequest: "
                    + "\n" + request.getUrl() + "\n" + "requestType=" + dataType + "\n");
            for (Map.Entry<String, String> param : authParams(nonce).entrySet()) {
                requestBuilder.setBodyParameter(param.getKey(), param.getValue());
            }

            // The header and progress handlers get the same file, which keeps their per-file
            // progress records consistent.
            requestBuilder.onHeaders(new IonFutureCallback(file));
            requestBuilder.progress(new ProgressForwarder(file));

            ResponseFuture<byte[]> future = requestBuilder
                    .asByteArray();

            // Blocks until the whole body is in memory as a byte array, and the file is written
            // only after that.
            Response<byte[]> result = future.withResponse().get();
            String s = result.getHeaders().getHeaders().getMultiMap().getString("content-type");

            // A text/html reply is read as a key=value status message, not file content. Statuses
            // 106, 109 and 110 are retried, and any other status fails the request.
            if (s.trim().contains("text/html")) {
                String response = new String(result.getResult());
                Log.i("IonRequest", "Download Response :" + response);

                String toJson = NetworkHelper.toJsonFromKeyValues(response);
                JSONObject jsonObject = new JSONObject(toJson);

                // getInt throws JSONException when the status key is missing, and the catch below
                // retries that case too. org.json converts the string "106" stored by
                // toJsonFromKeyValues to an int.
                int status = jsonObject.getInt("status");
                if (status == 106 || status == 109 || status == 110) {
                    // retry for these statuses
                    try {
                        Thread.sleep(500);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }

                    downloadFile(request, reCount + 1);
                    return;

                } else {
                    fail(request, "Unknown exception with status code = " + status);
                }
            } else {
                // The first 50 bytes (or fewer) are checked for "nonce" or "status" text.
                byte[] bytes = result.getResult();
                // Decodes with the platform default charset, and Math.min keeps bodies shorter
                // than 50 bytes from going out of range.
                String check = new String(bytes, 0, Math.min(50, bytes.length));
                if (check.contains("nonce") || check.contains("status")) {
                    fail(request, "Invalid file downloaded");
                } else {
                    // Reached only for content that is not text/html and that lacks both markers
                    // in its first bytes.
                    writeToFile(file, bytes);
                    succeed(request, file.getPath());
                }
            }

        } catch (JSONException e) {
            Log.e("IonRequest", "Download JSONException :", e);
            try {
                Thread.sleep(500);
            } catch (Exception ex) {
            }
            downloadFile(request, reCount + 1);
            return;

        } catch (Exception e) {
            Log.e("IonRequest", "Download Exception :", e);
            fail(request, String.valueOf(e.getMessage()));
        }
    }

    /**
     * Files are attached only when parseIntoJson is true. The retry limit, the 500 ms wait and the
     * retried statuses 106, 109 and 110 are the same as in downloadFile. The callback hears the
     * server's reply as JSON, or why it failed.
     */
    static void uploadFile(FileRequest request, boolean parseIntoJson, int reCount) {
        // Without parseIntoJson only the auth fields are sent, and no file parts are added.
        final Map<String, File> params = parseIntoJson ? request.getFiles() : null;
        if (reCount > 5) {
            fail(request, "Maximum retry count exceeded for this file = " + reCount);
            return;
        }
        try {
            final FormDataType dataType = null;
            HashMap<String, String> headers = new HashMap<>();
            headers.put("requesttype", "getNonce");
            headers.put("user", FileApi.userName);
            headers.put("username", FileApi.userName);
            String nonce = NonceFetcher.fetchNonce(request.getUrl(), headers);
            if (TextUtils.isEmpty(nonce)) {
                Log.e("IonRequest", "Upload nonce is empty.. retrying :");
                // Sleeps on the calling thread, and each retry is a nested call, as in
                // downloadFile.
                try {
                    Thread.sleep(500);
                } catch (Exception ignored) {
                }
                uploadFile(request, parseIntoJson, reCount + 1);
                return;
            }

            LoadBuilder<Builders.Any.B> loadBuilder = Ion
                    .with(context);
            Builders.Any.B requestBuilder = loadBuilder.load(request.getUrl()).noCache();
            Log.i("IonRequest", "makeSynchronizedFileUploadRequest: "
                    + "\n" + request.getUrl() + "\n" + "requestType=" + dataType
                    + "\n");
            Log.i("IonRequest", "request Builder: " + "\n" + requestBuilder.toString());
            for (Map.Entry<String, String> param : authParams(nonce).entrySet()) {
                // The auth fields go as multipart fields here because files share the same
                // multipart body, while downloadFile sends them as form body parameters.
                requestBuilder.setMultipartParameter(param.getKey(), param.getValue());
            }

            if (params != null) {
                Set<String> strings = params.keySet();
                for (String stringTemp : strings) {
                    String type = null;
                    File file = params.get(stringTemp);
                    try {
                        // Guesses the MIME type from the file's extension. An unknown extension,
                        // or an exception caught below, leaves type null, and the part is still
                        // attached.
                        String extension = MimeTypeMap.getFileExtensionFromUrl(file.toURI().toURL().toString());
                        type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e1) {
                        e1.printStackTrace();
                    }
                    requestBuilder.setMultipartFile(stringTemp, type, file);
                }
            }

            requestBuilder.uploadProgress(new LoggingProgressCallback());

            try {
                // Blocks until the server's full reply arrives as a string.
                String response = requestBuilder.asString().get();
                if (debug) {
                    Log.i("IonRequest", "" + response);
                }
                String toJson = toJsonFromKeyValues(response);
                JSONObject result = new JSONObject(toJson);

                int status = result.getInt("status");
                if (status == 106 || status == 109 || status == 110) {
                    // retry for these statuses
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.w("IonRequest", "Upload with response = " + toJson
                            + " retrying again");
                    uploadFile(request, parseIntoJson, reCount + 1);
                    return;

                } else if (status == 0) {
                    succeed(request, result.toString());
                } else {
                    fail(request, result.toString());
                }
            } catch (JSONException e) {
                Log.e("IonRequest", "JSONException ", e);
                try {
                    Thread.sleep(500);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                uploadFile(request, parseIntoJson, reCount + 1);
            } catch(Exception e) {
                Log.e("IonRequest", "Exception ", e);
                fail(request, String.valueOf(e.getMessage()));
            }

        } catch (Exception e) {
            Log.e("IonRequest", "Upload Exception :", e);
            fail(request, String.valueOf(e.getMessage()));
        }
    }

    /** The user, the nonce and MD5(nonce + user + password), as the file server checks them. */
    private static Map<String, String> authParams(String nonce) {
        HashMap<String, String> auth = new HashMap<>();
        auth.put("user", FileApi.userName);
        auth.put("username", FileApi.userName);
        auth.put("nonce", nonce);
        auth.put("password", ApiClient.md5Hex(nonce + FileApi.userName + FileApi.password));
        return auth;
    }

    /**
     * Posting to the main looper runs the callback on the main thread, whichever thread finished
     * the request. A new Handler is made for each call.
     */
    private static void succeed(FileRequest request, String response) {
        new Handler(Looper.getMainLooper()).post(() -> request.getCallback().onSuccess(response));
    }

    /**
     * Like succeed, it runs onError on the main thread, with the reason as text.
     */
    private static void fail(FileRequest request, String message) {
        new Handler(Looper.getMainLooper()).post(() -> request.getCallback().onError(message));
    }

    /**
     * Sends params as a form body to url, blocks for the reply, and returns it converted to JSON
     * text. A null params map throws, and request failures propagate to the caller.
     */
    static String sendStringPost(String url, HashMap<String, String> params) throws Exception {
        Log.i("IonRequest", "String req url : " + url);

        LoadBuilder<Builders.Any.B> loadBuilder = Ion.with(context);
        Builders.Any.B requestBuilder = loadBuilder.load(url).noCache();

        for (String param : params.keySet()) {
            Log.i("IonRequest", "String req param : " + param + " = "
                    + params.get(param));
            requestBuilder.setBodyParameter(param, params.get(param));
        }

        // Blocks until the reply arrives, and request failures surface from get().
        String string = requestBuilder.asString().get();
        string = string.trim();

        if (debug) {
            Log.i("IonRequest", "" + string);
        }

        // A reply that cannot be converted throws JSONException to the caller.
        return toJsonFromKeyValues(string);
    }

    /**
     * Replaces any existing content of the file, and try-with-resources closes the stream. Errors
     * are logged and not rethrown, so callers go on as if the write finished.
     */
    private static void writeToFile(File file, byte[] bytes) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch(Exception e) {
            Log.e("IonRequest", "writeToFile failed :", e);
        }
    }
}
