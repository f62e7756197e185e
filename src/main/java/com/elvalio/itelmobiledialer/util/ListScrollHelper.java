/*
 * Listens to a list's scroll states and keeps the latest one for getScrollState. Any movement
 * shows the side index and going idle hides it. Only a fling coming to rest makes the adapter
 * rebind its rows.
 */
package com.elvalio.itelmobiledialer.util;

import android.widget.AbsListView;
import android.widget.BaseAdapter;

/**
 * Follows a list's scrolling: the side index shows while the list moves, and once a fling ends
 * the rows are bound again, so the photos skipped during the fling load.
 */
public class ListScrollHelper implements AbsListView.OnScrollListener {

    /** Shows and hides the list's side index. */
    public interface ScrollStateListener {
        void showIndex();

        void hideIndex();
    }

    private final BaseAdapter adapter;
    private ScrollStateListener listener;
    /**
     * Starts idle, so the first change always counts as movement or rest.
     */
    private int scrollState = SCROLL_STATE_IDLE;

    public ListScrollHelper(BaseAdapter adapter) {
        this.adapter = adapter;
    }

    public int getScrollState() {
        return scrollState;
    }

    public void setScrollStateListener(ScrollStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int state) {
        int previous = scrollState;
        scrollState = state;
        // A drag that stops without a fling does not rebind. For example, FLING then IDLE triggers
        // notifyDataSetChanged, while TOUCH_SCROLL then IDLE does not.
        if (previous == SCROLL_STATE_FLING && state == SCROLL_STATE_IDLE) {
            adapter.notifyDataSetChanged();
        }
        if (listener != null) {
            // Every non-idle state, whether touch scroll or fling, shows the index.
            if (state == SCROLL_STATE_IDLE) {
                listener.hideIndex();
            } else {
                listener.showIndex();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
