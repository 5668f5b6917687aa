/*
 * A RecyclerView that drops its adapter each time it is detached from its window, so the view no
 * longer holds on to it.
 */
package com.mivorio.dev638528.app990875;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Runs after the normal detach work; true removes and recycles the item views already
        // shown.
        swapAdapter(null, true);
    }
}
