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
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.mivorio.dev130378.app278986.AudioService.PlaybackState;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Radio191383, opened from the launcher's menu and used as a user would. */
@RunWith(RobolectricTestRunner.class)
public class Radio191383Test {

    private static final String HOST = "http://127.0.0.1:8765";
    private static final List<String> TRACKS = List.of("Welcome", "Live Station", "Stand-in Station",
            "Stand-in Station (mirror 2)", "Song Two");

    @Test
    public void listShowsTheTracksTappingOnePlaysItAndShareSendsIt() {
        Radio191383 screen = ScreenHarness.open(Radio191383.class).get();
        assertEquals(screen.getString(R.string.Radio191383_activity_title), screen.getTitle());
        assertEquals(TRACKS, rowTexts(screen));
        tapRow(screen, 4);
        assertEquals(PlaybackState.Playing, audio().getState());
        assertEquals("Song Two | Playing", rowTexts(screen).get(4));
        menu(screen, R.id.share);
        assertEquals("Listening to Song Two " + HOST + "/audio/song2.ogg", shared(screen));
    }

    @Test
    public void trackInfoShowsTheStationsStatusAndTheAssetsTitleAndDescription() {
        ActivityController<Radio191383> controller = ScreenHarness.open(Radio191383.class);
        rowMenu(controller.get(), 1, 6);
        List<String> live = dialogTexts();
        assertEquals("Live Station\n\nsong1.ogg", live.get(1));
        assertTrue(live.get(3), live.get(3).endsWith("\nMaximum listeners: 32\nBitrate: 32 kbit/s"));
        controller.pause().stop().destroy();

        Radio191383 screen = ScreenHarness.open(Radio191383.class).get();
        rowMenu(screen, 0, 6);
        assertEquals(List.of(screen.getString(R.string.track_info_dialog_title), "Welcome",
                screen.getString(R.string.track_info_description), "A short welcome from the app",
                screen.getString(android.R.string.ok)), dialogTexts());
    }

    /** Leaving saves the list through the manager; coming back reloads it (the manager's status under Radio191383's names). */
    @Test
    public void comingBackReloadsTheSavedList() {
        ActivityController<Radio191383> controller = ScreenHarness.open(Radio191383.class);
        AudioItem before = adapter(controller.get()).getItem(2);
        controller.get().deleteFile("Radio191383_playlist.json");
        controller.pause().stop();
        settle();
        assertTrue(controller.get().getFileStreamPath("Radio191383_playlist.json").exists());
        controller.restart().start().resume();
        settle();
        assertEquals(TRACKS, rowTexts(controller.get()));
        assertNotSame(before, adapter(controller.get()).getItem(2));
    }
}
