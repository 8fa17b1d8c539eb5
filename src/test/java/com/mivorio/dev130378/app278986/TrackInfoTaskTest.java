package com.mivorio.dev130378.app278986;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import standin.StandInHost;

/** The track-info lookups as the screens start them, against the stand-in host. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    @Test
    public void liveStreamGivesTheHostsStatusPage() throws Exception {
        String stream = StandInHost.ensureRunning() + "/stream";
        // Two connections are opened and each reads a byte, so the host counts them as current
        // listeners while the status page is fetched; they are closed afterwards.
        InputStream first = new URL(stream).openStream();
        InputStream second = new URL(stream).openStream();
        first.read();
        second.read();
        List<StreamInfo> got = new ArrayList<>();
        try {
            // The cast picks the Listener constructor for the method reference.
            run(new MetadataFetchTask((MetadataFetchTask.Listener) got::add), stream);
        } finally {
            first.close();
            second.close();
        }
        StreamInfo info = got.get(0);
        assertEquals(2, info.currentListeners);
        assertEquals(1, info.status);
        // The peak is only bounded below, since the host keeps running between tests and may have
        // seen more listeners earlier.
        assertTrue(info.peakListeners >= 2);
        assertEquals(32, info.maxListeners);
        assertEquals(1, info.uniqueListeners);
        assertEquals(32, info.bitrate);
        assertEquals("song1.ogg", info.getSongTitle());
    }

    /** -1 and -3 mark a stream the screens remember as bad (Listener: null); -2 is worth another try. */
    @Test
    public void failuresGiveTheirCodes() throws Exception {
        // Port 0 picks a free port; this server answers a plain page, not a stream status page.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>It works!</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        other.start();
        // Binding and closing at once leaves a port nothing listens on, so connecting to it is
        // refused.
        ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        closed.close();
        String[] urls = {
            "http://127.0.0.1:" + other.getAddress().getPort() + "/stream",
            "http://127.0.0.1:" + closed.getLocalPort() + "/stream",
            "not a url"};
        // Codes by index: the server with the plain page gives -1, the refused port -2, the
        // unparsable URL -3.
        int[] codes = {-1, -2, -3};
        try {
            for (int i = 0; i < urls.length; i++) {
                List<Object> heard = new ArrayList<>();
                run(new MetadataFetchTask(new MetadataFetchTask.PlaylistListener() {
                    @Override
                    public void onStreamInfo(StreamInfo info) {
                        heard.add(info);
                    }

                    @Override
                    public void onStatus(String url, int code) {
                        heard.add(url);
                        heard.add(code);
                    }
                }), urls[i]);
                assertEquals(urls[i], heard.get(0));
                assertEquals(codes[i], heard.get(1));
                // After onStatus, onStreamInfo still receives the very same empty instance.
                assertSame(StreamInfo.empty(), heard.get(2));

                List<StreamInfo> got = new ArrayList<>();
                run(new MetadataFetchTask((MetadataFetchTask.Listener) got::add), urls[i]);
                // The plain Listener gets null for the codes that mark a bad stream and the empty
                // instance for -2.
                assertSame(codes[i] == -2 ? StreamInfo.empty() : null, got.get(0));
            }
        } finally {
            other.stop(0);
        }
    }

    @Test
    public void assetAndFileTags() throws Exception {
        // The shadow retriever keys tags by a DataSource of descriptor, offset and length, so the
        // task finds them when it opens the same asset.
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Radio37061/radio_playlist_278986_130378_37061/welcome.ogg");
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Welcome");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Radio37061");
        List<AssetMetadata> tags = new ArrayList<>();
        run(new AssetInfoTask(new TrackInfoCallback() {
            @Override
            public void onTrackInfoComplete(AssetMetadata metadata) {
                tags.add(metadata);
            }
        }), afd);
        assertEquals("Welcome", tags.get(0).getTitle());
        assertEquals("Radio37061", tags.get(0).getArtist());
        // No album was registered, and it comes back as an empty string, not null.
        assertEquals("", tags.get(0).getAlbum());

        String file = StandInHost.ensureRunning() + "/audio/song1.ogg";
        String unreadable = StandInHost.ensureRunning() + "/audio/talk.ogg";
        // This URL gets only album and year, so its title and artist come back empty.
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tests");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        // Reading the second URL makes the shadow retriever throw IllegalArgumentException.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable), new IllegalArgumentException());
        List<String> heard = new ArrayList<>();
        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
            @Override
            public void onTrackInfoLoaded(String title, String album, String artist, String year) {
                heard.add(title + "|" + album + "|" + artist + "|" + year);
            }

            @Override
            public void onTrackInfoFailed() {
                heard.add("failed");
            }
        };
        run(new StreamInfoTask(listener), file);
        run(new StreamInfoTask(listener), unreadable);
        // Unset tags arrive as empty strings, never null.
        assertEquals(List.of("|Tests||2024", "|||", "failed"), heard);
    }

    @Test
    public void cancelledTaskCallsNoListener() throws Exception {
        List<StreamInfo> got = new ArrayList<>();
        MetadataFetchTask task = new MetadataFetchTask((MetadataFetchTask.Listener) got::add);
        task.execute(new String[]{StandInHost.ensureRunning() + "/stream"});
        // Cancelled right after execute; await still waits for FINISHED, and no result may reach
        // the listener.
        task.cancel(true);
        await(task);
        assertTrue(got.isEmpty());
    }

    /**
     * The parameter is a single Object: a URL string or an asset descriptor.
     */
    private static void run(AsyncTask<Object, ?, ?> task, Object param) throws InterruptedException {
        task.execute(param);
        await(task);
    }

    /** Lets the worker finish and the main looper deliver, as on a device. */
    private static void await(AsyncTask<?, ?, ?> task) throws InterruptedException {
        // Up to 2000 passes of 10 ms, about 20 seconds: the worker runs on a background thread and
        // posts its result to the main looper, which each pass runs.
        for (int i = 0; i < 2000 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails if the task still has not finished.
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }
}
