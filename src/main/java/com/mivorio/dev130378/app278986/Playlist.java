package com.mivorio.dev130378.app278986;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A screen's list of tracks with its current index and play modes. Built by a PlaylistExpander (or
 * Builder) from the screen's resource arrays, read from and written to a JSON file by a PlaylistFile.
 * Alias fields hold the same value: id = playlistId = folder = audioFolder, title = name,
 * ownerClassName = ownerClass; the player-state fields are written by their own users.
 */
public class Playlist extends PlaylistInfo {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /** Why the current track moves on: the user asked, or the track came to its end. */
    public enum AdvanceSource { MANUAL, COMPLETION }

    /**
     * Holds only MANUAL so that next(AdvanceReason) can map it by name with valueOf. Any constant
     * added here needs an AdvanceSource of the same name, or the call throws.
     */
    public enum AdvanceReason { MANUAL }

    /**
     * Mapped by name in moveToNext, just like AdvanceReason. Any constant added here needs a
     * matching AdvanceSource.
     */
    public enum AdvanceMode { MANUAL }

    private static final String TAG = "Playlist";
    /**
     * Shared by all playlists and used only to pick a shuffled next track.
     */
    private static final Random random = new Random();

    public final String id;
    public final String playlistId;
    /** Asset folder of the list's asset tracks, and the list's id. */
    public final String folder;
    public final String audioFolder;
    public final String title;
    public final String name;
    public final String ownerClassName;
    public final String ownerClass;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * These three fields are separate, not aliases: writing one leaves the other two unchanged.
     * The adapter reads only playerState.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** When the list was built from its resources (ms); saved with it, so a saved list ages from then. */
    public final long timestamp;
    private final List<AudioItem> items;
    /**
     * -1 means there is no current track. The value is never range-checked on write, so every
     * reader goes through isValidIndex. It is volatile so that a change made on one thread is seen
     * on another.
     */
    private volatile int currentIndex = -1;

    Playlist(String id, String title, String ownerClassName, List<AudioItem> items, long timestamp) {
        // The assignment is chained so that all four aliases hold the one id. isSamePlaylist
        // compares only id.
        this.id = this.playlistId = this.folder = this.audioFolder = id;
        this.title = this.name = title;
        this.ownerClassName = this.ownerClass = ownerClassName;
        // This is a read-only copy. Later changes to the caller's list do not reach the playlist.
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
        this.timestamp = timestamp;
    }

    /**
     * True if a track of the resource arrays must be expanded in the background (PlaylistExpander.expand),
     * so the list cannot be built on the main thread.
     */
    static boolean isExpandable(Context context, int typesResId, int filesResId) {
        // One PLAYLIST-type code makes the whole list expandable. An empty array gives false.
        for (String code : context.getResources().getStringArray(typesResId)) {
            if (needsExpanding(code))
                return true;
        }
        return false;
    }

    static boolean hasExpandableItems(Context context, int typesResId, int filesResId) {
        return isExpandable(context, typesResId, filesResId);
    }

    static boolean hasExpandableTracks(Context context, int typesResId, int filesResId) {
        return isExpandable(context, typesResId, filesResId);
    }

    static boolean hasResourceTracks(Context context, int typesResId, int filesResId) {
        return isExpandable(context, typesResId, filesResId);
    }

    private static boolean needsExpanding(String typeCode) {
        return AudioItem.Type.of(typeCode) == AudioItem.Type.PLAYLIST;
    }

    /** Called by the screens before they compare their list with the service's; nothing to prepare. */
    static void prepare() {
    }

    static void ensureLoaded() {
        prepare();
    }

    static void reset() {
        prepare();
    }

    static void prepareComparison() {
        prepare();
    }

    static void prepareSync() {
        prepare();
    }

    static void init() {
        prepare();
    }

    static void checkConsistency() {
        prepare();
    }

    static boolean isBusy() {
        return false;
    }

    static boolean isDebugEnabled() {
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem get(int index) {
        return getItem(index);
    }

    public AudioItem itemAt(int index) {
        return getItem(index);
    }

    /** -1 when there is no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public int currentIndex() {
        return getCurrentIndex();
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public AudioItem current() {
        return getCurrentItem();
    }

    public AudioItem getCurrent() {
        return getCurrentItem();
    }

    public AudioItem currentItem() {
        return getCurrentItem();
    }

    public boolean isCurrentIndex(int index) {
        // False for -1 and for any out-of-range current index, so then no row counts as current.
        return isValidIndex(index) && index == currentIndex;
    }

    public boolean isCurrent(int index) {
        return isCurrentIndex(index);
    }

    public boolean isCurrentTrack(int index) {
        return isCurrentIndex(index);
    }

    public boolean canPlayAt(int index) {
        return isCurrentIndex(index);
    }

    public boolean isPlayable(int index) {
        return isCurrentIndex(index);
    }

    /** The uri of the item at index, or null for an invalid index. */
    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public String getUri(int index) {
        return getItemUri(index);
    }

    public String getTrackUri(int index) {
        return getItemUri(index);
    }

    public String getUrl(int index) {
        return getItemUri(index);
    }

    public String pathAt(int index) {
        return getItemUri(index);
    }

    public String urlAt(int index) {
        return getItemUri(index);
    }

    /** Index of this very item, -1 if it is not in the list. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares by identity, not equals, so two items with the same uri are told apart.
            if (items.get(i) == item)
                return i;
        }
        return -1;
    }

    public int indexOfItem(AudioItem item) {
        return indexOf(item);
    }

    /** Index of the first item with this uri, -1 if none. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches nothing, not even an item whose uri is null.
            if (uri != null && uri.equals(items.get(i).uri))
                return i;
        }
        return -1;
    }

    public int indexOfUrl(String uri) {
        return indexOfUri(uri);
    }

    public int indexOfPath(String uri) {
        return indexOfUri(uri);
    }

    /** The same list (same id), possibly another instance of it. */
    public boolean isSamePlaylist(Playlist other) {
        // A list with a null id is the same as no list, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSame(Playlist other) {
        return isSamePlaylist(other);
    }

    public boolean isSameAs(Playlist other) {
        return isSamePlaylist(other);
    }

    /** This very object. */
    public boolean matches(Object other) {
        return this == other;
    }

    public boolean isIdentical(Playlist other) {
        return matches(other);
    }

    /**
     * Moves to the next track: a random other one when shuffling, else the following one, from the last
     * back to the first only when repeating all tracks. At the end of a track repeated by ONE_TRACK it
     * stays. Returns false when there is no next track.
     */
    public boolean next(AdvanceSource source) {
        int size = items.size();
        int index = currentIndex;
        if (size == 0)
            return false;
        // This check comes before shuffle and wrap. A track ending under ONE_TRACK stays current,
        // while a MANUAL next still moves on. Without a valid current index the normal move below
        // applies.
        if (source == AdvanceSource.COMPLETION && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(index))
            return true;
        // Needs size > 1: with a single track the loop could never pick a different index and
        // would not end. From -1 the first pick is always taken. Shuffling never reaches an end,
        // so it returns true whatever repeatMode is.
        if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
            do {
                index = random.nextInt(size);
            } while (index == currentIndex);
        } else if (++index >= size) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            index = 0;
        }
        currentIndex = index;
        return true;
    }

    public boolean next(AdvanceReason reason) {
        return next(AdvanceSource.valueOf(reason.name()));
    }

    public boolean advance(AdvanceSource source) {
        return next(source);
    }

    public boolean moveToNext(AdvanceMode mode) {
        return next(AdvanceSource.valueOf(mode.name()));
    }

    /** Moves to the track before, from the first to the last only when repeating all tracks. */
    public boolean previous() {
        // From 0 or -1 the index drops below 0. Example: with size 4, index 0 wraps to 3 under
        // ALL_TRACKS and otherwise returns false.
        int index = currentIndex - 1;
        // Checked before the wrap, so an empty list never sets currentIndex to size - 1 = -1.
        if (items.isEmpty())
            return false;
        if (index < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            index = items.size() - 1;
        }
        currentIndex = index;
        return true;
    }

    public boolean moveToPrevious() {
        return previous();
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // putOpt skips null values, and fromJson reads them back as null through optString(...,
        // null). timestamp and currentIndex are always written.
        json.put("timestamp", timestamp).putOpt("id", id).putOpt("title", title)
                .putOpt("ownerClassName", ownerClassName).put("currentIndex", currentIndex);
        // The PlaylistInfo fields go into this same object, and fromJson reads them back with
        // readInfo.
        writeInfo(json);
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            array.put(new JSONObject().putOpt("uri", item.uri).putOpt("title", item.title)
                    .putOpt("description", item.description).putOpt("album", item.album)
                    .putOpt("artist", item.artist).putOpt("year", item.year).put("type", item.type.code));
        }
        return json.put("items", array);
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        // "items", each item's "type" and "timestamp" are required. A file without them throws
        // JSONException, which load turns into FAILED.
        JSONArray array = json.getJSONArray("items");
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            items.add(new AudioItem(item.optString("uri", null), item.optString("title", null),
                    item.optString("description", null), item.optString("album", null),
                    item.optString("artist", null), item.optString("year", null),
                    AudioItem.Type.of(item.getString("type"))));
        }
        Playlist playlist = new Playlist(json.optString("id", null), json.optString("title", null),
                json.optString("ownerClassName", null), items, json.getLong("timestamp"));
        playlist.readInfo(json);
        // Set after construction because the constructor starts at -1. A missing key means no
        // current track. The value is not checked against size; the getters treat an out-of-range
        // index as none.
        playlist.currentIndex = json.optInt("currentIndex", -1);
        return playlist;
    }

    /**
     * Reads (load) or writes (save) a playlist file in the app's files dir, as a task the playlist
     * managers can cancel from the main thread by writing CANCELLED into state or cancelState.
     */
    public static class PlaylistFile {

        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** The cancel marker as some managers write it. */
        public static final class CancelState {
            /**
             * The same constant as State.CANCELLED, so either spelling cancels.
             */
            public static final State CANCELLED = State.CANCELLED;

            private CancelState() {
            }
        }

        /**
         * state and cancelState are two cancel markers, and isCancelled checks both. They are
         * volatile so that a write on the main thread is seen by the worker running load or save.
         */
        public volatile State state = State.PENDING;
        public volatile State cancelState;
        /** Timestamp of the playlist in the file (see Playlist.timestamp); the aliases hold the same. */
        public long timestamp;
        public long lastModified;
        public long modifiedTime;
        public long savedTime;
        private final boolean saving;
        private Playlist playlist;

        /** For loading. */
        public PlaylistFile() {
            saving = false;
        }

        /** For saving playlist. */
        public PlaylistFile(Playlist playlist) {
            saving = true;
            this.playlist = playlist;
            // The file's time fields take the list's build time, not the time of saving.
            setTimestamp(playlist.timestamp);
        }

        private void setTimestamp(long time) {
            timestamp = lastModified = modifiedTime = savedTime = time;
        }

        /**
         * Reads the file; throws FileNotFoundException if there is none. A file that is no playlist leaves
         * the task FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            // Only PENDING becomes RUNNING, so a task cancelled before it started still reads as
            // cancelled.
            begin();
            try (InputStream in = context.openFileInput(filename)) {
                // The bytes are collected whole and decoded once, so a UTF-8 character split
                // across two reads is not garbled.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                // Stops at end of file or once cancelled, so a cancel is seen within one 8 KB
                // read.
                while ((count = in.read(buffer)) > 0 && !isCancelled())
                    bytes.write(buffer, 0, count);
                // A cancelled load returns with no result and no state change. The playlist keeps
                // its earlier value, null for a fresh task.
                if (isCancelled())
                    return;
                playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
                setTimestamp(playlist.timestamp);
                end(State.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                Log.w(TAG, "not a playlist: " + filename, e);
                end(State.FAILED);
            } catch (IOException e) {
                end(State.FAILED);
                throw e;
            }
        }

        public void read(Context context, String filename) throws IOException {
            load(context, filename);
        }

        public void open(Context context, String filename) throws IOException {
            load(context, filename);
        }

        public void prepare(Context context, String filename) throws IOException {
            load(context, filename);
        }

        public void readHeader(Context context, String filename) throws IOException {
            load(context, filename);
        }

        /** The playlist that was loaded (null unless load succeeded). */
        public Playlist readPlaylist(Context context) {
            return playlist;
        }

        public Playlist toPlaylist(Context context) {
            return readPlaylist(context);
        }

        public Playlist getPlaylist(Context context) {
            return readPlaylist(context);
        }

        public Playlist read(Context context) {
            return readPlaylist(context);
        }

        public Playlist createPlaylist(Context context) {
            return readPlaylist(context);
        }

        public Playlist buildPlaylist(Context context) {
            return readPlaylist(context);
        }

        /**
         * Needs a playlist: one given to the saving constructor, or one set by a successful load.
         * MODE_PRIVATE replaces any earlier file of this name.
         */
        public void save(Context context, String filename) throws IOException {
            begin();
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // A cancel does not stop the write; it only keeps end from replacing CANCELLED.
                out.write(playlist.toJson().toString().getBytes("UTF-8"));
                end(State.DONE);
            } catch (JSONException e) {
                end(State.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                end(State.FAILED);
                throw e;
            }
        }

        public void write(Context context, String filename) throws IOException {
            save(context, filename);
        }

        private void begin() {
            if (state == State.PENDING)
                state = State.RUNNING;
        }

        private void end(State result) {
            // A cancel wins over any result: once cancelled, DONE or FAILED is never recorded.
            if (!isCancelled())
                state = result;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED || cancelState == State.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        public boolean hasFailed() {
            return isFailed();
        }

        public boolean hasError() {
            return isFailed();
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isStarted() {
            return isPending();
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isLoading() {
            return isRunning() && !saving;
        }

        public boolean isReading() {
            return isLoading();
        }

        public boolean isSaving() {
            return isRunning() && saving;
        }

        public boolean isWriting() {
            return isSaving();
        }
    }

    /** Another name of PlaylistFile. */
    public static class PlaylistLoader extends PlaylistFile {

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            super(playlist);
        }
    }

    /**
     * Builds a playlist from the four parallel arrays of a screen's tracks (files, titles, descriptions,
     * type codes). On a screen, built from the resource arrays without expanding (fromResources); in a
     * playlist manager, expand fetches each remote station playlist on the calling worker thread and
     * puts its streams in its place. The fields a screen sets under several names name one value each:
     * path = key = sourcePath = assetPath = storageKey (the list's id and asset folder), ownerClassName =
     * ownerClass = owner = id (the screen's class name).
     */
    public static class PlaylistExpander extends PlaylistInfo {

        public String path;
        public String key;
        public String sourcePath;
        public String assetPath;
        public String storageKey;
        public String ownerClassName;
        public String ownerClass;
        public String owner;
        public String id;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final String givenId;
        private final String givenTitle;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Reuses PlaylistFile.State but only ever holds PENDING, RUNNING, DONE or FAILED. A cancel
         * is kept in the separate flag below.
         */
        private volatile PlaylistFile.State state = PlaylistFile.State.PENDING;
        private volatile boolean cancelled;

        /** On a screen. */
        public PlaylistExpander(Context context) {
            // Starts with no id or title; build then takes them from the path and owner fields set
            // before it runs.
            this(null, null);
        }

        /** In a playlist manager, for the list with this id and title. */
        public PlaylistExpander(String id, String title) {
            givenId = id;
            givenTitle = title;
        }

        /** Adds one track per entry of the resource arrays; nothing is expanded. */
        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] types = res.getStringArray(typesResId);
            // The titles, descriptions and types arrays must be at least as long as files; extra
            // entries are ignored. Tracks are appended after any already added.
            for (int i = 0; i < files.length; i++)
                items.add(new AudioItem(files[i], titles[i], descriptions[i], null, null, null, AudioItem.Type.of(types[i])));
            return this;
        }

        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            return fromResources(context, filesResId, titlesResId, descriptionsResId, typesResId);
        }

        public PlaylistExpander withTracks(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            return fromResources(context, filesResId, titlesResId, descriptionsResId, typesResId);
        }

        public PlaylistExpander loadFromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            return fromResources(context, filesResId, titlesResId, descriptionsResId, typesResId);
        }

        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            return fromResources(context, filesResId, titlesResId, descriptionsResId, typesResId);
        }

        /**
         * Adds the entries, each station playlist entry fetched over HTTP and replaced by its streams
         * (titled from the station playlist, else by the entry). Runs on the calling thread; a cancel is
         * seen between entries. A station playlist that cannot be fetched fails the expansion.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Tracks are appended after any already added.
            if (state == PlaylistFile.State.PENDING)
                state = PlaylistFile.State.RUNNING;
            try {
                // A cancel is checked before each entry; a fetch already under way runs to its
                // end. After a cancel the state still ends DONE, but build returns null.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    if (!needsExpanding(types[i])) {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], null, null, null, AudioItem.Type.of(types[i])));
                        continue;
                    }
                    for (String[] station : fetchStations(files[i])) {
                        // A missing or empty station title falls back to the entry's own title.
                        String title = station[1] != null && !station[1].isEmpty() ? station[1] : titles[i];
                        // Every fetched entry becomes a STREAM, whatever its url.
                        items.add(new AudioItem(station[0], title, descriptions[i], null, null, null, AudioItem.Type.STREAM));
                    }
                }
                state = PlaylistFile.State.DONE;
            } catch (IOException e) {
                Log.w(TAG, "could not expand " + givenId, e);
                state = PlaylistFile.State.FAILED;
            }
            return this;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            return expand(files, titles, descriptions, types);
        }

        public PlaylistExpander withEntries(String[] files, String[] titles, String[] descriptions, String[] types) {
            return expand(files, titles, descriptions, types);
        }

        public PlaylistExpander withTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            return expand(files, titles, descriptions, types);
        }

        /** The [url, title] pairs of a remote .pls (FileN=, TitleN=) or .m3u (#EXTINF:...,title) list. */
        private static List<String[]> fetchStations(String address) throws IOException {
            // Also the base for relative entries, so a bare file name resolves into the list's own
            // directory.
            URL base = new URL(address);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            // 10 s to connect and 15 s between reads. Either timeout throws an IOException, which
            // fails the expansion.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            List<String[]> stations = new ArrayList<>();
            // TreeMap keeps .pls entries in numeric order, File2 before File10, whatever order the
            // lines come in.
            Map<Integer, String[]> numbered = new TreeMap<>();
            // Decoded as UTF-8 whatever charset the server declares.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                String line, title = null;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    // An #EXTINF title applies only to the next url line. A line without a comma
                    // clears the title.
                    if (line.regionMatches(true, 0, "#EXTINF", 0, 7)) {
                        title = line.indexOf(',') >= 0 ? line.substring(line.indexOf(',') + 1).trim() : null;
                    } else if (line.matches("(?i)(file|title)\\d+=.*")) {
                        String key = line.substring(0, line.indexOf('=')).toLowerCase(Locale.ROOT);
                        String value = line.substring(line.indexOf('=') + 1).trim();
                        boolean file = key.startsWith("file");
                        int number = Integer.parseInt(key.substring(file ? 4 : 5));
                        // A File line and a Title line with the same number may come in either
                        // order; both fill the same pair.
                        if (!numbered.containsKey(number))
                            numbered.put(number, new String[2]);
                        // Only urls are resolved against base. A repeated key overwrites the
                        // earlier value.
                        numbered.get(number)[file ? 0 : 1] = file ? new URL(base, value).toString() : value;
                    } else if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith("[") && !line.matches("\\w+=.*")) {
                        stations.add(new String[] { new URL(base, line).toString(), title });
                        title = null;
                    }
                }
            } finally {
                // Disconnects on every path, including a failed read.
                connection.disconnect();
            }
            // Numbered .pls entries come after the m3u ones. A Title with no matching File is
            // dropped.
            for (String[] station : numbered.values()) {
                if (station[0] != null)
                    stations.add(station);
            }
            return stations;
        }

        /**
         * The playlist: id and title from the constructor or the path fields, the descriptive texts and
         * modes set here. Null if the expansion failed or was cancelled.
         */
        public Playlist build() {
            // fromResources never changes the state, so a screen's PENDING expander still builds,
            // as does a RUNNING one from what it has so far.
            if (cancelled || state == PlaylistFile.State.FAILED)
                return null;
            // The id is the first non-null path field, else the constructor id. The owner is the
            // first non-null owner name. The timestamp is taken now, at build time.
            Playlist playlist = new Playlist(first(path, key, sourcePath, assetPath, storageKey, givenId), givenTitle,
                    first(ownerClassName, ownerClass, owner, id), items, System.currentTimeMillis());
            playlist.copyInfo(this);
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        public Playlist getPlaylist() {
            return build();
        }

        public Playlist getResult() {
            return build();
        }

        public Playlist toPlaylist() {
            return build();
        }

        /**
         * Null if every value is null; an empty string counts as set.
         */
        private static String first(String... values) {
            for (String value : values) {
                if (value != null)
                    return value;
            }
            return null;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return state == PlaylistFile.State.PENDING;
        }

        public boolean isStarted() {
            return isPending();
        }

        public boolean isPreparing() {
            return isPending();
        }

        public boolean isRunning() {
            return state == PlaylistFile.State.RUNNING;
        }

        public boolean isExpanding() {
            return isRunning();
        }
    }

    /** A PlaylistExpander as two screens name it: name or playlistId is the path, activityClassName the owner. */
    public static class Builder extends PlaylistExpander {

        public String name;
        public String playlistId;
        public String activityClassName;

        public Builder(Context context) {
            super(context);
        }

        @Override
        public Builder fromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            super.fromResources(context, filesResId, titlesResId, descriptionsResId, typesResId);
            return this;
        }

        @Override
        public Builder withResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            return fromResources(context, filesResId, titlesResId, descriptionsResId, typesResId);
        }

        @Override
        public Playlist build() {
            // Builder's own names fill in only while path is null. A path set directly wins, then
            // name, then playlistId.
            path = PlaylistExpander.first(path, name, playlistId);
            ownerClassName = PlaylistExpander.first(ownerClassName, activityClassName);
            return super.build();
        }
    }
}
