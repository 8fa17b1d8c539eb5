package com.mivorio.dev130378.app278986;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    /** A screen as the adapter sees it: the listeners under one of their names, and the context menu. */
    public static class Screen extends Activity
            implements PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
        final List<String> calls = new ArrayList<>();

        @Override
        public void onItemClick(int position) {
            calls.add("click " + position);
        }

        @Override
        public void onCreateTrackContextMenu(ContextMenu menu, int position) {
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
            calls.add(item.getGroupId() + "/" + item.getItemId());
            return true;
        }
    }

    /** Long-presses a row and returns its menu's groups. */
    private static List<Integer> rowMenuGroups(ListView rows, int position) {
        rows.getChildAt(position).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            groups.add(((MenuItem) items.getAdapter().getItem(i)).getGroupId());
        }
        return groups;
    }

    @Test
    public void rowsPlayOnTapAndOfferThePlaybackAndCacheActionsTheScreensHandle() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        screen.setContentView(R.layout.audio_main);
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        Playlist playlist = new Playlist.PlaylistExpander(screen).fromResources(screen,
                R.array.Radio37061_track_files, R.array.Radio37061_track_titles,
                R.array.Radio37061_track_descriptions, R.array.Radio37061_track_types).build();
        playlist.setCurrentIndex(3);
        playlist.playerState = AudioService.PlaybackState.Playing;
        recycler.setAdapter(new PlaylistAdapter(screen, screen, screen, playlist, R.layout.audio_list_row_radio37061));
        ListView rows = (ListView) recycler.getChildAt(0);
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);

        // Row 3 (a remote file) is the current track, playing.
        assertEquals("Song Two", ((TextView) rows.getChildAt(3).findViewById(R.id.row_title)).getText().toString());
        assertEquals(screen.getString(R.string.audio_row_state_playing),
                ((TextView) rows.getChildAt(3).findViewById(R.id.row_state)).getText().toString());
        rows.getChildAt(1).performClick();

        // The screen's own items first; then pause, stop, reset and the cache actions (11, 12, 13, 19).
        assertEquals(List.of(6, 16, 17, 18, 11, 12, 13, 19), rowMenuGroups(rows, 3));
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(items).performItemClick(7);
        shadowOf(Looper.getMainLooper()).idle();
        // A live stream that is not playing: only play, nothing to cache or reset.
        assertEquals(List.of(6, 14), rowMenuGroups(rows, 1));
        assertEquals(List.of("click 1", "19/3"), screen.calls);
    }
}
