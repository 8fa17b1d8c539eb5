package com.mivorio.dev130378.app278986;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

/**
 * The entry's title, its date for display and its thumbnail (the _data file RssService wrote, else a
 * placeholder). Holds no state, so one instance serves every screen.
 */
public class DefaultItemBindingUtils implements ItemBindingUtils {

    @Override
    public void bindTitle(TextView view, Cursor cursor) {
        // Throws if the cursor has no title column.
        view.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
    }

    @Override
    public void bindDate(TextView view, Cursor cursor) {
        Date date = DateUtils.parse(cursor.getString(cursor.getColumnIndexOrThrow("pubdate")));
        // A missing or unreadable pubdate shows an empty label instead of failing.
        view.setText(date == null ? "" : DateUtils.formatDate(date, new Date()));
    }

    @Override
    public void bindImage(ImageView view, Cursor cursor) {
        String path = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
        // decodeFile gives null for a missing or undecodable file; both cases, like an empty path,
        // show the placeholder.
        Bitmap thumb = path == null || path.equals("") ? null : BitmapFactory.decodeFile(path);
        if (thumb != null) {
            view.setImageBitmap(thumb);
        } else {
            view.setImageResource(R.drawable.rss_thumb_placeholder);
        }
    }
}
