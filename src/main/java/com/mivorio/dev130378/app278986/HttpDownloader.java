package com.mivorio.dev130378.app278986;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/** HTTP GET of a file, with redirects (also between http and https) and progress reports. */
public final class HttpDownloader {

    /** Told of a transfer's size and progress; returning true from onProgress stops it. */
    public interface ProgressListener {
        int getBufferSize();

        void setTotalBytes(long total);

        boolean onProgress(long progressBytes);
    }

    private static final int MAX_REDIRECTS = 5;

    private HttpDownloader() {
    }

    /**
     * Opens a GET of the URL and follows its redirects. An HTTP error status throws, with the
     * status line as the message.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, Map<String, String> headers,
                                                   int connectTimeoutMs, int readTimeoutMs) throws IOException {
        URL location = new URL(url);
        // redirects counts the hops followed so far; at most MAX_REDIRECTS (5) are followed.
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) location.openConnection();
            // Redirects are followed by hand because HttpURLConnection's own following never
            // switches between http and https.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet())
                    connection.setRequestProperty(header.getKey(), header.getValue());
            }
            int status = connection.getResponseCode();
            String next = connection.getHeaderField("Location");
            // A 3xx without Location, or one after the fifth hop, falls through and is returned
            // like any status below 400.
            if (status >= 300 && status < 400 && next != null && redirects < MAX_REDIRECTS) {
                connection.disconnect();
                // Resolved against the current URL, so a relative Location such as "/files/a.mp3"
                // works.
                location = new URL(location, next);
                continue;
            }
            if (status >= 400) {
                String message = "HTTP " + status + " " + connection.getResponseMessage() + ": " + location;
                connection.disconnect();
                // A 404 becomes FileNotFoundException, a subclass of IOException, so callers can
                // tell a missing file from other failures.
                throw status == HttpURLConnection.HTTP_NOT_FOUND ? new FileNotFoundException(message) : new IOException(message);
            }
            return connection;
        }
    }

    /** Whether the response's content type (without parameters) is one of the given types. */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
        String type = connection.getContentType();
        // Without a Content-Type header the type is never reported as unacceptable.
        if (type == null)
            return false;
        // E.g. "Audio/MPEG; charset=x" becomes "audio/mpeg"; the types passed in must be in lower
        // case to match.
        int semicolon = type.indexOf(';');
        if (semicolon >= 0)
            type = type.substring(0, semicolon);
        return types.contains(type.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Writes the response to a temporary file next to the target and renames it once complete, so
     * the target exists only whole. The listener hears of the progress once per buffer filled.
     */
    public static void download(HttpURLConnection connection, File to, ProgressListener listener) throws IOException {
        // -1 when the server sends no Content-Length.
        listener.setTotalBytes(connection.getContentLengthLong());
        // Same directory as the target, so the rename below stays on one file system.
        File part = new File(to.getPath() + ".part");
        boolean cancelled = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[listener.getBufferSize()];
            long progress = 0;
            while (!cancelled) {
                int filled = 0;
                // Keeps reading until the buffer is full or the stream ends, so onProgress runs
                // once per full buffer, not once per read().
                for (int n; filled < buffer.length && (n = in.read(buffer, filled, buffer.length - filled)) > 0; )
                    filled += n;
                // Nothing read means end of stream; a short last buffer was already written on the
                // pass before.
                if (filled == 0)
                    break;
                out.write(buffer, 0, filled);
                progress += filled;
                // Asked after each write; a true answer ends the loop, and the part file is
                // deleted below.
                cancelled = listener.onProgress(progress);
            }
        } catch (IOException e) {
            // A failed transfer leaves no part file behind, and the target is never touched.
            part.delete();
            throw e;
        } finally {
            // Runs on every path, cancel and failure included.
            connection.disconnect();
        }
        if (cancelled)
            part.delete();
        else if (!part.renameTo(to)) {
            part.delete();
            throw new IOException("Unable to write " + to);
        }
    }
}
