package com.mivorio.dev130378.app278986;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Base of a content provider over one SQLite database: the subclass makes the open helper and does
 * the row work; insert, update and delete reach it here.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

    /**
     * Set in onCreate; null before then.
     */
    protected SQLiteOpenHelper openHelper;

    public abstract SQLiteOpenHelper createOpenHelper(Context context);

    public abstract Uri insertRow(Uri uri, ContentValues values);

    public abstract int updateRows(Uri uri, ContentValues values, String selection, String[] selectionArgs);

    public abstract int deleteRows(Uri uri, String selection, String[] selectionArgs);

    @Override
    public boolean onCreate() {
        // Only the helper is made here. Creating an SQLiteOpenHelper does not open the database.
        openHelper = createOpenHelper(getContext());
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // insert, update and delete forward unchanged, so notifying observers is left to the
        // subclass through notifyChange.
        return insertRow(uri, values);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return updateRows(uri, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return deleteRows(uri, selection, selectionArgs);
    }

    /** Tells the observers of uri (and of the URIs above it) that its data changed. */
    protected void notifyChange(Uri uri) {
        // A null observer means no registered observer is left out.
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
