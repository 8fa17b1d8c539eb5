package com.mivorio.dev130378.app278986;

import static com.mivorio.dev130378.app278986.Radio191381Test.adapter;
import static com.mivorio.dev130378.app278986.Radio191381Test.shared;
import static com.mivorio.dev130378.app278986.ScreenHarness.audio;
import static com.mivorio.dev130378.app278986.ScreenHarness.dialogTexts;
import static com.mivorio.dev130378.app278986.ScreenHarness.menu;
import static com.mivorio.dev130378.app278986.ScreenHarness.rowMenu;
import static com.mivorio.dev130378.app278986.ScreenHarness.rowTexts;
import static com.mivorio.dev130378.app278986.ScreenHarness.settle;
import static com.mivorio.dev130378.app278986.ScreenHarness.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.mivorio.dev130378.app278986.AudioService.PlaybackState;
import java.io.File;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Radio191382, opened from the launcher's menu and used as a user would. */
@RunWith(RobolectricTestRunner.class)
public class Radio191382Test {

    private static final String HOST = "http://127.0.0.1:8765";
    private static final List<String> TRACKS = List.of("Welcome", "Live Station", "Stand-in Station",
            "Stand-in Station (mirror 2)", "Talk");

    /** Before anything plays, share falls back to the app's name (the screen's fallback title is never set). */
    @Test
    public void listShowsTheTracksTappingOnePlaysItAndShareSendsIt() {
        Radio191382 screen = ScreenHarness.open(Radio191382.class).get();
        assertEquals(screen.getString(R.string.Radio191382_activity_title), screen.getTitle());
        assertEquals(TRACKS, rowTexts(screen));
        menu(screen, R.id.share);
        assertEquals("Listening to " + screen.getString(R.string.app_name), shared(screen));
        tapRow(screen, 4);
        assertEquals(PlaybackState.Playing, audio().getState());
        assertEquals("Talk | Playing", rowTexts(screen).get(4));
        menu(screen, R.id.share);
        assertEquals("Listening to Talk " + HOST + "/audio/talk.ogg", shared(screen));
    }

    @Test
    public void trackInfoShowsTheStationsStatusAndTheAssetsTitleAndDescription() {
        ActivityController<Radio191382> controller = ScreenHarness.open(Radio191382.class);
        rowMenu(controller.get(), 1, 6);
        List<String> live = dialogTexts();
        assertEquals("Live Station\n\nsong1.ogg", live.get(1));
        assertTrue(live.get(3), live.get(3).endsWith("\nMaximum listeners: 32\nBitrate: 32 kbit/s"));
        controller.pause().stop().destroy();

        Radio191382 screen = ScreenHarness.open(Radio191382.class).get();
        rowMenu(screen, 0, 6);
        assertEquals(List.of(screen.getString(R.string.track_info_dialog_title), "Welcome",
                screen.getString(R.string.track_info_description), "A short welcome from the app",
                screen.getString(android.R.string.ok)), dialogTexts());
    }

    /** The row menu's cache actions, through Radio191382's names for the cache service's download and delete. */
    @Test
    public void downloadATrackToTheCacheThenDeleteIt() {
        Radio191382 screen = ScreenHarness.open(Radio191382.class).get();
        File cached = new File(AudioCacheMap.getDownloadPath(HOST + "/audio/talk.ogg"));
        rowMenu(screen, 4, 12);
        assertTrue(cached.length() > 0);
        assertTrue(screen.getFileStreamPath("audio_cache.dat").exists());
        rowMenu(screen, 4, 19);
        assertFalse(cached.exists());
    }

    /** Leaving saves the list through the manager; coming back reloads it (the manager's status under Radio191382's names). */
    @Test
    public void comingBackReloadsTheSavedList() {
        ActivityController<Radio191382> controller = ScreenHarness.open(Radio191382.class);
        AudioItem before = adapter(controller.get()).getItem(2);
        controller.get().deleteFile("Radio191382_playlist.json");
        controller.pause().stop();
        settle();
        assertTrue(controller.get().getFileStreamPath("Radio191382_playlist.json").exists());
        controller.restart().start().resume();
        settle();
        assertEquals(TRACKS, rowTexts(controller.get()));
        assertNotSame(before, adapter(controller.get()).getItem(2));
    }
}
