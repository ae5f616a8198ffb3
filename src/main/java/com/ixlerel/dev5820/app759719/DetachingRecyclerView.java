/*
 * A RecyclerView that clears its adapter as soon as it is detached from a window, so a reattached
 * view shows nothing until a new adapter is set.
 */
package com.ixlerel.dev5820.app759719;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {


    public DetachingRecyclerView(final Context context) {
        super(context);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true recycles the current item views as the adapter is removed, rather than
        // keeping them in place.
        swapAdapter(null, true);
    }


}
