package com.mivorio.dev455392.app1026522;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Drops its adapter whenever it leaves the window, so a reattached instance shows nothing until an
 * adapter is set again.
 */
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

    /**
     * Called when the RecyclerView view is detached from the window. Removes the adapter
     * and recycles the existing views.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        this.swapAdapter(null, true);
    }
}
