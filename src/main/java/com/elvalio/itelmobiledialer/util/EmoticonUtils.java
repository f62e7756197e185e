/*
 * Turns emoticon codes in text into picture spans, pairing CODES and ICONS by index.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.ivitta_apps_limited.hya.R;

/** The emoticons a chat message may hold, written as text codes and shown as pictures. */
public final class EmoticonUtils {
    /**
     * Adding a code needs a drawable at the same index in ICONS.
     */
    public static final String[] CODES = {":)", ":(", ";)", ":D"};
    public static final int[] ICONS = {R.drawable.emo_smile, R.drawable.emo_sad, R.drawable.emo_wink, R.drawable.emo_laugh};

    private EmoticonUtils() {
    }

    /** The text with each emoticon code shown as its picture. */
    public static Spannable getSmiledText(Context context, CharSequence text) {
        Spannable spannable = new SpannableString(text);
        String plain = text.toString();
        for (int i = 0; i < CODES.length; i++) {
            // Each search resumes just after the last match, so "hi :):)" finds ":)" at 3 and then
            // at 5.
            for (int at = plain.indexOf(CODES[i]); at >= 0; at = plain.indexOf(CODES[i], at + CODES[i].length())) {
                // A new span each time, since setting one span object again would only move it.
                spannable.setSpan(new ImageSpan(context, ICONS[i]), at, at + CODES[i].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannable;
    }
}
