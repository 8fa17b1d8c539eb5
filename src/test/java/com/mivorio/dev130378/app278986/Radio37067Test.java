/*
 * Checks Radio37067 against its own rows and where its behaviour differs from Radio37061. Leaving
 * the screen writes its playlist file, which the test checks after pause, stop and settle. Track
 * info shows the station's status and an asset's title and description. Download and play takes in
 * an older cache file and plays the downloaded track without streaming.
 */
package com.mivorio.dev130378.app278986;

import static com.mivorio.dev130378.app278986.ScreenHarness.audio;
import static com.mivorio.dev130378.app278986.ScreenHarness.cache;
import static com.mivorio.dev130378.app278986.ScreenHarness.dialogTexts;
import static com.mivorio.dev130378.app278986.ScreenHarness.menu;
import static com.mivorio.dev130378.app278986.ScreenHarness.rowMenu;
import static com.mivorio.dev130378.app278986.ScreenHarness.rowTexts;
import static com.mivorio.dev130378.app278986.ScreenHarness.settle;
import static com.mivorio.dev130378.app278986.ScreenHarness.shared;
import static com.mivorio.dev130378.app278986.ScreenHarness.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivorio.dev130378.app278986.AudioService.PlaybackState;
import java.io.File;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Radio37067, opened from the launcher's menu: its list, its track info and the ways its code differs from Radio37061's. */
@RunWith(RobolectricTestRunner.class)
public class Radio37067Test {

    /**
     * URI of row 4, Song One, used in the share text and the cache path and as the service's
     * current item.
     */
    private static final String SONG = "http://127.0.0.1:8765/audio/song1.ogg";

    @Test
    public void listShowsItsTracksTappingOnePlaysItAndLeavingSavesTheList() {
        // The controller is kept so the screen can be paused and stopped without being destroyed.
        ActivityController<Radio37067> controller = ScreenHarness.open(Radio37067.class);
        Radio37067 screen = controller.get();
        assertEquals(screen.getString(R.string.Radio37067_activity_title), screen.getTitle());
        assertEquals(List.of("Morning Intro", "Live Station", "Stand-in Station", "Stand-in Station (mirror 2)",
                "Song One"), rowTexts(screen));
        tapRow(screen, 4);
        assertEquals(PlaybackState.Playing, audio().getState());
        assertEquals("Song One | Playing", rowTexts(screen).get(4));
        menu(screen, R.id.share);
        assertEquals("Listening to Song One " + SONG, shared(screen));

        // Leaving the screen saves the list unless its manager is busy (isBusy).
        screen.deleteFile("Radio37067_playlist.json");
        // Because the file was deleted just before, its presence afterwards can only come from
        // leaving the screen.
        controller.pause().stop();
        // The file check runs only after settle from the harness returns.
        settle();
        assertTrue(screen.getFileStreamPath("Radio37067_playlist.json").exists());
    }

    @Test
    public void trackInfoShowsTheStationsStatusAndTheAssetsTitleAndDescription() {
        ActivityController<Radio37067> controller = ScreenHarness.open(Radio37067.class);
        // Item 6 on row 1 opens the live station's track info.
        rowMenu(controller.get(), 1, 6);
        List<String> live = dialogTexts();
        assertEquals("Live Station\n\nsong1.ogg", live.get(1));
        assertTrue(live.get(3), live.get(3).startsWith("The station is on the air.\nListeners: "));
        assertEquals("The station live", live.get(5));
        controller.pause().stop().destroy();

        // A second screen: Robolectric prepares a managed dialog only when it is first shown.
        Radio37067 screen = ScreenHarness.open(Radio37067.class).get();
        // Row 0 is an asset, so its dialog has only title and description pairs plus OK.
        rowMenu(screen, 0, 6);
        assertEquals(List.of(screen.getString(R.string.track_info_dialog_title), "Morning Intro",
                screen.getString(R.string.track_info_description), "The morning show's opening",
                screen.getString(android.R.string.ok)), dialogTexts());
    }

    /** A track the screen's earlier version downloaded. */
    private static final String OLD = "http://127.0.0.1:8765/audio/radio37067-old.ogg";

    @Test
    public void cacheTakesInTheScreensOldCacheFileAndDownloadsAndPlaysThenDeletesATrack() throws Exception {
        // The old file lists OLD; after the open it must be gone while the cache still knows OLD.
        ScreenHarness.oldCacheFile("Radio37067_cache.dat", OLD);
        Radio37067 screen = ScreenHarness.open(Radio37067.class).get();
        assertFalse(screen.getFileStreamPath("Radio37067_cache.dat").exists());
        assertTrue(cache().isCached(OLD));

        File cached = new File(AudioCacheMap.getDownloadPath(SONG));
        // Item 11 downloads and plays. The file fills, the service plays SONG, and isStreaming
        // being false shows it is not playing from the network.
        rowMenu(screen, 4, 11);
        assertTrue(cached.length() > 0);
        assertEquals(PlaybackState.Playing, audio().getState());
        assertEquals(SONG, audio().getCurrentItem().uri);
        assertFalse(audio().isStreaming());
        // Item 19 then deletes the cached file even though its track is the one playing.
        rowMenu(screen, 4, 19);
        assertFalse(cached.exists());
    }
}
