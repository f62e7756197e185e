package com.elvalio.itelmobiledialer.promotions;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * LinearLayoutManager subclass that replaces measurement in onMeasure with sizing based on the
 * first child.
 */
public class CustomLinearLayoutManager extends LinearLayoutManager {

    public CustomLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public final void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state,
                   int widthSpec, int heightSpec) {
        final int widthMode = View.MeasureSpec.getMode(widthSpec);
        final int heightMode = View.MeasureSpec.getMode(heightSpec);
        final int widthSize = View.MeasureSpec.getSize(widthSpec);
        final int heightSize = View.MeasureSpec.getSize(heightSpec);

        // When there are items, the first child is measured with one axis left UNSPECIFIED, and
        // the orientation decides which axis. A spec that is EXACTLY keeps its size; the other
        // axis takes the child's size with the padding.
        if (getItemCount() > 0) {
            int[] childSize;
            if (getOrientation() == HORIZONTAL) {
                // An UNSPECIFIED spec ignores its size, so the 0 lets the child take its natural
                // width.
                final int widthSpecWrap = View.MeasureSpec.makeMeasureSpec(
                        0, View.MeasureSpec.UNSPECIFIED);
                childSize = measureChild(recycler, widthSpecWrap, heightSpec);
            } else {
                final int hSpecWrap = View.MeasureSpec.makeMeasureSpec(
                        0, View.MeasureSpec.UNSPECIFIED);
                childSize = measureChild(recycler, widthSpec, hSpecWrap);
            }
            setMeasuredDimension(widthMode == View.MeasureSpec.EXACTLY ? widthSize : childSize[0],
                    heightMode == View.MeasureSpec.EXACTLY ? heightSize : childSize[1]);
        } else {
            // Each dimension keeps its size only when its spec is EXACTLY, otherwise 0. For
            // example, EXACTLY 300 wide with AT_MOST height gives (300, 0).
            setMeasuredDimension(widthMode == View.MeasureSpec.EXACTLY ? widthSize : 0,
                    heightMode == View.MeasureSpec.EXACTLY ? heightSize : 0);
        }
    }

    // Measures the first child, taking the layout's padding into account; returns its size with
    // the padding.
    private int[] measureChild(RecyclerView.Recycler recycler, int widthSpec, int heightSpec) {
        View view = recycler.getViewForPosition(0);
        final RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
        // The padding sums are passed as already-used space, and the child's layout width and
        // height decide the final spec on each axis.
        final int widthSpecHorPadding = ViewGroup.getChildMeasureSpec(widthSpec,
                getPaddingLeft() + getPaddingRight(), lp.width);
        final int heightSpecVerPadding = ViewGroup.getChildMeasureSpec(heightSpec,
                getPaddingTop() + getPaddingBottom(), lp.height);
        view.measure(widthSpecHorPadding, heightSpecVerPadding);
        int[] size = {view.getMeasuredWidth() + getPaddingLeft() + getPaddingRight(),
                view.getMeasuredHeight() + getPaddingTop() + getPaddingBottom()};
        recycler.recycleView(view);
        return size;
    }
}
