/*
 * Stand-in for the support library's RecyclerView, which the build cannot take from a package:
 * a vertical list (a framework ListView inside) whose rows come from an Adapter's
 * onCreateViewHolder/onBindViewHolder and are bound again on notifyDataSetChanged(); with a
 * GridLayoutManager each row of the list holds spanCount items side by side.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

public class RecyclerView extends FrameLayout {

    public static final int NO_POSITION = -1;

    final ListView list;
    private Adapter adapter;
    private int spanCount = 1;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        list = new ListView(context);
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setHasFixedSize(boolean hasFixedSize) {
    }

    /**
     * The span count reaches an adapter only in swapAdapter, so here the layout manager must be
     * set before the adapter; the support library accepts either order.
     */
    public void setLayoutManager(LayoutManager layoutManager) {
        layoutManager.recyclerView = this;
        spanCount = layoutManager.spanCount();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        swapAdapter(adapter, true);
    }

    public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews) {
        this.adapter = adapter;
        if (adapter != null) {
            adapter.spanCount = spanCount;
        }
        list.setAdapter(adapter == null ? null : adapter.rows);
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;

        int spanCount() {
            return 1;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {

        int spanCount = 1;

        /** The rows as the inner ListView sees them: one new holder for each row it shows. */
        final BaseAdapter rows = new BaseAdapter() {
            @Override
            public int getCount() {
                return (getItemCount() + spanCount - 1) / spanCount;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int row, View convertView, ViewGroup parent) {
                // convertView is ignored, so every row shown gets a freshly created and bound
                // holder, where the support library reuses holders.
                if (spanCount == 1) {
                    return itemView(parent, row);
                }
                LinearLayout cells = new LinearLayout(parent.getContext());
                for (int i = row * spanCount; i < (row + 1) * spanCount; i++) {
                    View cell = i < getItemCount() ? itemView(cells, i) : new View(parent.getContext());
                    cells.addView(cell, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
                }
                return cells;
            }
        };

        private View itemView(ViewGroup parent, int position) {
            VH holder = onCreateViewHolder(parent, getItemViewType(position));
            holder.position = position;
            onBindViewHolder(holder, position);
            return holder.itemView;
        }

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            rows.notifyDataSetChanged();
        }
    }
}
