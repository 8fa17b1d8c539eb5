/*
 * Binds a feed cursor to a RecyclerView, one holder per visible row, all sharing the one cursor
 * that swapCursor installs. Holders get their click, share and thumbnail-resize listeners once, in
 * onCreateViewHolder; each listener reads the holder's current position when it fires, so recycled
 * views report the right row. onBindViewHolder moves the cursor and hands each view to the
 * activity's ItemBindingUtils.
 */
package com.mivorio.dev130378.app278986;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The feed entries of a cursor as list items: thumbnail (when media is enabled, at the given
 * "width:height" ratio), title, date and a share button. A tap on the item or on share moves the
 * cursor to the item's row and reports it with the row index.
 */
public class MediaItemAdapter extends RecyclerView.Adapter<MediaItemAdapter.ItemHolder> {

    /**
     * Looks up the item's views once per inflated layout so binding a recycled view needs no
     * findViewById.
     */
    static final class ItemHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;
        final TextView date;
        final View share;

        ItemHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.rss_item_image);
            title = (TextView) itemView.findViewById(R.id.rss_item_title);
            date = (TextView) itemView.findViewById(R.id.rss_item_date);
            share = itemView.findViewById(R.id.rss_item_share);
        }
    }

    private final MivorioRecyclerActivity activity;
    private final ListCallbacks.ItemClickListener clickListener;
    private final ListCallbacks.ItemShareListener shareListener;
    private final boolean mediaEnabled;
    /**
     * Height per unit of width; "16:9" gives 9 / 16 = 0.5625.
     */
    private final float heightPerWidth;
    /**
     * Not owned here: swapCursor never closes it, and null means an empty list.
     */
    private Cursor cursor;

    public MediaItemAdapter(MivorioRecyclerActivity activity, ListCallbacks.ItemClickListener clickListener,
            ListCallbacks.ItemShareListener shareListener, boolean mediaEnabled, String aspectRatio) {
        this.activity = activity;
        this.clickListener = clickListener;
        this.shareListener = shareListener;
        this.mediaEnabled = mediaEnabled;
        // A ratio without ':' throws ArrayIndexOutOfBoundsException and a non-number throws
        // NumberFormatException, both from the constructor.
        String[] sides = aspectRatio.split(":");
        heightPerWidth = Float.parseFloat(sides[1]) / Float.parseFloat(sides[0]);
    }

    /** Shows newCursor's rows; returns the cursor shown before, which stays open (its loader owns it). */
    public Cursor swapCursor(Cursor newCursor) {
        Cursor old = cursor;
        cursor = newCursor;
        notifyDataSetChanged();
        return old;
    }

    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rss_media_item, parent, false);
        if (activity.getDecorationType() == 1) {
            // spacing between items: half of it on each side of an item
            int space = Math.round(activity.getDecorationSize() * view.getResources().getDisplayMetrics().density / 2);
            view.setPadding(space, space, space, space);
        }
        final ItemHolder holder = new ItemHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, not captured at creation; during a data change
                // it can be -1, and moveToPosition(-1) returns false, so nothing is reported.
                int position = holder.getAdapterPosition();
                if (cursor != null && cursor.moveToPosition(position)) {
                    clickListener.onItemClick(cursor, position);
                }
            }
        });
        holder.share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (cursor != null && cursor.moveToPosition(position)) {
                    shareListener.onItemShare(cursor, position);
                }
            }
        });
        if (mediaEnabled) {
            holder.image.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(final View v, int left, int top, int right, int bottom,
                        int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // E.g. a thumbnail laid out 400 px wide at 0.5625 gets round(225.0) = 225 px.
                    int height = Math.round((right - left) * heightPerWidth);
                    // Only a changed height asks for a new layout; that layout fires this listener
                    // again, and the equal height then stops the loop.
                    if (v.getLayoutParams().height != height) {
                        v.getLayoutParams().height = height;
                        // Posted so the new height is applied in a later layout pass, not inside
                        // the one that reported the change.
                        v.post(new Runnable() {
                            @Override
                            public void run() {
                                v.requestLayout();
                            }
                        });
                    }
                }
            });
        } else {
            // GONE, not INVISIBLE, so the thumbnail takes no room.
            holder.image.setVisibility(View.GONE);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        // All holders share one cursor, so it is positioned on this row before every bind.
        cursor.moveToPosition(position);
        ItemBindingUtils binding = activity.getItemBindingUtils();
        binding.bindTitle(holder.title, cursor);
        binding.bindDate(holder.date, cursor);
        if (mediaEnabled) {
            binding.bindImage(holder.image, cursor);
        }
    }
}
