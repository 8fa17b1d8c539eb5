/*
 * Checks Radio37062 in the same way as the Radio37061 tests, against its own rows and where its
 * behaviour differs. A refresh hands the service a new playlist while keeping the playing index,
 * and the track-info dialog lists an asset's tags once tags are set for it. An older cache file is
 * also taken into the shared cache service. Each test opens its screens through ScreenHarness and
 * reads playback from audio() and the cache from cache().
 */
package com.mivorio.dev130378.app278986;

import static com.mivorio.dev130378.app278986.ScreenHarness.audio;
import static com.mivorio.dev130378.app278986.ScreenHarness.cache;
import static com.mivorio.dev130378.app278986.ScreenHarness.dialogTexts;
import static com.mivorio.dev130378.app278986.ScreenHarness.menu;
import static com.mivorio.dev130378.app278986.ScreenHarness.rowMenu;
import static com.mivorio.dev130378.app278986.ScreenHarness.rowTexts;
import static com.mivorio.dev130378.app278986.ScreenHarness.shared;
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

/** Radio37062, opened from the launcher's menu: its list, its track info and the ways its code differs from Radio37061's. */
@RunWith(RobolectricTestRunner.class)
public class Radio37062Test {

    /**
     * URI of row 4, Song One, as it appears in the service and in the share text.
     */
    private static final String SONG = "http://127.0.0.1:8765/audio/song1.ogg";

    @Test
    public void listShowsItsTracksTappingOnePlaysItAndARefreshKeepsThePlayingTrack() {
        Radio37062 screen = ScreenHarness.open(Radio37062.class).get();
        assertEquals(screen.getString(R.string.Radio37062_activity_title), screen.getTitle());
        assertEquals(List.of("Station Jingle", "Live Station", "Stand-in Station", "Stand-in Station (mirror 2)",
                "Song One"), rowTexts(screen));
        // Share before anything plays names only the app; after the tap it adds the title and the
        // URI.
        menu(screen, R.id.share);
        assertEquals("Listening to " + screen.getString(R.string.app_name), shared(screen));
        tapRow(screen, 4);
        assertEquals(PlaybackState.Playing, audio().getState());
        assertEquals("Song One | Playing", rowTexts(screen).get(4));
        menu(screen, R.id.share);
        assertEquals("Listening to Song One " + SONG, shared(screen));

        // The refreshed list is a new object: the service takes it with the playing track's index.
        Playlist before = audio().getPlaylist();
        menu(screen, R.id.refresh);
        assertNotSame(before, audio().getPlaylist());
        // Index 4 is Song One's row, so the playing position carried into the new list unchanged.
        assertEquals(4, audio().getPlaylist().getCurrentIndex());
        assertEquals("Song One | Playing", rowTexts(screen).get(4));
    }

    @Test
    public void trackInfoShowsTheStationsStatusAndTheAssetsTags() throws Exception {
        ActivityController<Radio37062> controller = ScreenHarness.open(Radio37062.class);
        // Item 6 on row 1 opens the live station's track info; indexes 1, 3 and 5 are its name
        // with file, status and description.
        rowMenu(controller.get(), 1, 6);
        List<String> live = dialogTexts();
        assertEquals("Live Station\n\nsong1.ogg", live.get(1));
        assertTrue(live.get(3), live.get(3).startsWith("The station is on the air.\nListeners: "));
        assertEquals("The station live", live.get(5));
        controller.pause().stop().destroy();

        // A second screen: Robolectric prepares a managed dialog only when it is first shown.
        ScreenHarness.assetTags("Radio37062/radio_playlist_278986_130378_37062/jingle.ogg",
                "Mivorio Jingle", "Mivorio Radio", "Station Jingles", "2023");
        // The tags were set for the jingle's asset path before this screen opened. They come back
        // as artist, album and year pairs between the title and the description.
        Radio37062 screen = ScreenHarness.open(Radio37062.class).get();
        rowMenu(screen, 0, 6);
        assertEquals(List.of(screen.getString(R.string.track_info_dialog_title), "Mivorio Jingle",
                screen.getString(R.string.track_info_artist), "Mivorio Radio",
                screen.getString(R.string.track_info_album), "Station Jingles",
                screen.getString(R.string.track_info_year), "2023",
                screen.getString(R.string.track_info_description), "The station's jingle",
                screen.getString(android.R.string.ok)), dialogTexts());
    }

    /** A track the screen's earlier version downloaded. */
    private static final String OLD = "http://127.0.0.1:8765/audio/radio37062-old.ogg";

    @Test
    public void cacheTakesInTheScreensOldCacheFileAndDownloadsAndDeletesATrack() throws Exception {
        // The old file lists OLD. After the screen opens, the file is gone and the cache service
        // knows OLD, so the entry was taken in before the old file was removed.
        ScreenHarness.oldCacheFile("Radio37062_cache.dat", OLD);
        Radio37062 screen = ScreenHarness.open(Radio37062.class).get();
        assertFalse(screen.getFileStreamPath("Radio37062_cache.dat").exists());
        assertTrue(cache().isCached(OLD));

        File cached = new File(AudioCacheMap.getDownloadPath(SONG));
        // Items 12 and 19 of row 4 download and then delete the file at the path derived from
        // SONG.
        rowMenu(screen, 4, 12);
        assertTrue(cached.length() > 0);
        rowMenu(screen, 4, 19);
        assertFalse(cached.exists());
    }
}
