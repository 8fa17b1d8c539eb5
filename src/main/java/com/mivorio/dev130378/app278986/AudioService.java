package com.mivorio.dev130378.app278986;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Plays the items of a playlist. */
public class AudioService extends Service {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /** Called by the playlist managers after a saved playlist was read fresh. */
    public static void onPlaylistLoaded(Playlist playlist) {
    }

    public static void playlistLoaded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    /** Called by the playlist managers with the playlist as it was before expanding. */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    public static void playlistExpanded(Playlist playlist) {
        onPlaylistExpanded(playlist);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
