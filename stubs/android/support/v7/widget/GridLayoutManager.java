/*
 * Stand-in for the support library's GridLayoutManager: lays the RecyclerView stand-in's items out in
 * rows of spanCount columns.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {

    private final int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        // Unlike the support class, accepts spanCount below 1.
        this.spanCount = spanCount;
    }

    @Override
    int spanCount() {
        return spanCount;
    }
}
