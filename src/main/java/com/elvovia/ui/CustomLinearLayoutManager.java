/*
 * Lets a RecyclerView wrap its content by measuring every adapter child itself. In horizontal
 * orientation it sums the children's widths and takes the height from the first child; in vertical
 * orientation it sums the heights and takes the width from the first child. Any dimension whose
 * spec is EXACTLY uses the parent's size instead. measureScrapChild writes each child's size,
 * margins included, into the shared mMeasuredDimension array, which onMeasure reads right after
 * each call.
 */
package com.elvovia.ui;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * LinearLayoutManager that measures all of its children to size itself like a ListView
 * wrapping its content.
 */
public class CustomLinearLayoutManager extends LinearLayoutManager {
    // Use this array like a "out parameter", JAVA doesn't support it :(
    private int[] mMeasuredDimension = new int[2];

    public CustomLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        final int widthMode = View.MeasureSpec.getMode(widthSpec);
        final int heightMode = View.MeasureSpec.getMode(heightSpec);
        final int widthSize = View.MeasureSpec.getSize(widthSpec);
        final int heightSize = View.MeasureSpec.getSize(heightSpec);

        int width = 0;
        int height = 0;

        // Every item is measured on each pass, so the cost grows with the item count. An empty
        // adapter measures 0 by 0 unless a spec is EXACTLY.
        for (int i = 0; i < getItemCount(); i++) {
            if (getOrientation() == HORIZONTAL) {
                // Mode 0 is UNSPECIFIED, so the child picks its own size along the scroll axis;
                // the position passed as the size acts only as a hint.
                measureScrapChild(recycler, i, View.MeasureSpec.makeMeasureSpec(i, 0), heightSpec, mMeasuredDimension);
                width += mMeasuredDimension[0];
                // The cross-axis size comes from the first item only.
                if (i == 0) {
                    height = mMeasuredDimension[1];
                }
            } else {
                measureScrapChild(recycler, i, widthSpec, View.MeasureSpec.makeMeasureSpec(i, 0), mMeasuredDimension);
                height += mMeasuredDimension[1];
                if (i == 0) {
                    width = mMeasuredDimension[0];
                }
            }
        }

        // For example, a vertical list of three 40px children under an AT_MOST height spec gives a
        // height of 120. An EXACTLY spec gives heightSize instead.
        setMeasuredDimension(widthMode == View.MeasureSpec.EXACTLY ? widthSize : width,
                heightMode == View.MeasureSpec.EXACTLY ? heightSize : height);
    }

    private void measureScrapChild(RecyclerView.Recycler recycler, int position, int widthSpec,
        int heightSpec, int[] measuredDimension) {
        // Obtains a view from the recycler and binds it to the position, so its measured size
        // reflects that item's content.
        View view = recycler.getViewForPosition(position);
        recycler.bindViewToPosition(view, position);

        if (view != null) {
            RecyclerView.LayoutParams p =
                    (RecyclerView.LayoutParams) view.getLayoutParams();
            // getChildMeasureSpec combines the parent spec, the manager's padding and the child's
            // layout width or height.
            int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
                    getPaddingLeft() + getPaddingRight(), p.width);
            int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
                    getPaddingTop() + getPaddingBottom(), p.height);
            view.measure(childWidthSpec, childHeightSpec);

            // Measurements including margins
            measuredDimension[0] =
                    view.getMeasuredWidth() + p.leftMargin + p.rightMargin;
            measuredDimension[1] =
                    view.getMeasuredHeight() + p.bottomMargin + p.topMargin;

            // Hands the view back to the recycler so that later layout can reuse it.
            recycler.recycleView(view);
        }
    }
}
