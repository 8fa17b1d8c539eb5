/*
 * Keeps one MediaPlayer at a time for a Playlist object that it shares with the screens. Start
 * commands and bound calls choose a track, and startCurrent replaces the player and prepares it
 * asynchronously; onPrepared, onCompletion and onError then move the state on. Each state change
 * is written into the playlist and broadcast as STATE_CHANGED, and while Playing a main-looper
 * ticker broadcasts the position each second. A request for another playlist waits in the pending
 * fields until its manager's load reaches onPlaylistLoaded through the static instance.
 */
package com.mivorio.dev130378.app278986;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of its playlist with a MediaPlayer, bound by the screens and started with their
 * actions. An asset item plays from the playlist's folder in the assets, a remote item from its
 * cached file when there is one, else from its URL. Every change goes out as a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing covers the time between startCurrent and onPrepared.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION = "com.mivorio.dev130378.app278986.audio.action.";
    private static final String ACTION_START = ACTION + "START";
    private static final String ACTION_PLAY = ACTION + "PLAY";
    private static final String ACTION_PAUSE = ACTION + "PAUSE";
    private static final String ACTION_STOP = ACTION + "STOP";
    private static final String ACTION_NEXT = ACTION + "NEXT";
    private static final String ACTION_PREVIOUS = ACTION + "PREVIOUS";
    private static final String BROADCAST = "com.mivorio.dev130378.app278986.broadcast.";
    private static final String EXTRA = "com.mivorio.dev130378.app278986.extra.";
    /**
     * Created in onCreate on API 26 and later and used by the now-playing notification.
     */
    private static final String CHANNEL = "audio_playback";

    /** The running instance, for the playlist managers' calls. */
    private static AudioService instance;

    /** The caller's player type, sent back with every state change. */
    public int playerType;
    /** The screens' option flag (each names it differently); it changes nothing here. */
    private boolean option;
    private Playlist playlist;
    /**
     * Not cleared by stop, so play can still compare the requested item with the last one.
     */
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Set by setDataSource: true only when the item is fetched from its URL.
     */
    private boolean streaming;
    private MediaPlayer player;
    private WifiManager.WifiLock wifiLock;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** A "download then play" request waiting for its playlist to be loaded. */
    private String pendingId;
    /**
     * pendingIndex and pendingTitle are resolved against the loaded list by indexOf.
     */
    private int pendingIndex;
    private String pendingTitle;
    /**
     * Registered only while a reload request is open.
     */
    private BroadcastReceiver reloadReceiver;

    /**
     * Reschedules itself every 1000 ms and ends its chain once state is no longer Playing.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (state != PlaybackState.Playing)
                return;
            sendPosition();
            handler.postDelayed(this, 1000);
        }
    };

    /** Called by the playlist managers after a saved playlist was read fresh. */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // Posted to the main looper whatever thread calls it; if the service has been destroyed by
        // then, instance is null and the playlist is dropped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null)
                    instance.playPending(playlist);
            }
        });
    }

    public static void playlistLoaded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    /** Called by the playlist managers with the expanded playlist. */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    public static void playlistExpanded(Playlist playlist) {
        onPlaylistExpanded(playlist);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Notification channels exist only from API 26, and foreground notifications there need
        // one.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-AudioService");
        // Not reference counted, so one release frees the lock however often setDataSource
        // acquired it.
        wifiLock.setReferenceCounted(false);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart without an intent or a start without an action does nothing; START_NOT_STICKY
        // keeps the system from recreating the service for them.
        if (intent == null || intent.getAction() == null)
            return START_NOT_STICKY;
        // A missing extra keeps the type from the previous start.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        String action = intent.getAction();
        // -1 marks a missing index; play falls back to 0 when the playlist rejects it.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        // && binds tighter than ||: this is PLAY, or START carrying a TRACK_INDEX. A START without
        // an index is ignored.
        if (action.equals(ACTION_PLAY) || action.equals(ACTION_START) && intent.hasExtra(EXTRA + "TRACK_INDEX")) {
            String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            String title = intent.getStringExtra(EXTRA + "TITLE");
            // A different id, or no playlist yet, loads first. The same id, or no id, plays from
            // the current list, and with no id and no list nothing happens.
            if (id != null && (playlist == null || !id.equals(playlist.id)))
                reloadAndPlay(intent, id, index, title);
            else if (playlist != null)
                play(indexOf(playlist, index, title));
        } else if (action.equals(ACTION_PAUSE)) {
            pause();
        } else if (action.equals(ACTION_STOP)) {
            stop();
        } else if (action.equals(ACTION_NEXT)) {
            // Restarts only when the playlist reports that it moved.
            if (playlist != null && playlist.next(Playlist.AdvanceSource.MANUAL))
                startCurrent();
        } else if (action.equals(ACTION_PREVIOUS)) {
            if (playlist != null && playlist.previous())
                startCurrent();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player, the Wi-Fi lock, the ticker and any pending receiver are freed first.
        // instance is cleared only if it still points here.
        release();
        handler.removeCallbacks(positionTicker);
        clearPendingRequest();
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Plays this playlist object from now on; the screens share it with the service. */
    public void setPlaylist(Playlist playlist) {
        // The object is stored, not copied, so setState's writes show in the screens' list.
        this.playlist = playlist;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getStartAction() {
        return ACTION_START;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public PlaybackState getState() {
        return state;
    }

    /** Playing, or about to: the screens show the pause button and follow the position. */
    public boolean isPlaying() {
        // Preparing counts as playing.
        return state == PlaybackState.Playing || state == PlaybackState.Preparing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isActive() {
        // True also for Stopped and Preparing; only Paused gives false.
        return state != PlaybackState.Paused;
    }

    public boolean hasTrack() {
        // currentItem survives stop, so the state check is what makes this false after stopping.
        return currentItem != null && state != PlaybackState.Stopped;
    }

    public boolean hasCurrentTrack() {
        return hasTrack();
    }

    /** Whether the current item plays from the network rather than a local file. */
    public boolean isStreaming() {
        return streaming;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The position in milliseconds, or -1 when none is known. */
    public int getPosition() {
        // The player is queried only in Playing or Paused; while preparing, or once released, this
        // gives -1.
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused))
            return player.getCurrentPosition();
        return -1;
    }

    public int getCurrentPosition() {
        return getPosition();
    }

    /** The current item's title (else its address); "" without one. */
    public String getNowPlayingText() {
        if (currentItem == null)
            return "";
        // An empty title falls back to the uri as well as a null one.
        return currentItem.title != null && !currentItem.title.isEmpty() ? currentItem.title : currentItem.uri;
    }

    public String getCurrentTitle() {
        return getNowPlayingText();
    }

    public String getTitle() {
        return getNowPlayingText();
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** The repeat mode that decides what follows a finished track. */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public void setAutoPlay(boolean value) {
        // All the setters below write this one flag, so the last call wins.
        option = value;
    }

    public void setCachingEnabled(boolean value) {
        setAutoPlay(value);
    }

    public void setRememberPosition(boolean value) {
        setAutoPlay(value);
    }

    public void setAutoStart(boolean value) {
        setAutoPlay(value);
    }

    public void setAutoResume(boolean value) {
        setAutoPlay(value);
    }

    public void setWidgetControl(boolean value) {
        setAutoPlay(value);
    }

    public void setStreaming(boolean value) {
        setAutoPlay(value);
    }

    public void setCacheEnabled(boolean value) {
        setAutoPlay(value);
    }

    /** Resets the current track: playback stops, so the next play starts it from the beginning. */
    public void stopPlayback() {
        // stop releases the player, so a later play of the same item finds player null and starts
        // it from zero.
        stop();
    }

    public void resetPosition() {
        stopPlayback();
    }

    public void resetProgress() {
        stopPlayback();
    }

    public void clearCurrent() {
        stopPlayback();
    }

    public void resetPlayer() {
        stopPlayback();
    }

    public void releasePlayer() {
        stopPlayback();
    }

    public void clearPending() {
        stopPlayback();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        if (wifiLock != null && wifiLock.isHeld())
            wifiLock.release();
    }

    /**
     * Plays the item at the index (the first one when there is no such index, as for a list with no
     * current track): a paused item resumes, one playing or preparing goes on.
     */
    private void play(int index) {
        // For example, index 5 on a 3-item list becomes 0, and an empty list returns without
        // touching the state.
        if (!playlist.isValidIndex(index))
            index = 0;
        if (!playlist.isValidIndex(index))
            return;
        playlist.setCurrentIndex(index);
        // Only the same item with a live player skips the restart: Paused resumes at its position,
        // while Playing or Preparing are left alone.
        if (player != null && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
                return;
            }
            if (state != PlaybackState.Stopped)
                return;
        }
        startCurrent();
    }

    /** Starts the playlist's current item from its beginning. */
    private void startCurrent() {
        // Releasing first keeps a single MediaPlayer and frees the Wi-Fi lock of a previous
        // stream.
        release();
        handler.removeCallbacks(positionTicker);
        currentItem = playlist.getCurrentItem();
        if (currentItem == null) {
            stop();
            return;
        }
        // Preparing goes out before the player exists, so the screens update at once.
        setState(PlaybackState.Preparing);
        send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
        send(new Intent(BROADCAST + "TRACK_CHANGED"));
        // Called for every track so the notification shows the new title.
        startForeground(R.id.audio_service_notification, buildNotification());
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            setDataSource(currentItem);
            // onPrepared starts playback later; errors during preparation arrive through onError.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // fail broadcasts ERROR and then stops, leaving the state Stopped.
            fail(getString(R.string.error_playing_track, getNowPlayingText()));
        }
    }

    private void setDataSource(AudioItem item) throws IOException {
        // The path comes from the URL alone, so a finished download is found without asking the
        // cache map.
        File cached = item.isAsset() ? null : new File(AudioCacheMap.getDownloadPath(item.uri));
        streaming = false;
        if (item.isAsset()) {
            String folder = playlist.folder;
            // With folder "jazz" and uri "one.mp3" this opens "jazz/one.mp3"; without a folder,
            // only "one.mp3".
            try (AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri)) {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            }
        } else if (cached.length() > 0) {
            player.setDataSource(cached.getAbsolutePath());
        } else {
            streaming = true;
            // The lock is held only for a stream and is let go by release.
            wifiLock.acquire();
            player.setDataSource(this, Uri.parse(item.uri));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** A finished track is followed as the playlist's repeat and shuffle modes say. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Whether a finished track repeats, advances or ends is decided by Playlist.next; false
        // stops playback.
        if (playlist != null && playlist.next(Playlist.AdvanceSource.COMPLETION))
            startCurrent();
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.error_playing_track, getNowPlayingText()));
        // Returning true marks the error handled, so MediaPlayer does not call onCompletion as
        // well.
        return true;
    }

    private void pause() {
        // Preparing cannot be paused; that request is ignored.
        if (state != PlaybackState.Playing)
            return;
        player.pause();
        setState(PlaybackState.Paused);
        // The ticker stops once the state leaves Playing, so the paused position is sent here
        // once.
        sendPosition();
    }

    private void stop() {
        release();
        handler.removeCallbacks(positionTicker);
        setState(PlaybackState.Stopped);
        // true also removes the notification.
        stopForeground(true);
    }

    private void fail(String message) {
        send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
        stop();
    }

    /** The state goes to the playlist (its rows show it) and out as STATE_CHANGED. */
    private void setState(PlaybackState newState) {
        state = newState;
        // The playlist's three state fields all receive the same value.
        if (playlist != null)
            playlist.playerState = playlist.state = playlist.playbackState = newState;
        send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
        if (newState == PlaybackState.Playing) {
            // Removing first keeps one ticker chain even when Playing is set twice; the first tick
            // comes after one second.
            handler.removeCallbacks(positionTicker);
            handler.postDelayed(positionTicker, 1000);
        }
    }

    private void sendPosition() {
        send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", getPosition()));
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** The now-playing notification; it opens the screen that owns the playlist. */
    private Notification buildNotification() {
        // The owner screen opens if the playlist names one, else the app's launch activity.
        Intent open = playlist.ownerClassName != null
                ? new Intent().setClassName(this, playlist.ownerClassName)
                : getPackageManager().getLaunchIntentForPackage(getPackageName());
        open.putExtra("fromNotification", true);
        return new NotificationCompat.Builder(this, CHANNEL)
                .setContentTitle(getNowPlayingText())
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * The playlist of a "download then play" request is not the one here: its manager is asked to
     * load it (PLAYLIST_LOAD_INTENT), and onPlaylistLoaded plays the track. The manager's
     * PLAYLIST_NOT_LOADED or ERROR broadcast ends the request with an ERROR.
     */
    private void reloadAndPlay(Intent intent, String id, int index, String title) {
        // A newer request replaces an older one and unregisters its receiver.
        clearPendingRequest();
        pendingId = id;
        pendingIndex = index;
        pendingTitle = title;
        // With prefix "p." the receiver listens for "p.broadcast.PLAYLIST_NOT_LOADED" and
        // "p.broadcast.ERROR".
        String prefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        reloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcast) {
                clearPendingRequest();
                send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_loading_playlist)));
            }
        };
        // Registered before the load is sent so a quick failure reply is not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(reloadReceiver, filter);
        PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        try {
            load.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled load is treated like a failure broadcast: the request is cleared and
            // ERROR is sent.
            reloadReceiver.onReceive(this, intent);
        }
    }

    private void playPending(Playlist loaded) {
        // Another playlist's load is ignored, and the request stays open.
        if (pendingId == null || loaded == null || !pendingId.equals(loaded.id))
            return;
        setPlaylist(loaded);
        int index = indexOf(loaded, pendingIndex, pendingTitle);
        // Cleared before play so the failure receiver is already unregistered.
        clearPendingRequest();
        play(index);
    }

    private void clearPendingRequest() {
        pendingId = null;
        if (reloadReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(reloadReceiver);
            reloadReceiver = null;
        }
    }

    /** The index, or the index of the item with the title when the title is given and differs. */
    private static int indexOf(Playlist list, int index, String title) {
        // Example: index 2 with title "B" returns 2 if item 2 is "B"; if item 2 is "C" and item 4
        // is "B" it returns 4; with no "B" it returns 2. A null title returns the index unchanged.
        if (title == null || list.isValidIndex(index) && title.equals(list.getItem(index).title))
            return index;
        for (int i = 0; i < list.size(); i++) {
            if (title.equals(list.getItem(i).title))
                return i;
        }
        return index;
    }
}
