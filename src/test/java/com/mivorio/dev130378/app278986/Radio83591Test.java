/*
 * Checks Radio83591, whose rows name the station "On Air". Play after pause resumes the same track
 * through this screen's start action, and share names the playing track. Track info shows the
 * station's status and an asset's title and description without tags. A saved playlist pointing at
 * a missing asset must end its lookup with the dialog removed and a toast. Download and play must
 * leave the service playing without streaming.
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.mivorio.dev130378.app278986.AudioService.PlaybackState;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Radio83591, opened from the launcher's menu: its list (AudioListAdapter), start action, track info and download-and-play. */
@RunWith(RobolectricTestRunner.class)
public class Radio83591Test {

    /**
     * URI of row 4, The Talk, which play must resume after pause.
     */
    private static final String TALK = "http://127.0.0.1:8765/audio/talk.ogg";

    /** Then pause, and play resumes through this screen's start action; share names the playing track. */
    @Test
    public void listShowsTheTracksAndTappingOnePlaysIt() {
        Radio83591 screen = ScreenHarness.open(Radio83591.class).get();
        assertEquals(screen.getString(R.string.Radio83591_activity_title), screen.getTitle());
        assertEquals(List.of("Morning Jingle", "On Air", "Stand-in Station", "Stand-in Station (mirror 2)",
                "The Talk"), rowTexts(screen));
        tapRow(screen, 4);
        assertEquals(PlaybackState.Playing, audio().getState());
        assertEquals(TALK, audio().getCurrentItem().uri);
        assertEquals("The Talk | Playing", rowTexts(screen).get(4));
        click(screen, R.id.pause);
        assertEquals("The Talk | Paused", rowTexts(screen).get(4));
        // Play after pause must resume the same URI rather than start another track.
        click(screen, R.id.play);
        assertEquals(PlaybackState.Playing, audio().getState());
        assertEquals(TALK, audio().getCurrentItem().uri);

        menu(screen, R.id.share);
        // The intent is read straight from Robolectric's queue of started activities.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to The Talk " + TALK, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The live stream shows the station's status; an asset its title and description (no tags here). */
    @Test
    public void trackInfoShowsTheStationsStatusAndTheAssetsDescription() {
        ActivityController<Radio83591> controller = ScreenHarness.open(Radio83591.class);
        // Item 6 on row 1 opens the live station's track info.
        rowMenu(controller.get(), 1, 6);
        List<String> live = dialogTexts();
        assertEquals("On Air\n\nsong1.ogg", live.get(1));
        assertTrue(live.get(3), live.get(3).endsWith("\nMaximum listeners: 32\nBitrate: 32 kbit/s"));
        assertEquals("The station as it plays", live.get(5));
        controller.pause().stop().destroy();

        // A second screen is opened because Robolectric prepares a managed dialog only the first
        // time it is shown.
        Radio83591 screen = ScreenHarness.open(Radio83591.class).get();
        rowMenu(screen, 0, 6);
        assertEquals(List.of("Track info", "Morning Jingle", "Description", "The morning show's jingle", "OK"),
                dialogTexts());
    }

    /** A saved list whose asset is gone: the lookup ends with the progress dialog removed and a toast. */
    @Test
    public void anAssetThatCannotBeOpenedClosesTheProgressDialog() throws Exception {
        // Builds a one-entry playlist whose only asset, gone.ogg, is absent from the asset folder.
        Playlist saved = new Playlist.PlaylistExpander("Radio83591/radio_playlist_278986_130378_83591", null)
                .expand(new String[] {"gone.ogg"}, new String[] {"Gone"}, new String[] {""}, new String[] {"asset"})
                .build();
        // Written under the screen's playlist file name, this saved list is what the screen loads,
        // which leaves a single "Gone" row.
        new Playlist.PlaylistFile(saved).write(RuntimeEnvironment.getApplication(), "Radio83591_playlist.json");
        Radio83591 screen = ScreenHarness.open(Radio83591.class).get();
        assertEquals(List.of("Gone"), rowTexts(screen));
        rowMenu(screen, 0, 6);
        // The dialog with id 3 must be gone after the failed lookup, and the toast shows the
        // asset's file name.
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals("gone.ogg", ShadowToast.getTextOfLatestToast());
    }

    /** Download and play (group 11; its play request names the manager by getPrefix): the track plays from the cache. */
    @Test
    public void downloadAndPlayPlaysTheTrackFromTheCache() {
        Radio83591 screen = ScreenHarness.open(Radio83591.class).get();
        // Item 11 on row 4 downloads and plays TALK; isStreaming being false shows it is not
        // playing from the network.
        rowMenu(screen, 4, 11);
        assertEquals(PlaybackState.Playing, audio().getState());
        assertEquals(TALK, audio().getCurrentItem().uri);
        assertFalse(audio().isStreaming());
    }
}
