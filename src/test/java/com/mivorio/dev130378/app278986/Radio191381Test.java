package com.mivorio.dev130378.app278986;

import static com.mivorio.dev130378.app278986.ScreenHarness.audio;
import static com.mivorio.dev130378.app278986.ScreenHarness.dialogTexts;
import static com.mivorio.dev130378.app278986.ScreenHarness.menu;
import static com.mivorio.dev130378.app278986.ScreenHarness.rowMenu;
import static com.mivorio.dev130378.app278986.ScreenHarness.rowTexts;
import static com.mivorio.dev130378.app278986.ScreenHarness.settle;
import static com.mivorio.dev130378.app278986.ScreenHarness.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import com.mivorio.dev130378.app278986.AudioService.PlaybackState;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Radio191381, opened from the launcher's menu and used as a user would. */
@RunWith(RobolectricTestRunner.class)
public class Radio191381Test {

    private static final String HOST = "http://127.0.0.1:8765";
    static final List<String> TRACKS = List.of("Welcome", "Live Station", "Stand-in Station",
            "Stand-in Station (mirror 2)", "Song One");

    @Test
    public void listShowsTheTracksTappingOnePlaysItAndShareSendsIt() {
        Radio191381 screen = ScreenHarness.open(Radio191381.class).get();
        assertEquals(screen.getString(R.string.Radio191381_activity_title), screen.getTitle());
        assertEquals(TRACKS, rowTexts(screen));
        tapRow(screen, 4);
        assertEquals(PlaybackState.Playing, audio().getState());
        assertEquals("Song One | Playing", rowTexts(screen).get(4));
        menu(screen, R.id.share);
        assertEquals("Listening to Song One " + HOST + "/audio/song1.ogg", shared(screen));
        rowMenu(screen, 1, 4);
        assertEquals("Listening to Live Station " + HOST + "/stream", shared(screen));
    }

    @Test
    public void trackInfoShowsTheStationsStatusAndTheAssetsTitleAndDescription() {
        ActivityController<Radio191381> controller = ScreenHarness.open(Radio191381.class);
        rowMenu(controller.get(), 1, 6);
        List<String> live = dialogTexts();
        assertEquals("Live Station\n\nsong1.ogg", live.get(1));
        assertTrue(live.get(3), live.get(3).endsWith("\nMaximum listeners: 32\nBitrate: 32 kbit/s"));
        controller.pause().stop().destroy();

        Radio191381 screen = ScreenHarness.open(Radio191381.class).get();
        rowMenu(screen, 0, 6);
        assertEquals(List.of(screen.getString(R.string.track_info_dialog_title), "Welcome",
                screen.getString(R.string.track_info_description), "A short welcome from the app",
                screen.getString(android.R.string.ok)), dialogTexts());
    }

    /** The play request of "download, then play" names this playlist, so another screen's list does not play instead. */
    @Test
    public void downloadThenPlayPlaysThisListsTrackWhileAnotherListPlays() {
        Radio191381 screen = ScreenHarness.open(Radio191381.class).get();
        Radio191382 other = ScreenHarness.open(Radio191382.class).get();
        tapRow(other, 0);
        rowMenu(screen, 4, 11);
        assertEquals("Radio191381/radio_playlist_278986_130378_191381", audio().getPlaylist().id);
        assertEquals("Song One", audio().getNowPlayingText());
    }

    /** Leaving saves the list through the manager; coming back reloads it (the manager's status under Radio191381's names). */
    @Test
    public void comingBackReloadsTheSavedList() {
        ActivityController<Radio191381> controller = ScreenHarness.open(Radio191381.class);
        AudioItem before = adapter(controller.get()).getItem(2);
        controller.get().deleteFile("Radio191381_playlist.json");
        controller.pause().stop();
        settle();
        assertTrue(controller.get().getFileStreamPath("Radio191381_playlist.json").exists());
        controller.restart().start().resume();
        settle();
        assertEquals(TRACKS, rowTexts(controller.get()));
        assertNotSame(before, adapter(controller.get()).getItem(2));
    }

    static PlaylistAdapter adapter(Activity screen) {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    static String shared(Activity screen) {
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
