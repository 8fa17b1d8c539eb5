/*
 * Stand-in for the support library's LinearLayoutManager: the vertical layout of the RecyclerView
 * stand-in, with the two position calls this app makes.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null || recyclerView.list.getCount() == 0) {
            return RecyclerView.NO_POSITION;
        }
        // In a grid, counts rows, not items like the support class.
        int first = recyclerView.list.getFirstVisiblePosition();
        View row = recyclerView.list.getChildAt(0);
        return row != null && row.getTop() < 0 && first + 1 < recyclerView.list.getCount() ? first + 1 : first;
    }

    public void scrollToPosition(int position) {
        if (recyclerView != null) {
            recyclerView.list.setSelection(position);
        }
    }
}
