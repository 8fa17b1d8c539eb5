/*
 * Adds nothing to PlaylistAdapter: its one constructor hands the listeners, playlist and row
 * layout straight to it.
 */
package com.mivorio.dev130378.app278986;

import android.content.Context;

/** Radio37067's name for PlaylistAdapter. */
public class TrackListAdapter extends PlaylistAdapter {

    public TrackListAdapter(Context context, OnTrackClickListener clickListener, OnTrackContextMenuListener menuListener,
            Playlist playlist, int rowLayout) {
        super(context, clickListener, menuListener, playlist, rowLayout);
    }
}
