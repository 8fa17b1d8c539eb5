/*
 * Checks Radio37068 against its own rows, which name the station "Live Radio". Track info is
 * checked three ways: the live stream's status, an asset's tags, and a toast when the metadata
 * retriever fails. It also checks share and the row-menu download and delete items. Tags and
 * retriever failures are set up through Robolectric's metadata shadow before the dialog is asked
 * for. The class keeps its own shared helper, which reads the next ACTION_SEND intent.
 */
package com.mivorio.dev130378.app278986;

import static com.mivorio.dev130378.app278986.ScreenHarness.audio;
import static com.mivorio.dev130378.app278986.ScreenHarness.dialogTexts;
import static com.mivorio.dev130378.app278986.ScreenHarness.menu;
import static com.mivorio.dev130378.app278986.ScreenHarness.rowMenu;
import static com.mivorio.dev130378.app278986.ScreenHarness.rowTexts;
import static com.mivorio.dev130378.app278986.ScreenHarness.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import com.mivorio.dev130378.app278986.AudioService.PlaybackState;
import java.io.File;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Radio37068, opened from the launcher's menu: its list, track info with tags, share and cache names. */
@RunWith(RobolectricTestRunner.class)
public class Radio37068Test {

    /**
     * URI of row 4, Song One; it is also the data source that the tag failure is registered for.
     */
    private static final String SONG = "http://127.0.0.1:8765/audio/song1.ogg";

    @Test
    public void listShowsTheTracksAndTappingOnePlaysIt() {
        Radio37068 screen = ScreenHarness.open(Radio37068.class).get();
        assertEquals(screen.getString(R.string.Radio37068_activity_title), screen.getTitle());
        assertEquals(List.of("Station Ident", "Live Radio", "Stand-in Station", "Stand-in Station (mirror 2)",
                "Song One"), rowTexts(screen));
        // Tapping row 4 sets the service's current item, the title view and the row suffix
        // together.
        tapRow(screen, 4);
        assertEquals(PlaybackState.Playing, audio().getState());
        assertEquals(SONG, audio().getCurrentItem().uri);
        assertEquals("Song One", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals("Song One | Playing", rowTexts(screen).get(4));
    }

    /** The live stream shows the station's status; an asset its tags; a file with unreadable tags a toast. */
    @Test
    public void trackInfoShowsTheStationsStatusAndTheAssetsTags() throws Exception {
        ActivityController<Radio37068> controller = ScreenHarness.open(Radio37068.class);
        // Item 6 on row 1 opens the live station's track info.
        rowMenu(controller.get(), 1, 6);
        List<String> live = dialogTexts();
        assertEquals("Live Radio\n\nsong1.ogg", live.get(1));
        assertTrue(live.get(3), live.get(3).startsWith("The station is on the air.\nListeners: "));
        assertTrue(live.get(3), live.get(3).endsWith("\nMaximum listeners: 32\nBitrate: 32 kbit/s"));
        assertEquals("Live from the studio", live.get(5));
        controller.pause().stop().destroy();

        // A second screen is opened because Robolectric prepares a managed dialog only the first
        // time it is shown.
        Radio37068 screen = ScreenHarness.open(Radio37068.class).get();

        // Unlike Radio37062's test, the tags are set after this screen opens but before its dialog
        // is asked for.
        ScreenHarness.assetTags("Radio37068/radio_playlist_278986_130378_37068/station_id.ogg",
                "Station Ident 37068", "Mivorio Radio", "Station Idents", "2023");
        rowMenu(screen, 0, 6);
        // The labels are compared as literal English strings, so this check depends on the default
        // resources.
        assertEquals(List.of("Track info", "Station Ident 37068", "Artist", "Mivorio Radio", "Album", "Station Idents",
                "Year", "2023", "Description", "The station's call sign", "OK"), dialogTexts());

        // Every read of SONG through the retriever now throws, so row 4's track info ends in the
        // error toast instead of a dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(SONG), new IllegalArgumentException());
        rowMenu(screen, 4, 6);
        assertEquals(screen.getString(R.string.error_getting_track_info), ShadowToast.getTextOfLatestToast());
    }

    /** Share and the row menu's cache actions, through the names this screen calls them by. */
    @Test
    public void shareAndDownloadToTheCacheThenDelete() {
        Radio37068 screen = ScreenHarness.open(Radio37068.class).get();
        menu(screen, R.id.share);
        // With nothing playing, share names only the app; after the tap it adds the title and
        // SONG.
        assertEquals("Listening to " + screen.getString(R.string.app_name), shared(screen));
        tapRow(screen, 4);
        menu(screen, R.id.share);
        assertEquals("Listening to Song One " + SONG, shared(screen));

        File cached = new File(AudioCacheMap.getDownloadPath(SONG));
        // Items 12 and 19 of row 4 download and then delete the file at the path derived from
        // SONG.
        rowMenu(screen, 4, 12);
        assertTrue(cached.length() > 0);
        rowMenu(screen, 4, 19);
        assertFalse(cached.exists());
    }

    private static String shared(Radio37068 screen) {
        // Takes the next started activity from Robolectric's queue, so each share check consumes
        // its own intent.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
