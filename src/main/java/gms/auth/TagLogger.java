/*
 * Writes log messages through android.util.Log. Every method first checks Log.isLoggable against
 * the tag given at construction, and adds the optional prefix in front of the message. Depending
 * on the method, the message goes under the construction tag, a fixed tag or a tag passed by the
 * caller.
 */
package gms.auth;

import android.util.Log;

public final class TagLogger {
    private final String tag;
    private final String prefix;

    public TagLogger(String tag, String prefix) {
        // Matches the 23-character tag limit of Log.isLoggable; a null tag fails here with
        // NullPointerException.
        if (tag.length() > 23) {
            throw new IllegalArgumentException(String.format("tag \"%s\" is longer than the %d character maximum", new Object[]{tag, 23}));
        }
        this.tag = tag;
        // An empty prefix is stored as null, so the later prefix checks treat null and empty the
        // same.
        if (prefix != null && prefix.length() > 0) {
            this.prefix = prefix;
        } else {
            this.prefix = null;
        }
    }

    public boolean isLoggable(int level) {
        return Log.isLoggable(this.tag, level);
    }

    public void logPropertiesMissing() {
        if (isLoggable(Log.DEBUG)) {
            String str = ".properties file is dropped during release process. Failure to read app version isexpected druing Google internal testing where locally-built libraries are used";
            if (this.prefix != null) {
                str = this.prefix.concat(str);
            }
            Log.d("LibraryVersion", str);
        }
    }

    public void logVerbose(String verboseMsg) {
        // 2 is Log.VERBOSE.
        if (isLoggable(2)) {
            if (this.prefix != null) {
                verboseMsg = this.prefix.concat(verboseMsg);
            }
            Log.v("LibraryVersion", verboseMsg);
        }
    }

    public void logWarningFormatted(String format, Object... args) {
        if (isLoggable(Log.WARN)) {
            // Formatting happens only after the level check passes; a format string that does not
            // match its arguments throws an IllegalFormatException.
            String formatted = String.format(format, args);
            if (this.prefix != null) {
                formatted = this.prefix.concat(formatted);
            }
            Log.w(this.tag, formatted);
        }
    }

    /**
     * The tag parameter picks where the message is written, while the level check still uses this
     * logger's own tag.
     */
    public void logError(String tag, String error) {
        if (isLoggable(Log.ERROR)) {
            if (this.prefix != null) {
                error = this.prefix.concat(error);
            }
            Log.e(tag, error);
        }
    }

    public void logErrorWithThrowable(String tag, String error, Exception exception) {
        if (isLoggable(Log.ERROR)) {
            if (this.prefix != null) {
                error = this.prefix.concat(error);
            }
            Log.e(tag, error, exception);
        }
    }

    public void logQuitFailure() {
        // 5 is Log.WARN.
        if (isLoggable(5)) {
            String str = "Failed to synchronously quit event handler. Will quit itself";
            if (this.prefix != null) {
                str = this.prefix.concat(str);
            }
            Log.w("DriveEventService", str);
        }
    }
}
