/*
 * Static helpers: one sets a layout's background from a color resource id resolved through the
 * activity, and the other appends an int to a builder and logs the builder's full text.
 */
package app.media;

import android.util.Log;
import android.widget.RelativeLayout;

import com.elvalio.itelmobiledialer.ims.SendMessageActivity;

public final class UiUtils {

    public static void applyBackgroundColor(SendMessageActivity activity, int color, RelativeLayout layout) {
        layout.setBackgroundColor(activity.getResources().getColor(color));
    }

    public static void appendAndLog(StringBuilder builder, int value, String tag) {
        builder.append(value);
        Log.i(tag, builder.toString());
    }
}
