/*
 * Downloads one address with GET and parses the whole body as a JSON array.
 */
package com.elvalio.itelmobiledialer.util;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Fetches a JSON array over HTTP. */
public final class UrlJsonReader {
    private UrlJsonReader() {
    }

    /** The array the address answers with, or an empty one when it cannot be fetched or read. */
    public static JSONArray readArray(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Each timeout is 10 seconds: one for connecting, one for each read.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The whole body is held in memory before parsing. A non-success HTTP status makes
            // getInputStream throw an IOException, which ends in the empty array.
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                    body.write(buffer, 0, n);
                }
            }
            // The body is decoded as UTF-8 whatever charset the server declares. A body that is
            // not an array throws a JSONException.
            return new JSONArray(new String(body.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            Log.w("UrlJsonReader", "no array from the server: " + e.getMessage());
            // Failure and a genuinely empty array look the same to the caller.
            return new JSONArray();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
