/*
 * A chat-row image view that clears its picture whenever it is detached.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.widget.ImageView;

/** The image view of a chat row's pictures; it lets go of its picture when it leaves the window. */
public class RecyclingImageView extends ImageView {
    public RecyclingImageView(Context context) {
        super(context);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing before super drops the view's reference to the picture; a reattached view shows
        // nothing until a picture is set again.
        setImageDrawable(null);
        super.onDetachedFromWindow();
    }
}
