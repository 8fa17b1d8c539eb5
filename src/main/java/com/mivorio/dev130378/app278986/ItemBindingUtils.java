package com.mivorio.dev130378.app278986;

import android.database.Cursor;
import android.widget.ImageView;
import android.widget.TextView;

/** Shows the columns of a feed entry in a list item's views; the cursor stands on the entry. */
public interface ItemBindingUtils {

    /**
     * Each method reads the cursor's current row, so the caller moves the cursor to the item
     * first.
     */
    void bindTitle(TextView view, Cursor cursor);

    void bindDate(TextView view, Cursor cursor);

    void bindImage(ImageView view, Cursor cursor);
}
