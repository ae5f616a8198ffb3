/*
 * Adapts a RecyclerView grid's column count to its actual width on tablets, keeping each column
 * close to the width a column would have across the whole screen. Attaching to a window triggers a
 * recalculation from the stored base count. If the view has no width yet, a one-shot layout
 * listener repeats the calculation after layout. Calculated counts go to the superclass directly,
 * so the base count is never overwritten.
 */
package com.ixlerel.dev5820.app759719;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * The base span count, as the constructor or a caller of setSpanCount set it. Each
     * recalculation starts from it; the span count it picks is not stored here.
     */
    protected int columns;
    /**
     * Weak, so the layout manager does not keep a detached RecyclerView alive; an empty reference
     * makes calculateSpanCount return the base count.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        super.setSpanCount(calculateSpanCount(columns));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        columns = spanCount;
    }

    /**
     * Tries the base count and up to eight larger counts. For example, with a screen 1200 wide, a
     * base of 3 and a view 2000 wide, the reference is 400 and the candidates give differences of
     * 266, 100, 0 and then 67; the difference rises, so the search stops and returns 5.
     */
    protected final int calculateSpanCount(final int defSpanCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return defSpanCount;
        }

        final int recyclerViewWidth = recyclerView.getWidth();
        if (recyclerViewWidth == 0) {
            // Not laid out yet; recalculate once the layout is known
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new GlobalLayoutListener(recyclerView));
            return defSpanCount;
        }

        final Context context = recyclerView.getContext();
        if (ThemeUtils.isTablet(context)) {
            int newSpanCount = defSpanCount;
            int referenceScreenWidth = ThemeUtils.getScreenWidth(context);
            int referenceColumnWidth = referenceScreenWidth / defSpanCount;
            int closestDiff = Integer.MAX_VALUE;
            int lastDiff = Integer.MAX_VALUE;

            for (int i = 0; i < 9; i++) {
                int nextSpanCount = defSpanCount + i;
                int spanWidth = recyclerViewWidth / nextSpanCount;
                // Look for smallest diff to be closest discrete value to reference
                int nextDiff = Math.abs(spanWidth - referenceColumnWidth);
                if (nextDiff < closestDiff) {
                    closestDiff = nextDiff;
                    newSpanCount = nextSpanCount;
                } else if (nextDiff > lastDiff) {
                    // A rising difference means the column widths have moved past the reference,
                    // so larger counts cannot come closer.
                    break;
                }
                lastDiff = nextDiff;
            }
            return newSpanCount;
        }
        // Phones keep the base count whatever the view width.
        return defSpanCount;
    }

    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            final View parentView = recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself first, so it runs for a single layout pass only.
                parentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                parentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(columns));
        }

    }

}
