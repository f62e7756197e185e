/*
 * Joins a map's entries into an application/x-www-form-urlencoded string.
 */
package com.elvalio.itelmobiledialer.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Writes a form body, k=v&k=v, URL-encoded in UTF-8. */
public final class ParamEncoder {
    private ParamEncoder() {
    }

    public static String encode(Map<String, String> params) {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            // Pairs appear in the map's iteration order. For example, key "a b" with value "x&y"
            // becomes a+b=x%26y, and an empty map gives "".
            body.append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8));
        }
        return body.toString();
    }
}
