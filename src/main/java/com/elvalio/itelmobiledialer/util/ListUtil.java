/*
 * Sets a ListView's fixed height to the measured sum of its rows plus dividers.
 */
package com.elvalio.itelmobiledialer.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public final class ListUtil {
    private ListUtil() {
    }

    /** Makes the list as tall as all its rows and dividers, for a list inside a scrolling page. */
    public static void adjustHeight(ListView list) {
        ListAdapter adapter = list.getAdapter();
        if (adapter == null) {
            return;
        }
        // Rows are measured against the list's current width, so the list should already be laid
        // out; before that its width is 0.
        int width = View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.AT_MOST);
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            row.measure(width, View.MeasureSpec.UNSPECIFIED);
            height += row.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = list.getLayoutParams();
        // There is one divider between each pair of rows. For example, 3 rows of 48 px with a 1 px
        // divider give 144 + 2 = 146.
        params.height = height + list.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        list.setLayoutParams(params);
    }
}
