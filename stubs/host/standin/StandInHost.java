/*
 * Stand-in host (not part of the app): a small local HTTP server on 127.0.0.1 standing in for the
 * radio, playlist, download and feed hosts the app reads from, which can't be had here. It serves the
 * files of a folder (stubs/host/files: feed, .pls/.m3u playlists, audio files, images), streams an
 * audio file at /stream (the live station) and answers the Shoutcast v1 status page /7.html from its
 * own state (open /stream connections, their peak, its settings, the file being streamed).
 *
 * Alone: java -cp target/test-classes standin.StandInHost [port, 8765] [files folder, stubs/host/files]
 * Tests (and LaunchApp) call StandInHost.ensureRunning().
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class StandInHost {

    public static final int PORT = 8765;
    public static final String FILES = "stubs/host/files";

    private final File files;
    private final String song;
    private final int maxListeners;
    private final int bitrate;

    private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();
    private int listeners;
    private int peakListeners;
    private volatile boolean serving;

    /** @param song path of the streamed file inside files; @param bitrate in kbit/s, also the pace of /stream */
    public StandInHost(File files, String song, int maxListeners, int bitrate) {
        this.files = files;
        this.song = song;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    public StandInHost(File files) {
        this(files, "audio/song1.ogg", 32, 32);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        File files = new File(args.length > 1 ? args[1] : FILES);
        ServerSocket server = bind(port);
        System.out.println("stand-in host on http://127.0.0.1:" + port + " serving " + files);
        new StandInHost(files).serve(server);
    }

    /**
     * Starts the host on 127.0.0.1:8765 serving stubs/host/files of the current directory (daemon
     * threads), unless something already answers on that port. Returns the host's base URL.
     */
    public static synchronized String ensureRunning() {
        String base = "http://127.0.0.1:" + PORT;
        try (Socket probe = new Socket("127.0.0.1", PORT)) {
            return base;
        } catch (IOException nothingThere) {
            // start one below
        }
        try {
            ServerSocket server = bind(PORT);
            StandInHost host = new StandInHost(new File(System.getProperty("user.dir"), FILES));
            daemon(() -> host.serve(server), "stand-in host");
        } catch (IOException e) {
            throw new IllegalStateException("stand-in host cannot bind 127.0.0.1:" + PORT, e);
        }
        return base;
    }

    private static ServerSocket bind(int port) throws IOException {
        return new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    private static void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    void serve(ServerSocket server) {
        serving = true;
        try {
            while (true) {
                Socket client = server.accept();
                daemon(() -> answer(client), "stand-in host client");
            }
        } catch (IOException e) {
            serving = false;
        }
    }

    private void answer(Socket client) {
        try (Socket socket = client) {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String request = in.readLine();
            if (request == null) {
                return;
            }
            String header;
            // Request headers are read and dropped, so a client that asks for Icy-MetaData gets
            // plain audio with no title blocks, unlike a Shoutcast server, which interleaves them.
            do {
                header = in.readLine();
            } while (header != null && !header.isEmpty());
            String[] parts = request.split(" ");
            String path = parts.length > 1 ? parts[1] : "/";
            int query = path.indexOf('?');
            if (query >= 0) {
                path = path.substring(0, query);
            }
            OutputStream out = socket.getOutputStream();
            File file = new File(files, path);
            if (path.equals("/stream")) {
                stream(socket, out);
            } else if (path.equals("/7.html")) {
                send(out, "200 OK", "text/html", statusPage().getBytes(StandardCharsets.UTF_8));
            } else if (file.isFile()) {
                send(out, "200 OK", contentType(file.getName()), Files.readAllBytes(file.toPath()));
            } else {
                send(out, "404 Not Found", "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    /** The Shoutcast v1 order: current, status, peak, max, unique, bitrate, song title. */
    synchronized String statusPage() {
        // The last field is the streamed file's name, where a Shoutcast server gives the current
        // track's title.
        return "<html><head><title>stand-in host</title></head><body>"
                + listeners + "," + (serving ? 1 : 0) + "," + peakListeners + "," + maxListeners + ","
                + uniqueListeners.size() + "," + bitrate + "," + new File(song).getName()
                + "</body></html>";
    }

    /**
     * Loops the song at about the bitrate until the client closes the connection; waiting for the
     * client's end of stream between chunks paces the loop and notices a close at once.
     */
    private void stream(Socket socket, OutputStream out) throws IOException {
        byte[] data = Files.readAllBytes(new File(files, song).toPath());
        out.write(head("200 OK", "audio/ogg", -1));
        // Connections beyond maxListeners are still served here, while a Shoutcast server turns
        // them away once full.
        synchronized (this) {
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            uniqueListeners.add(((InetSocketAddress) socket.getRemoteSocketAddress()).getAddress().getHostAddress());
        }
        int chunk = bitrate * 1000 / 8 / 4;
        socket.setSoTimeout(250);
        InputStream in = socket.getInputStream();
        try {
            while (true) {
                for (int i = 0; i < data.length; i += chunk) {
                    out.write(data, i, Math.min(chunk, data.length - i));
                    out.flush();
                    try {
                        if (in.read() < 0) {
                            return;
                        }
                    } catch (SocketTimeoutException paced) {
                        // a quarter second has passed
                    }
                }
            }
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    private static void send(OutputStream out, String status, String type, byte[] body) throws IOException {
        out.write(head(status, type, body.length));
        out.write(body);
        out.flush();
    }

    private static byte[] head(String status, String type, int length) {
        return ("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\n"
                + (length >= 0 ? "Content-Length: " + length + "\r\n" : "")
                + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String contentType(String name) {
        if (name.endsWith(".ogg")) {
            return "audio/ogg";
        } else if (name.endsWith(".pls")) {
            return "audio/x-scpls";
        } else if (name.endsWith(".m3u")) {
            return "audio/x-mpegurl";
        } else if (name.endsWith(".xml")) {
            return "application/rss+xml";
        } else if (name.endsWith(".png")) {
            return "image/png";
        } else if (name.endsWith(".html")) {
            return "text/html";
        }
        return "application/octet-stream";
    }
}
