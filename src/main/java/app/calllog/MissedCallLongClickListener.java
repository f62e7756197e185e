/*
 * A stateless long-press listener that CallLogAdapter.bindView attaches to every row's item
 * layout.
 */
package app.calllog;

import android.view.View;

/**
 * Returns false so that long presses are not consumed by this listener.
 */
final class MissedCallLongClickListener implements android.view.View.OnLongClickListener
{
    @Override
    public final boolean onLongClick(View view)
    {
        return false;
    }
}
