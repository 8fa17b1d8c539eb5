/*
 * Every constructor argument goes unchanged to PlaylistAdapter, and no behaviour is added.
 */
package com.mivorio.dev130378.app278986;

import android.content.Context;

/** Radio83591's name for PlaylistAdapter. */
public class AudioListAdapter extends PlaylistAdapter {

    public AudioListAdapter(Context context, OnTrackClickListener clickListener, OnTrackContextMenuListener menuListener,
            Playlist playlist, int rowLayout) {
        super(context, clickListener, menuListener, playlist, rowLayout);
    }
}
