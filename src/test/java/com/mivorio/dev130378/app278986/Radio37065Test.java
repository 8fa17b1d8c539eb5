/*
 * Checks Radio37065 against its own rows and where its behaviour differs from Radio37061. When the
 * screen reopens onto a paused service, it shows the paused row and blinks the time view on the
 * main looper. Its station info counts unique listeners, which the test makes nonzero by holding
 * one stream connection open. An older cache file is taken into the shared cache service. Playback
 * and cache state come from audio() and cache().
 */
package com.mivorio.dev130378.app278986;

import static com.mivorio.dev130378.app278986.ScreenHarness.audio;
import static com.mivorio.dev130378.app278986.ScreenHarness.cache;
import static com.mivorio.dev130378.app278986.ScreenHarness.click;
import static com.mivorio.dev130378.app278986.ScreenHarness.dialogTexts;
import static com.mivorio.dev130378.app278986.ScreenHarness.menu;
import static com.mivorio.dev130378.app278986.ScreenHarness.rowMenu;
import static com.mivorio.dev130378.app278986.ScreenHarness.rowTexts;
import static com.mivorio.dev130378.app278986.ScreenHarness.shared;
import static com.mivorio.dev130378.app278986.ScreenHarness.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import com.mivorio.dev130378.app278986.AudioService.PlaybackState;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Radio37065, opened from the launcher's menu: its list, its track info and the ways its code differs from Radio37061's. */
@RunWith(RobolectricTestRunner.class)
public class Radio37065Test {

    /**
     * URI of row 4, Morning Talk, used in the share text and for the cache path.
     */
    private static final String TALK = "http://127.0.0.1:8765/audio/talk.ogg";

    @Test
    public void listShowsItsTracksTappingOnePlaysItAndPausedTimeBlinksWhenTheScreenComesBack() {
        ActivityController<Radio37065> controller = ScreenHarness.open(Radio37065.class);
        Radio37065 screen = controller.get();
        assertEquals(screen.getString(R.string.Radio37065_activity_title), screen.getTitle());
        assertEquals(List.of("Station Ident", "Live Station", "Stand-in Station", "Stand-in Station (mirror 2)",
                "Morning Talk"), rowTexts(screen));
        tapRow(screen, 4);
        assertEquals(PlaybackState.Playing, audio().getState());
        assertEquals("Morning Talk | Playing", rowTexts(screen).get(4));
        menu(screen, R.id.share);
        assertEquals("Listening to Morning Talk " + TALK, shared(screen));
        // Pausing before destroy leaves the service paused on this list for the next open.
        click(screen, R.id.pause);
        controller.pause().stop().destroy();

        // Reopened while the service is paused on its list: no Paused broadcast comes, the screen
        // asks the service's state (AudioService.PlaybackState) and blinks the time.
        screen = ScreenHarness.open(Radio37065.class).get();
        // The paused suffix is already on row 4 as soon as the second screen is open.
        assertEquals("Morning Talk | Paused", rowTexts(screen).get(4));
        View time = screen.findViewById(R.id.time_current);
        int shown = time.getVisibility();
        // Idling the main looper for 500 ms runs the timed callbacks that are due. A visibility
        // different from the one read before shows that the time view blinked in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(shown, time.getVisibility());
    }

    @Test
    public void trackInfoShowsTheStationsListenersAndTheAssetsTitleAndDescription() throws Exception {
        ActivityController<Radio37065> controller = ScreenHarness.open(Radio37065.class);
        // One listener on the station: the screen shows its unique count.
        try (InputStream listener = new URL("http://127.0.0.1:8765/stream").openStream()) {
            // Reading one byte makes sure the connection is up and counted before the dialog is
            // fetched; the try block closes it afterwards.
            listener.read();
            rowMenu(controller.get(), 1, 6);
        }
        List<String> live = dialogTexts();
        assertEquals("Live Station\n\nsong1.ogg", live.get(1));
        assertTrue(live.get(3), live.get(3).startsWith("The station is on the air.\nListeners: "));
        // The unique count appears in brackets after the listener count and is followed by a
        // newline; one open connection gives 1.
        assertTrue(live.get(3), live.get(3).contains(" (1 unique)\n"));
        assertEquals("The station live", live.get(5));
        controller.pause().stop().destroy();

        // A second screen: Robolectric prepares a managed dialog only when it is first shown.
        Radio37065 screen = ScreenHarness.open(Radio37065.class).get();
        // Row 0 is an asset, so its dialog has only the title and description pairs plus OK.
        rowMenu(screen, 0, 6);
        assertEquals(List.of(screen.getString(R.string.track_info_dialog_title), "Station Ident",
                screen.getString(R.string.track_info_description), "Who you are listening to",
                screen.getString(android.R.string.ok)), dialogTexts());
    }

    /** A track the screen's earlier version downloaded. */
    private static final String OLD = "http://127.0.0.1:8765/audio/radio37065-old.ogg";

    @Test
    public void cacheTakesInTheScreensOldCacheFileAndDownloadsAndDeletesATrack() throws Exception {
        // The old file lists OLD, and the screen must remove the file while keeping OLD in the
        // cache.
        ScreenHarness.oldCacheFile("Radio37065_cache.dat", OLD);
        Radio37065 screen = ScreenHarness.open(Radio37065.class).get();
        assertFalse(screen.getFileStreamPath("Radio37065_cache.dat").exists());
        assertTrue(cache().isCached(OLD));

        File cached = new File(AudioCacheMap.getDownloadPath(TALK));
        // Items 12 and 19 of row 4 download and then delete the file at the path derived from
        // TALK.
        rowMenu(screen, 4, 12);
        assertTrue(cached.length() > 0);
        rowMenu(screen, 4, 19);
        assertFalse(cached.exists());
    }
}
