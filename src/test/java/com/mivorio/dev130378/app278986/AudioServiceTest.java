/*
 * Drives AudioService, AudioCacheService and SetRingtoneService through AppServices, the way the
 * screens do. setUp binds AudioService and keeps its instance once the main looper delivers the
 * connection. It then gives the service a three-track playlist: an asset, then two tracks under
 * HOST. Each test sends action intents and checks the service's state together with the local
 * broadcasts that one receiver collects. states drains the STATE_CHANGED entries, and last finds
 * the newest broadcast of a kind. Playback time passes by idling the main looper, and every shadow
 * medium lasts DURATION ms.
 */
package com.mivorio.dev130378.app278986;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.mivorio.dev130378.app278986.AudioService.PlaybackState;
import com.mivorio.dev130378.app278986.CacheItem.CacheState;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import standin.StandInHost;

/** AudioService, the audio cache and SetRingtoneService, used as the screens use them: bound, then sent intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Every action and extra name in these intents starts with this prefix; the receiver's filter
     * and send build their names from it.
     */
    private static final String P = "com.mivorio.dev130378.app278986.";
    /**
     * Tracks 1 and 2 live under this URL, so they stream until the cache holds a copy; tests that
     * download from it first call StandInHost.ensureRunning.
     */
    private static final String HOST = "http://127.0.0.1:8765/audio/";
    /**
     * Length in ms that the shadow player reports for every medium; complete idles exactly this
     * long to reach a track's end.
     */
    private static final int DURATION = 10000;

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Set by the ServiceConnection, and only after idle() in setUp lets the main looper deliver
     * the connection.
     */
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // The host's part: the media the shadow player is given are 10 s long and prepare at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // One receiver records every action the tests look at: state, position, now-playing text,
        // track change and error from AudioService, download and delete from the cache, and the
        // ringtone confirmation.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"broadcast.STATE_CHANGED", "broadcast.POSITION_CHANGED",
                "broadcast.NOW_PLAYING_TEXT_CHANGED", "broadcast.TRACK_CHANGED", "broadcast.ERROR",
                "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED", "SetRingtoneService.RINGTONE_SET"})
            filter.addAction(P + action);
        // An intent matches only if each of its categories is in the filter, so adding DEFAULT
        // also lets through broadcasts that carry that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        // The same intent goes to AppServices.bind and to bindService, because the harness answers
        // bindService only for an intent with this action and class.
        Intent bind = new Intent(P + "audio.action.START", null, context, AudioService.class);
        AppServices.bind(bind);
        context.bindService(bind, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder holds the service behind serviceRef; this is the instance AppServices
                // created, so the intents sent later through the harness reach this same object.
                service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // bindService reports the connection through the main looper; without this idle, service
        // would still be null on the next lines.
        idle();
        // Index 0 is the asset welcome.ogg, and indices 1 and 2 are files under HOST; every test
        // refers to tracks by these indices.
        playlist = new Playlist.PlaylistExpander("Radio37061/radio_playlist_278986_130378_37061", "Test")
                .expand(new String[] {"welcome.ogg", HOST + "song2.ogg", HOST + "talk.ogg"},
                        new String[] {"Welcome", "Song 2", "Talk"}, new String[] {"", "", ""},
                        new String[] {"asset", "file", "file"})
                .build();
        service.setPlaylist(playlist);
    }

    @Test
    public void playPauseResumeStop() {
        // A preparation delay of zero lets preparing finish inside the same start call, so both
        // Preparing and Playing are broadcast before it returns.
        send(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(PlaybackState.Playing, playlist.playerState);
        assertEquals("Song 2", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        // Track 1 is not cached, so it plays from HOST.
        assertTrue(service.isStreaming());

        // Two simulated seconds of playback; the newest position broadcast then reports 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2000, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", 0));

        // Pause and stop pass -1 as the track index and act on the current track.
        send(service.getPauseAction(), -1);
        assertEquals(Arrays.asList("Paused"), states());
        assertTrue(service.isPaused());
        assertEquals(2000, service.getPosition());
        send(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("Playing"), states());

        send(service.getStopAction(), -1);
        assertEquals(Arrays.asList("Stopped"), states());
        assertFalse(service.hasTrack());
        // Once stopped with no track loaded, the position reads -1.
        assertEquals(-1, service.getPosition());
        assertEquals(PlaybackState.Stopped, playlist.playerState);
    }

    @Test
    public void nextAndPrevious() {
        // The play button of a list with no current track (-1) starts the first, an asset.
        send(service.getPlayAction(), -1);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertFalse(service.isStreaming());
        send(service.getNextAction(), -1);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertNotNull(last("TRACK_CHANGED"));
        send(service.getPreviousAction(), -1);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing", "Preparing", "Playing"), states());
    }

    @Test
    public void completionFollowsRepeatMode() {
        // Starting at track 1, one DURATION runs it to its end and playback moves to track 2; with
        // no repeat mode set yet, the end of track 2 stops playback.
        send(service.getPlayAction(), 1);
        complete();
        assertSame(playlist.getItem(2), service.getCurrentItem());
        complete();
        assertEquals(PlaybackState.Stopped, service.getState());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 2);
        // Throws away the states so far, so the next assertion sees only those that the repeat
        // causes.
        states();
        complete();
        assertSame(playlist.getItem(2), service.getCurrentItem());
        // ONE_TRACK restarts the same track, again through Preparing and Playing.
        assertEquals(Arrays.asList("Preparing", "Playing"), states());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        complete();
        // ALL_TRACKS wraps from the last index, 2, back to 0 and keeps playing.
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertEquals(PlaybackState.Playing, service.getState());
    }

    @Test
    public void downloadIntoCacheThenDelete() {
        StandInHost.ensureRunning();
        // From here on AsyncTasks run inline on the calling thread, so the download has finished
        // by the time start returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        String url = HOST + "song2.ogg";
        AudioCacheService cache = AppServices.start(new Intent(P + "AudioCache.action.DOWNLOAD", null, context,
                AudioCacheService.class).putExtra(P + "extra.FROM_URI", url));
        // Runs any services that the download start left queued, so their work is done before the
        // checks.
        AppServices.runStarted();
        File file = new File(cache.getFilePath(url));
        assertTrue(cache.isCached(url));
        assertEquals(CacheState.DOWNLOADED, cache.getItem(url).state);
        // A complete copy has the same length as the served file under StandInHost.FILES.
        assertEquals(new File(StandInHost.FILES, "audio/song2.ogg").length(), file.length());
        assertEquals(file.getPath(), last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));

        // With the copy cached, track 1 plays from the local file instead of streaming.
        send(service.getPlayAction(), 1);
        assertEquals(PlaybackState.Playing, service.getState());
        assertFalse(service.isStreaming());

        // Delete must remove both the file and the cache entry, and must broadcast DELETED.
        AppServices.start(new Intent(P + "AudioCache.action.DELETE", null, context, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url));
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
        assertNotNull(last("DELETED"));
    }

    /** The cache file the screens switch to is saved after a download and read back by the next process. */
    @Test
    public void cacheIsKeptAcrossRestart() {
        StandInHost.ensureRunning();
        String url = HOST + "talk.ogg";
        Intent start = new Intent(P + "AudioCache.action.START", null, context, AudioCacheService.class);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService cache = AppServices.start(start);
        cache.switchFile("audio_cache.dat");
        AppServices.runStarted();
        cache.downloadFile(url);
        AppServices.runStarted();
        String path = cache.getFilePath(url);

        // The process ends, and with it the service and the static registry of cache maps.
        AppServices.stop(AudioCacheService.class);
        AppServices.runStarted();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService restarted = AppServices.start(start);
        // Before switchFile, the restarted instance does not know the url; switching to the saved
        // file restores the entry, at the same path as before.
        assertFalse(restarted.isCached(url));
        restarted.switchFile("audio_cache.dat");
        AppServices.runStarted();
        assertTrue(restarted.isCached(url));
        assertEquals(path, restarted.getFilePath(url));
    }

    /** Group 11: the play request goes with the download and reloads the playlist the service no longer holds. */
    @Test
    public void downloadThenPlay() throws Exception {
        StandInHost.ensureRunning();
        // The playlist is saved to the file that the load intent names and is dropped from the
        // service, so playing has to reload it.
        new Playlist.PlaylistFile(playlist).save(context, "Radio37061_playlist.json");
        service.setPlaylist(null);
        Intent play = new Intent(P + "audio.action.PLAY", null, context, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 2)
                .putExtra(P + "extra.PLAYER_TYPE", 3)
                .putExtra(P + "extra.PLAYLIST_ID", playlist.id)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", P + "Radio37061.PlaylistManager.")
                .putExtra(P + "extra.TITLE", "Talk")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1,
                        Radio37061_PlaylistManager.createLoadIntent(context, "Radio37061_playlist.json"), 0));
        // The download carries the play intent wrapped as AUTOPLAY_INTENT; the play intent in turn
        // carries the manager's load intent for the saved file.
        Intent download = new Intent(P + "AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", HOST + "talk.ogg")
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(context, 2, play, 0));
        AppServices.start(download);
        // Runs the services started while the download was handled; the checks below show that the
        // play intent reached AudioService and the playlist came back under its id.
        AppServices.runStarted();
        assertEquals(playlist.id, service.getPlaylist().id);
        assertEquals(HOST + "talk.ogg", service.getCurrentItem().uri);
        assertEquals(PlaybackState.Playing, service.getState());
        // talk.ogg now plays from its cached copy.
        assertFalse(service.isStreaming());

        // Asked again once the track is in the cache, it plays at once.
        send(service.getStopAction(), -1);
        AppServices.start(download);
        AppServices.runStarted();
        assertEquals(PlaybackState.Playing, service.getState());
    }

    @Test
    public void setTrackAsAlarmSound() throws Exception {
        // Item 0 is the asset welcome.ogg and AUDIO_FOLDER is the playlist's asset folder;
        // RINGTONE_TYPE selects the alarm slot.
        AppServices.start(new Intent(context, SetRingtoneService.class)
                .putExtra(P + "SetRingtoneService.AUDIO_ITEM", playlist.getItem(0))
                .putExtra(P + "SetRingtoneService.AUDIO_FOLDER", playlist.folder)
                .putExtra(P + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
        assertNotNull(last("RINGTONE_SET"));
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
        // The new default alarm sound must read back byte for byte as the asset file, found by a
        // path relative to the directory the tests run in.
        try (InputStream in = context.getContentResolver().openInputStream(sound)) {
            assertArrayEquals(Files.readAllBytes(new File("src/main/assets", playlist.folder + "/welcome.ogg").toPath()),
                    in.readAllBytes());
        }
    }

    /**
     * Starts AudioService with the action and a track index (-1 where the action needs none); it
     * returns once the intent and the main looper's posts are handled.
     */
    private void send(String action, int index) {
        AppServices.start(new Intent(action, null, context, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", index).putExtra(P + "extra.PLAYER_TYPE", 3));
    }

    /** The track plays to its end. */
    private static void complete() {
        // Moves simulated time on by a track's full length, so a track started at 0 reaches its
        // end and the completion handling runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The states broadcast since the last call. */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATE_CHANGED"))
                states.add(intent.getStringExtra(P + "extra.STATE"));
        }
        // The state entries are removed after being copied, so each call returns only the states
        // broadcast since the previous call; other broadcasts stay for last.
        broadcasts.removeIf(intent -> intent.getAction().endsWith("STATE_CHANGED"));
        return states;
    }

    /** The last broadcast whose action ends with the name. */
    private Intent last(String name) {
        // Scans from the newest entry; the leading dot stops a name from matching the tail of a
        // longer word, and a null result means no such broadcast arrived.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().endsWith("." + name))
                return broadcasts.get(i);
        }
        return null;
    }
}
