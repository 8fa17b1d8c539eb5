package com.mivorio.dev130378.app278986;

import static com.mivorio.dev130378.app278986.ScreenHarness.audio;
import static com.mivorio.dev130378.app278986.ScreenHarness.dialogTexts;
import static com.mivorio.dev130378.app278986.ScreenHarness.menu;
import static com.mivorio.dev130378.app278986.ScreenHarness.rowMenu;
import static com.mivorio.dev130378.app278986.ScreenHarness.rowTexts;
import static com.mivorio.dev130378.app278986.ScreenHarness.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.mivorio.dev130378.app278986.AudioService.PlaybackState;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Radio114711, opened from the launcher's menu: its list, track info with tags, and its manager's names. */
@RunWith(RobolectricTestRunner.class)
public class Radio114711Test {

    private static final String SONG = "http://127.0.0.1:8765/audio/song2.ogg";
    private static final List<String> TRACKS = List.of("Evening Intro", "Night Stream", "Stand-in Station",
            "Stand-in Station (mirror 2)", "Song Two");

    /** Then share names the playing track. */
    @Test
    public void listShowsTheTracksAndTappingOnePlaysIt() {
        Radio114711 screen = ScreenHarness.open(Radio114711.class).get();
        assertEquals(screen.getString(R.string.Radio114711_activity_title), screen.getTitle());
        assertEquals(TRACKS, rowTexts(screen));
        tapRow(screen, 4);
        assertEquals(PlaybackState.Playing, audio().getState());
        assertEquals(SONG, audio().getCurrentItem().uri);
        assertEquals("Song Two | Playing", rowTexts(screen).get(4));

        menu(screen, R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Song Two " + SONG, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The live stream shows the station's status; an asset its tags, each under its own heading. */
    @Test
    public void trackInfoShowsTheStationsStatusAndTheAssetsTags() throws Exception {
        ActivityController<Radio114711> controller = ScreenHarness.open(Radio114711.class);
        rowMenu(controller.get(), 1, 6);
        List<String> live = dialogTexts();
        assertEquals("Night Stream\n\nsong1.ogg", live.get(1));
        assertTrue(live.get(3), live.get(3).endsWith("\nMaximum listeners: 32\nBitrate: 32 kbit/s"));
        assertEquals("The station through the night", live.get(5));
        controller.pause().stop().destroy();

        Radio114711 screen = ScreenHarness.open(Radio114711.class).get();
        ScreenHarness.assetTags("Radio114711/radio_playlist_278986_130378_114711/intro.ogg",
                "Evening Intro 114711", "Mivorio Radio", "Intros", "2021");
        rowMenu(screen, 0, 6);
        assertEquals(List.of("Track info", "Evening Intro 114711", "Artist", "Mivorio Radio", "Album", "Intros",
                "Year", "2021", "Description", "The evening programme's intro", "OK"), dialogTexts());
    }

    /** Leaving the screen saves its list (hasSavedPlaylist, setPlaylist); the next start loads it (hasPlaylist). */
    @Test
    public void leavingSavesTheListAndTheNextStartLoadsIt() {
        ActivityController<Radio114711> controller = ScreenHarness.open(Radio114711.class);
        Radio114711 screen = controller.get();
        screen.deleteFile("Radio114711_playlist.json");
        controller.pause().stop();
        ScreenHarness.settle();
        assertTrue(screen.getFileStreamPath("Radio114711_playlist.json").exists());
        controller.destroy();

        Playlist saved = Radio114711_PlaylistManager.getCurrentPlaylist();
        screen = ScreenHarness.open(Radio114711.class).get();
        assertEquals(TRACKS, rowTexts(screen));
        assertEquals(saved.timestamp, Radio114711_PlaylistManager.getCurrentPlaylist().timestamp);
    }
}
