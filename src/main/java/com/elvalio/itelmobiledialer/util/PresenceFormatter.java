package com.elvalio.itelmobiledialer.util;

import android.content.Context;

/** The status line of a subscriber: the presence note the user set, without padding. */
public final class PresenceFormatter {
    private PresenceFormatter() {
    }

    public static CharSequence format(Context context, String presenceNote) {
        return presenceNote == null ? "" : presenceNote.trim();
    }
}
