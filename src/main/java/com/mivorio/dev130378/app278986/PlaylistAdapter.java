package com.mivorio.dev130378.app278986;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The track list of a radio screen: one row (the screen's audio_list_row layout) per playlist item,
 * showing its title and, on the current track, the player state. A tap plays the row's track through
 * the screen's OnTrackClickListener; a long press opens the screen's track menu, to which the adapter
 * adds the row menu: the cache and playback actions the screens handle as context-menu groups 11-19
 * (item id = track index).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /** The screens implement one of these names; the adapter calls onTrackClick. */
    public interface OnTrackClickListener {
        /**
         * Each default forwards to the next name, so a screen overrides any one of the three. If
         * it overrides none, a tap does nothing.
         */
        default void onTrackClick(int position) {
            onTrackSelected(position);
        }

        default void onTrackSelected(int position) {
            onItemClick(position);
        }

        default void onItemClick(int position) {
        }
    }

    /** The screens implement one of these names; the adapter calls onTrackContextMenu. */
    public interface OnTrackContextMenuListener {
        /**
         * Forwards like the click listener. If a screen overrides none of these, the menu gets
         * only the row items.
         */
        default void onTrackContextMenu(ContextMenu menu, int position) {
            onCreateTrackContextMenu(menu, position);
        }

        default void onCreateTrackContextMenu(ContextMenu menu, int position) {
            onCreateItemMenu(menu, position);
        }

        default void onCreateItemMenu(ContextMenu menu, int position) {
        }
    }

    /**
     * The screens read the action from the group id and the track from the item id, which is the
     * row position.
     */
    static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    static final int GROUP_DOWNLOAD = 12;
    static final int GROUP_CANCEL_DOWNLOAD = 13;
    static final int GROUP_PLAY = 14;
    static final int GROUP_PAUSE = 16;
    static final int GROUP_STOP = 17;
    static final int GROUP_RESET_PROGRESS = 18;
    static final int GROUP_DELETE = 19;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView state;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            state = (TextView) itemView.findViewById(R.id.row_state);
        }
    }

    private final Context context;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
            OnTrackContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The item at position, null when there is no playlist or no such item. */
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time, not bind time, so it follows inserts and
                // moves. It is NO_POSITION (-1) while the row is being removed.
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                int position = holder.getAdapterPosition();
                // The screen's items come first, then the row menu. At position -1 addRowMenu adds
                // nothing.
                menuListener.onTrackContextMenu(menu, position);
                addRowMenu(menu, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        String title = item == null ? "" : item.title;
        // Shows the uri when the title is null or empty; a missing item shows an empty title.
        holder.title.setText(item == null || title != null && title.length() > 0 ? title : item.uri);
        // Only reached with a playlist, since getItemCount is 0 without one.
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        // 0 means no text, so the state view is hidden on non-current rows and when the player is
        // stopped.
        int state = current ? getStateText(playlist.playerState) : 0;
        holder.state.setVisibility(state != 0 ? View.VISIBLE : View.GONE);
        if (state != 0) {
            holder.state.setText(state);
        }
    }

    /**
     * Stopped and any other state map to 0, which hides the state text.
     */
    private static int getStateText(AudioService.PlaybackState state) {
        switch (state) {
            case Preparing:
                return R.string.audio_row_state_preparing;
            case Playing:
                return R.string.audio_row_state_playing;
            case Paused:
                return R.string.audio_row_state_paused;
            default:
                return 0;
        }
    }

    /**
     * Playback actions for every track (pause and stop only on the current one while it plays),
     * cache actions only for items that can be cached.
     */
    void addRowMenu(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        // Only the current row reflects the player state. Every other row counts as stopped, so it
        // gets Play and no Stop.
        AudioService.PlaybackState state = playlist.isCurrentIndex(position)
                ? playlist.playerState : AudioService.PlaybackState.Stopped;
        // Preparing counts as playing, so the row offers Pause rather than Play.
        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
            menu.add(GROUP_PAUSE, position, 0, R.string.audio_pause);
        } else {
            menu.add(GROUP_PLAY, position, 0, R.string.audio_play);
        }
        if (state != AudioService.PlaybackState.Stopped) {
            menu.add(GROUP_STOP, position, 0, R.string.audio_stop);
        }
        if (!item.type.isLive()) {
            menu.add(GROUP_RESET_PROGRESS, position, 0, R.string.audio_row_menu_reset_progress);
        }
        // isLive is checked again so that a cacheable live item still gets no cache actions.
        if (item.isCacheable() && !item.type.isLive()) {
            menu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_row_menu_download_and_play);
            menu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_row_menu_download);
            menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_row_menu_cancel_download);
            menu.add(GROUP_DELETE, position, 0, R.string.audio_row_menu_delete);
        }
    }
}
