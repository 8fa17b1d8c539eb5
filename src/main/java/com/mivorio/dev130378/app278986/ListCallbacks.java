package com.mivorio.dev130378.app278986;

import android.database.Cursor;

/** What a list adapter reports to its screen; the cursor is moved to the row at position. */
public interface ListCallbacks {

    interface ItemClickListener {
        /**
         * position is the row index the cursor was just moved to.
         */
        void onItemClick(Cursor cursor, int position);
    }

    interface ItemShareListener {
        void onItemShare(Cursor cursor, int position);
    }
}
