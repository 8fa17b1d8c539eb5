/*
 * A RecyclerView that, once detached from its window, replaces its adapter with null so the view
 * stops holding on to the adapter and its item views.
 */
package com.mivorio.dev130378.app278986;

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

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the existing child views instead of keeping them for
        // the next adapter.
        swapAdapter(null, true);
    }
}
