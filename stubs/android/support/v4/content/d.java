/*
 * Stand-in for the support library's CursorLoader under its obfuscated name "d": a Loader<Cursor> over
 * the framework's android.content.CursorLoader, built with the five arguments the app passes (no sort
 * order, so the provider's own order applies).
 */
package android.support.v4.content;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;

public class d extends Loader<Cursor> {

    public d(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs) {
        super(new CursorLoader(context, uri, projection, selection, selectionArgs, null));
    }
}
