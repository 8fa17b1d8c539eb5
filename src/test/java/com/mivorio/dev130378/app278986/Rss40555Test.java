package com.mivorio.dev130378.app278986;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import java.io.IOException;
import java.io.InputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Rss40555Test {

    /**
     * The refresh service intent carries this URL in its "URL" extra, the FEED_PROCESSED broadcast
     * reports it back, and both share texts contain it followed by an entry anchor.
     */
    private static final String FEED = "http://127.0.0.1:8765/feed.xml";
    private static final List<String> FEED_TITLES =
            Arrays.asList("New studio opens", "Listener request hour", "Happy new year");

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void startHost() {
        // Runs before each test, so the feed URL answers when the screen's service downloads it.
        standin.StandInHost.ensureRunning();
    }

    @After
    public void closeScreensAndDatabase() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        // The screens are destroyed first; then the provider's open helper is closed so no
        // database connection stays open into the next test.
        ContentProviderClient client = app.getContentResolver().acquireContentProviderClient(FeedContract.AUTHORITY);
        ((RSSFeedProvider) client.getLocalContentProvider()).openHelper.close();
        client.close();
    }

    @Test
    public void firstOpenListsTheFeedNewestFirstAndReopeningSoonFetchesNothing() {
        Rss40555 rss = openFromLauncher();
        assertEquals(FEED_TITLES, titles(rss));
        // the entry with an image shows the thumbnail RssService saved (16 px wide), the others the placeholder
        assertEquals(16, thumbWidth(rss, 0));
        // A row without an image shows the placeholder, whose bitmap is 160 px wide.
        assertEquals(160, thumbWidth(rss, 1));

        // Reopened straight after the download, the reader must start no service, so
        // getNextStartedService returns null.
        open(Rss40555.class, rss.getIntent());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void pullToRefreshWithAChangedFeedAddsTheNewEntryOnce() {
        Rss40555 rss = openFromLauncher();
        View swipe = rss.findViewById(R.id.swipe_container);
        // A downward drag from y 50 to 250 is the pull gesture; it makes the screen start the
        // refresh service intent read just below.
        swipe.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 50));
        swipe.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 150));
        swipe.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 250));
        Intent refresh = shadowOf(app).getNextStartedService();
        assertEquals(FEED, refresh.getStringExtra("URL"));
        // The feed URL is a string resource, so the changed feed reaches this channel by the app's own
        // service intent pointed at the stand-in's updated copy.
        AppServices.start(refresh.putExtra("URL", "http://127.0.0.1:8765/feed-updated.xml"));
        // The loaders query on a background thread, so the test polls until the fourth row appears
        // rather than asserting at once.
        await(() -> titles(rss).size() == 4);
        List<String> expected = new ArrayList<>(FEED_TITLES);
        // The added entry is the newest, so it goes in front at index 0.
        expected.add(0, "Evening programme announced");
        assertEquals(expected, titles(rss));
    }

    @Test
    public void tapOpensThePagerOnTheEntryPagingMovesAndShareSendsTitleAndLink() {
        Rss40555 rss = openFromLauncher();
        // The row's share button starts a chooser; the actual send intent travels inside its
        // EXTRA_INTENT, and its text is the entry's link followed by ": ".
        items(rss).get(1).findViewById(R.id.rss_item_share).performClick();
        Intent chooser = shadowOf(rss).getNextStartedActivity();
        Intent listShare = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://127.0.0.1:8765/feed.xml#news2: ", listShare.getStringExtra(Intent.EXTRA_TEXT));

        items(rss).get(1).performClick();
        // Tapping the row starts the detail screen; it is built from the very intent the tap sent,
        // so its extras pick the entry.
        RSSClassicContentActivity detail = open(RSSClassicContentActivity.class, shadowOf(rss).getNextStartedActivity());
        // The pager's pages load asynchronously, so wait for all three before checking that it
        // opened on the tapped entry, index 1.
        await(() -> detail.pagerAdapter.getCount() == 3);
        assertEquals(1, detail.pager.getCurrentItem());
        assertTrue(pageHtml(detail).contains("Listener request hour"));

        // A leftward drag from x 250 to 50 moves the pager one page on, to index 2.
        detail.pager.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 250, 200));
        detail.pager.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 150, 200));
        detail.pager.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 50, 200));
        assertEquals(2, detail.pager.getCurrentItem());
        assertTrue(pageHtml(detail).contains("Happy new year"));

        shadowOf(detail).clickMenuItem(R.id.share);
        Intent share = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // In the detail screen the share text is the title, ": ", then the link, with no chooser
        // around the send intent.
        assertEquals("Happy new year: http://127.0.0.1:8765/feed.xml#news1", share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(detail).clickMenuItem(android.R.id.home);
        // The up button goes back by starting the list screen again.
        assertEquals(Rss40555.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFeedThatFailsToDownloadEndsTheRefreshAndKeepsTheList() {
        Rss40555 rss = openFromLauncher();
        shadowOf(rss).clickMenuItem(R.id.refresh);
        Intent refresh = shadowOf(app).getNextStartedService();
        // With this as the default ResponseCache, the download's connection gets a cached 200
        // whose body throws on the first read; it is reset in finally so no later test inherits
        // the broken network.
        ResponseCache.setDefault(new BrokenConnections());
        try {
            AppServices.start(refresh);
        } finally {
            ResponseCache.setDefault(null);
        }
        // The newest broadcast must be FEED_PROCESSED with STARTING false, meaning the refresh has
        // ended; the default of true makes a missing extra fail.
        Intent processed = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.mivorio.dev130378.app278986.intent.action.FEED_PROCESSED", processed.getAction());
        assertEquals(FEED, processed.getStringExtra("URL"));
        assertFalse(processed.getBooleanExtra("STARTING", true));
        // The service logs the failure as its first RssService message, and the list still holds
        // the three earlier titles.
        assertTrue(ShadowLog.getLogsForTag("RssService").get(0).msg.startsWith("feed not read"));
        assertEquals(FEED_TITLES, titles(rss));
        // the refresh has ended, so the next one starts a download again
        shadowOf(rss).clickMenuItem(R.id.refresh);
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    /** Opens the reader from the launcher's entry and lets it download the feed. */
    private Rss40555 openFromLauncher() {
        // The launcher lists screens in the order of activity_000_classes, so the index of
        // "Rss40555" there is the row to tap.
        Activity000 menu = Robolectric.setupActivity(Activity000.class);
        String[] classes = menu.getResources().getStringArray(R.array.activity_000_classes);
        shadowOf(menu.getListView()).performItemClick(Arrays.asList(classes).indexOf("Rss40555"));
        Rss40555 rss = open(Rss40555.class, shadowOf(menu).getNextStartedActivity());
        // Exactly one service must be started and run: the feed download.
        assertEquals(1, AppServices.runStarted());
        // Waits for the thumbnail as well as the titles, so every test starts from a fully loaded
        // list.
        await(() -> titles(rss).size() == 3 && thumbWidth(rss, 0) == 16);
        return rss;
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup takes the activity through create, start and resume.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    private static int thumbWidth(Rss40555 rss, int item) {
        ImageView image = (ImageView) items(rss).get(item).findViewById(R.id.rss_item_image);
        // Width in pixels of the shown bitmap: 16 for a saved thumbnail, 160 for the placeholder.
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
    }

    /** The list's items as the list shows them, row after row. */
    private static List<View> items(Rss40555 rss) {
        // The ListView is the first child of the R.id.recycler view.
        ListView list = (ListView) ((ViewGroup) rss.findViewById(R.id.recycler)).getChildAt(0);
        List<View> items = new ArrayList<>();
        for (int r = 0; r < list.getAdapter().getCount(); r++) {
            // A null convertView makes the adapter build a fresh row for each position, so rows
            // off screen are read too; a row may hold several item views, and only those with a
            // title view are kept, in order.
            ViewGroup row = (ViewGroup) list.getAdapter().getView(r, null, list);
            for (int c = 0; c < row.getChildCount(); c++) {
                if (row.getChildAt(c).findViewById(R.id.rss_item_title) != null) {
                    items.add(row.getChildAt(c));
                }
            }
        }
        return items;
    }

    private static List<String> titles(Rss40555 rss) {
        List<String> titles = new ArrayList<>();
        for (View item : items(rss)) {
            titles.add(((TextView) item.findViewById(R.id.rss_item_title)).getText().toString());
        }
        return titles;
    }

    private static String pageHtml(RSSClassicContentActivity detail) {
        // Each page fragment is tagged "page:" plus its index; its view is a WebView, and the HTML
        // it last loaded comes from the shadow.
        View page = detail.getFragmentManager().findFragmentByTag("page:" + detail.pager.getCurrentItem()).getView();
        ShadowWebView.LoadDataWithBaseURL data = shadowOf((android.webkit.WebView) page).getLastLoadDataWithBaseURL();
        return data.data;
    }

    private static MotionEvent touch(int action, float x, float y) {
        // One pointer at (x, y), with down time and event time both now and no meta state.
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
    }

    /** Lets the main looper run until the condition holds (loaders query on a background thread). */
    private static void await(BooleanSupplier condition) {
        // Ten seconds at most; each pass runs the main looper's due work, then sleeps 10 ms so
        // background queries can post their results, and a timeout fails the test.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure.
                throw new AssertionError(e);
            }
        }
    }

    /** A network whose connections break as soon as the body is read. */
    private static final class BrokenConnections extends ResponseCache {
        @Override
        public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
            // Every request gets this same response, whatever the URI or method.
            return new CacheResponse() {
                @Override
                public Map<String, List<String>> getHeaders() {
                    // In URLConnection headers the null key holds the status line, so the
                    // connection sees 200 OK.
                    return Collections.singletonMap(null, Collections.singletonList("HTTP/1.1 200 OK"));
                }

                @Override
                public InputStream getBody() {
                    return new InputStream() {
                        @Override
                        public int read() throws IOException {
                            // The body yields no byte: its first read throws.
                            throw new IOException("connection reset");
                        }
                    };
                }
            };
        }

        @Override
        public CacheRequest put(URI uri, URLConnection connection) {
            // Returning null stores nothing, so only get is ever consulted.
            return null;
        }
    }
}
