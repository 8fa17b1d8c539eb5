/*
 * Drives Radio37061 through the harness the way a user would. Each test opens a fresh screen with
 * ScreenHarness.open, acts on it with taps, options-menu items and row-menu items, then checks
 * both the views and the AudioService returned by audio(). The expected rows come from the asset
 * playlist with its station entry expanded into three rows, so TRACKS holds five titles. Tests
 * that need a second screen or a restart destroy the first controller before opening another. The
 * share checks read the ACTION_SEND intents the screen starts, one for each share.
 */
package com.mivorio.dev130378.app278986;

import static com.mivorio.dev130378.app278986.ScreenHarness.audio;
import static com.mivorio.dev130378.app278986.ScreenHarness.click;
import static com.mivorio.dev130378.app278986.ScreenHarness.dialogTexts;
import static com.mivorio.dev130378.app278986.ScreenHarness.menu;
import static com.mivorio.dev130378.app278986.ScreenHarness.rowMenu;
import static com.mivorio.dev130378.app278986.ScreenHarness.rowTexts;
import static com.mivorio.dev130378.app278986.ScreenHarness.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.mivorio.dev130378.app278986.AudioService.PlaybackState;
import java.io.File;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Radio37061, opened from the launcher's menu and used as a user would. */
@RunWith(RobolectricTestRunner.class)
public class Radio37061Test {

    /**
     * Base of the local server that every track URI in these tests points at; the expected stream
     * and file URIs are built from it.
     */
    private static final String HOST = "http://127.0.0.1:8765";
    /**
     * Row texts while nothing plays. A playing or paused row gains a " | Playing" or " | Paused"
     * suffix, so equality with this list also proves that no row is marked.
     */
    private static final List<String> TRACKS = List.of("Welcome", "Live Station", "Stand-in Station",
            "Stand-in Station (mirror 2)", "Song Two");

    @Test
    public void listShowsTheTracksWithTheStationPlaylistExpandedAndRefreshExpandsItAgain() {
        Radio37061 screen = ScreenHarness.open(Radio37061.class).get();
        assertEquals(screen.getString(R.string.Radio37061_activity_title), screen.getTitle());
        assertEquals(TRACKS, rowTexts(screen));

        // Removing the saved playlist first means the file found at the end can only have been
        // written by the refresh.
        screen.deleteFile("Radio37061_playlist.json");
        AudioItem before = adapter(screen).getItem(2);
        menu(screen, R.id.refresh);
        assertEquals(TRACKS, rowTexts(screen));
        // Row 2 is the expanded station entry. A different object with the same texts shows that
        // the refresh expanded the playlist again rather than keeping the old rows.
        assertNotSame(before, adapter(screen).getItem(2));
        // Row 3 is the second mirror of the same stream, so its URI is the stream path with
        // mirror=2.
        assertEquals(HOST + "/stream?mirror=2", adapter(screen).getItem(3).uri);
        assertTrue(screen.getFileStreamPath("Radio37061_playlist.json").exists());
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollowTheService() {
        Radio37061 screen = ScreenHarness.open(Radio37061.class).get();
        // Row 4 is the last track. Playing it sets the title view, the service's now-playing text
        // and the row suffix together.
        tapRow(screen, 4);
        assertEquals(PlaybackState.Playing, audio().getState());
        assertEquals("Song Two", audio().getNowPlayingText());
        assertEquals("Song Two", text(screen, R.id.track_title));
        assertEquals("Song Two | Playing", rowTexts(screen).get(4));
        assertControls(screen, true);

        click(screen, R.id.pause);
        assertEquals(PlaybackState.Paused, audio().getState());
        assertEquals("Song Two | Paused", rowTexts(screen).get(4));
        assertControls(screen, false);
        click(screen, R.id.play);
        assertEquals(PlaybackState.Playing, audio().getState());
        assertControls(screen, true);

        // From row 4, prev moves to row 3 and next moves back to row 4, so with shuffle untouched
        // the service steps through the list in row order.
        click(screen, R.id.prev);
        assertEquals("Stand-in Station (mirror 2)", text(screen, R.id.track_title));
        assertEquals(HOST + "/stream?mirror=2", audio().getCurrentItem().uri);
        click(screen, R.id.next);
        assertEquals("Song Two | Playing", rowTexts(screen).get(4));

        // Stop clears every row suffix and empties the title view, and the play button shows
        // again.
        click(screen, R.id.stop);
        assertEquals(PlaybackState.Stopped, audio().getState());
        assertEquals(TRACKS, rowTexts(screen));
        assertEquals("", text(screen, R.id.track_title));
        assertControls(screen, false);
    }

    @Test
    public void shuffleAndRepeatAreSetAndStoredForTheNextStart() {
        // The controller is kept so the screen can be destroyed before the second open, which
        // reads the stored modes.
        ActivityController<Radio37061> controller = ScreenHarness.open(Radio37061.class);
        Radio37061 screen = controller.get();
        // Tapping the shuffle indicator turns shuffle on and announces it with a toast.
        click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getPlaylist().shuffleMode);
        menu(screen, R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio().getPlaylist().shuffleMode);
        menu(screen, R.id.shuffle_mode_on);
        // The indicator turns shuffle off again, and each tap on the repeat indicator moves to the next mode.
        click(screen, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio().getPlaylist().shuffleMode);
        menu(screen, R.id.shuffle_mode_on);
        // From the starting repeat mode, the first tap gives ONE_TRACK with its toast and the
        // second gives ALL_TRACKS.
        click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getPlaylist().repeatMode);
        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getPlaylist().repeatMode);
        // Choosing ALL_TRACKS from the menu while it is already set leaves it unchanged.
        menu(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getPlaylist().repeatMode);

        // After a full teardown, the modes are read back from the preferences file named with
        // ScreenHarness.P, which holds the enum names as strings.
        controller.pause().stop().destroy();
        screen = ScreenHarness.open(Radio37061.class).get();
        SharedPreferences modes = screen.getSharedPreferences(ScreenHarness.P + "AudioActivity", 0);
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
    }

    @Test
    public void trackInfoShowsTheStationsStatusAndTheAssetsTitleAndDescription() {
        ActivityController<Radio37061> controller = ScreenHarness.open(Radio37061.class);
        // Item 6 of a row's menu opens the track-info dialog, and row 1 is the live station. In
        // the list from dialogTexts, indexes 1, 3 and 5 hold the name with its file, the station's
        // status and the description.
        rowMenu(controller.get(), 1, 6);
        List<String> live = dialogTexts();
        assertEquals("Live Station\n\nsong1.ogg", live.get(1));
        // The listener count varies, so only the text around it is checked. The whole status is
        // passed as the assertion message so a failure shows it.
        assertTrue(live.get(3), live.get(3).startsWith("The station is on the air.\nListeners: "));
        assertTrue(live.get(3), live.get(3).endsWith("\nMaximum listeners: 32\nBitrate: 32 kbit/s"));
        assertEquals("The station live", live.get(5));
        controller.pause().stop().destroy();

        // A second screen: Robolectric prepares a managed dialog only when it is first shown. The
        // screen shows no tags of a file (artist, album and year are blanked by its own design).
        Radio37061 screen = ScreenHarness.open(Radio37061.class).get();
        // Row 0 is an asset, so its dialog holds only title and description pairs plus the OK
        // button.
        rowMenu(screen, 0, 6);
        assertEquals(List.of(screen.getString(R.string.track_info_dialog_title), "Welcome",
                screen.getString(R.string.track_info_description), "A short welcome from the app",
                screen.getString(android.R.string.ok)), dialogTexts());
    }

    @Test
    public void shareSendsTheNowPlayingText() {
        Radio37061 screen = ScreenHarness.open(Radio37061.class).get();
        // With nothing playing, share names only the app.
        menu(screen, R.id.share);
        assertEquals("Listening to " + screen.getString(R.string.app_name), shared(screen));
        tapRow(screen, 4);
        menu(screen, R.id.share);
        assertEquals("Listening to Song Two " + HOST + "/audio/song2.ogg", shared(screen));
        // Item 4 of a row's menu shares that row by its title alone, without the URI, even while
        // row 4 is playing.
        rowMenu(screen, 0, 4);
        assertEquals("Listening to Welcome", shared(screen));
    }

    @Test
    public void downloadATrackToTheCacheThenDeleteIt() {
        Radio37061 screen = ScreenHarness.open(Radio37061.class).get();
        // The expected cache file path is derived from the track's URI, so the test can check the
        // file without asking the screen.
        File cached = new File(AudioCacheMap.getDownloadPath(HOST + "/audio/song2.ogg"));
        // Item 12 downloads the row's track, and a non-empty file shows the download finished by
        // the time rowMenu returned.
        rowMenu(screen, 4, 12);
        assertTrue(cached.length() > 0);
        // The bound cache service keeps its index in the cache file the screen names.
        assertTrue(screen.getFileStreamPath("audio_cache.dat").exists());
        // Download and play of the cached track plays the file and ends the download's foreground state.
        rowMenu(screen, 4, 11);
        // Item 11 on a track that is already cached leaves the service playing and not streaming.
        assertEquals(PlaybackState.Playing, audio().getState());
        assertFalse(audio().isStreaming());
        assertTrue(shadowOf(ScreenHarness.cache()).isForegroundStopped());
        // Item 19 deletes the row's cached file.
        rowMenu(screen, 4, 19);
        assertFalse(cached.exists());
    }

    private static PlaylistAdapter adapter(Radio37061 screen) {
        // The cast makes the test fail with a ClassCastException if the screen uses another
        // adapter type.
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    private static String text(Radio37061 screen, int id) {
        // Returns the view's current text as a plain String so it can be compared with equals.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Pause shows while playing, play otherwise. */
    private static void assertControls(Radio37061 screen, boolean playing) {
        // Only VISIBLE counts as shown; INVISIBLE and GONE both count as hidden.
        assertEquals(playing, screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        assertEquals(!playing, screen.findViewById(R.id.play).getVisibility() == View.VISIBLE);
    }

    private static String shared(Radio37061 screen) {
        // Each call takes the next started activity from Robolectric's queue, so two shares in a
        // row each need their own call.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
