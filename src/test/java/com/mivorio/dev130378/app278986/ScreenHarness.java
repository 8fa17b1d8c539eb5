package com.mivorio.dev130378.app278986;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Screen tests' plumbing: opens a screen from the launcher's menu as a user would, with AudioService and
 * the audio cache answering the screen's binds, runs what the screen starts, and reads and works its
 * list, rows' menus and dialogs.
 */
final class ScreenHarness {

    /**
     * Prefix of the services' action names; startIntent appends the action to it.
     */
    static final String P = "com.mivorio.dev130378.app278986.";
    /** The length the shadow player gives every medium (the host's part). */
    static final int DURATION = 10000;

    private ScreenHarness() {
    }

    /**
     * Opens the launcher, taps the screen's entry and starts the activity from the intent the tap
     * sent, with the stand-in host up, AsyncTasks run on the caller and the services answering the
     * binds; then runs what the screen started (playlist load and expand...).
     */
    static <T extends Activity> ActivityController<T> open(Class<T> screen) {
        standin.StandInHost.ensureRunning();
        // Every medium reports DURATION ms and a preparation delay of 0, so it prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // AsyncTasks run on the calling thread, so settle has no worker threads to wait for.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Bound before the screen opens, so the screen's own binds are answered by these
        // instances.
        AppServices.bind(startIntent("audio.action.START", AudioService.class));
        AppServices.bind(startIntent("AudioCache.action.START", AudioCacheService.class));
        Activity000 menu = Robolectric.setupActivity(Activity000.class);
        int entry = Arrays.asList(menu.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(screen.getSimpleName());
        shadowOf(menu.getListView()).performItemClick(entry);
        ActivityController<T> controller = Robolectric.buildActivity(screen, shadowOf(menu).getNextStartedActivity()).setup();
        settle();
        return controller;
    }

    /** Runs the services started so far (and those they start) and the main looper's due work. */
    static void settle() {
        // The looper is idled at least once, then again after every round in which services ran,
        // because a service can post work or start other services.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (AppServices.runStarted() > 0);
    }

    /** The running AudioService (the one the screens bind). */
    static AudioService audio() {
        return AppServices.bind(startIntent("audio.action.START", AudioService.class));
    }

    /** The bind intent the screens use: the service's START action (P + action). */
    private static Intent startIntent(String action, Class<?> service) {
        return new Intent(P + action, null, RuntimeEnvironment.getApplication(), service);
    }

    /** The running AudioCacheService (the one the screens bind). */
    static AudioCacheService cache() {
        return AppServices.bind(startIntent("AudioCache.action.START", AudioCacheService.class));
    }

    /** Leaves a cache file of an earlier version of a screen, holding one downloaded item. */
    static void oldCacheFile(String filename, String key) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setState(key, CacheItem.CacheState.DOWNLOADED);
        map.setFlag(key, true);
        // Mode 0 is MODE_PRIVATE, which replaces any file of that name.
        try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput(filename, 0)) {
            map.write(out);
        }
    }

    /** Gives the shadow retriever the tags of an asset (the host's part), for the screen's own openFd of it. */
    static void assetTags(String path, String title, String artist, String album, String year) throws IOException {
        // The retriever keys descriptor sources as "asset@" plus the offset, so the screen's
        // separate openFd of the same asset matches the tags added here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(path)) {
            DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
        }
    }

    /** The text the screen last sent to share. */
    static String shared(Activity screen) {
        Intent sent = shadowOf(screen).getNextStartedActivity();
        // The action is checked first, so a start that is not a share fails here instead of giving
        // null text.
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The rows of the screen's R.id.recycler list, laid out. */
    static ListView rows(Activity screen) {
        ListView rows = (ListView) ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0);
        // Without measure and layout the list has no child rows; only rows that fit in 480 by 1600
        // px become children.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 1600);
        return rows;
    }

    /** The texts shown in each row, joined by " | " (e.g. "Song Two | Playing"). */
    static List<String> rowTexts(Activity screen) {
        ListView rows = rows(screen);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            texts.add(String.join(" | ", texts(rows.getChildAt(i))));
        }
        return texts;
    }

    /** Taps the row at the position. */
    static void tapRow(Activity screen, int position) {
        // The position is a child index of the laid-out list.
        rows(screen).getChildAt(position).performClick();
        settle();
    }

    /** Long-presses the row at the position and picks its menu's item of the group. */
    static void rowMenu(Activity screen, int position, int group) {
        rows(screen).getChildAt(position).performLongClick();
        // The long press shows its menu dialog through the looper, so it must run before the
        // dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // The first item of the group is picked.
            if (((MenuItem) items.getAdapter().getItem(i)).getGroupId() == group) {
                shadowOf(items).performItemClick(i);
                settle();
                return;
            }
        }
        throw new AssertionError("no item of group " + group + " in the menu of row " + position);
    }

    /** Clicks the view of the id (a control of the screen). */
    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        settle();
    }

    /** Picks the item of the id in the screen's options menu. */
    static void menu(Activity screen, int id) {
        MenuItem item = shadowOf(screen).getOptionsMenu().findItem(id);
        if (item == null) {
            throw new AssertionError("no item " + screen.getResources().getResourceEntryName(id) + " in the options menu");
        }
        // Goes through onMenuItemSelected with the options panel feature, as a tap on an options
        // item does.
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        settle();
    }

    /** The texts of the latest dialog that are shown, in order. */
    static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return texts(dialog.getWindow().getDecorView());
    }

    /** The texts of the shown TextViews under the view, in order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // Views that are invisible or gone are skipped together with their children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, so the lists hold only what is visibly written.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
