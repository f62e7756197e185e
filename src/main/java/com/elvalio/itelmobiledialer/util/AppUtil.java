/*
 * Static helpers for dp conversion, the FileProvider authority and joining group member numbers.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.text.TextUtils;

public final class AppUtil {
    /** The authority of the app's FileProvider, as the manifest declares it. */
    public static final String providerAuthority = "com.ivitta_apps_limited.hya.fileprovider";

    private AppUtil() {
    }

    public static int dpToPx(Context context, float dp) {
        // Rounded to the nearest pixel: 16 dp at density 2.0 gives 32, and 1.3 dp at 1.5 gives 2.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** The numbers joined with ';', the form in which group_table keeps a group's members. */
    public static String joinNumbers(String[] numbers) {
        // An empty array gives an empty string.
        return TextUtils.join(";", numbers);
    }
}
