package com.mivorio.dev130378.app278986;

import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * A screen whose layout holds a list, R.id.recycler: the subclass gives the adapter and the list's
 * shape (style 0 is a grid whose column count follows the screen width; decoration type 1 is a
 * spacing of getDecorationSize() dp between items), and the cursor it shows.
 */
public abstract class MivorioRecyclerActivity extends MivorioActivity {

    private RecyclerView.Adapter adapter;

    protected abstract RecyclerView.Adapter createAdapter();

    public abstract ItemBindingUtils getItemBindingUtils();

    protected abstract int getLayoutStyle();

    protected abstract int getLayoutColumns();

    protected abstract int getLayoutMinSpans();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract int getLayoutMaxSpansLandscape();

    /** Narrowest column, in dp. */
    protected abstract float getLayoutMinSpanSize();

    /** Widest column, in dp; 0 for no limit. */
    protected abstract float getLayoutMaxSpanSize();

    /** Whether the column count follows the screen width (else it is getLayoutColumns()). */
    protected abstract boolean getLayoutMatchNaturalSpanSize();

    protected abstract int getDecorationType();

    protected abstract float getDecorationSize();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate has set the layout by now, so this view exists when the layout holds it.
        RecyclerView recycler = (RecyclerView) findViewById(R.id.recycler);
        // Style 0 is a grid whose column count is computed once, when the screen is created; any
        // other style is a single-column list.
        recycler.setLayoutManager(getLayoutStyle() == 0
                ? new GridLayoutManager(this, getSpanCount()) : new LinearLayoutManager(this));
        adapter = createAdapter();
        recycler.setAdapter(adapter);
    }

    private int getSpanCount() {
        if (!getLayoutMatchNaturalSpanSize()) {
            return getLayoutColumns();
        }
        Configuration config = getResources().getConfiguration();
        // Example: 600 dp wide with columns of at least 180 dp gives 3; a 150 dp maximum needs
        // ceil(600 / 150) = 4, so 4 columns.
        int spans = (int) (config.screenWidthDp / getLayoutMinSpanSize());
        if (getLayoutMaxSpanSize() > 0) {
            spans = Math.max(spans, (int) Math.ceil(config.screenWidthDp / getLayoutMaxSpanSize()));
        }
        int maxSpans = config.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
        // The result is clamped to the orientation's maximum; getLayoutMinSpans() wins when it
        // exceeds that maximum.
        return Math.max(getLayoutMinSpans(), Math.min(spans, maxSpans));
    }

    /** Shows the rows of cursor (null: none) in the list; the cursor's owner closes it. */
    protected void swapCursor(Cursor cursor) {
        // With any other adapter the cursor is not shown.
        if (adapter instanceof MediaItemAdapter) {
            ((MediaItemAdapter) adapter).swapCursor(cursor);
        }
    }
}
