package com.elvalio.itelmobiledialer.promotions;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * LinearLayoutManager subclass that replaces measurement in n0 with sizing based on the first
 * child.
 */
public class CustomLinearLayoutManager extends LinearLayoutManager {

    @Override
    public final void n0(RecyclerView.q recycler,
                   int widthSpec, int heightSpec) {
        final int widthMode = View.MeasureSpec.getMode(widthSpec);
        final int heightMode = View.MeasureSpec.getMode(heightSpec);
        final int widthSize = View.MeasureSpec.getSize(widthSpec);
        final int heightSize = View.MeasureSpec.getSize(heightSpec);

        // When E() is positive, the first child is measured with one axis left UNSPECIFIED, and
        // e1() decides which axis.
        if (E() > 0) {
            if (e1() == 0) {
                // An UNSPECIFIED spec ignores its size, so the 0 lets the child take its natural
                // width.
                final int widthSpecWrap = View.MeasureSpec.makeMeasureSpec(
                        0, View.MeasureSpec.UNSPECIFIED);
                measureChild(recycler, widthSpecWrap, heightSpec);
                throw null;
            } else {
                final int hSpecWrap = View.MeasureSpec.makeMeasureSpec(
                        0, View.MeasureSpec.UNSPECIFIED);
                measureChild(recycler, widthSpec, hSpecWrap);
                throw null;
            }
        } else {
            // Each dimension reaches B0 only when its spec is EXACTLY, otherwise 0. For example,
            // EXACTLY 300 wide with AT_MOST height gives B0(300, 0).
            B0(widthMode == View.MeasureSpec.EXACTLY ? widthSize : 0,
                    heightMode == View.MeasureSpec.EXACTLY ? heightSize : 0);
        }
    }

    // Measures the first child, taking the layout's padding into account.
    private void measureChild(RecyclerView.q recycler, int widthSpec, int heightSpec) {
        View view = recycler.e(0);
        recycler.b(view);
        if (view == null) return;
        final RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
        // The sums I()+J() and K()+H() are passed as already-used space, and the child's layout
        // width and height decide the final spec on each axis.
        final int widthSpecHorPadding = ViewGroup.getChildMeasureSpec(widthSpec,
                I() + J(), lp.width);
        final int heightSpecVerPadding = ViewGroup.getChildMeasureSpec(heightSpec,
                K() + H(), lp.height);
        view.measure(widthSpecHorPadding, heightSpecVerPadding);
        view.getMeasuredWidth();
        throw null;
    }
}
