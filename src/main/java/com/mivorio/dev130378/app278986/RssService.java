/*
 * onHandleIntent opens the feed over HTTP, and parse walks it with a pull parser, collecting each
 * item or entry into a map through readField and readText. toValues turns each map into provider
 * columns, and each row is inserted, with saveThumb fetching its image. All rows share one refresh
 * stamp, which is saved per channel and can be used to delete rows the feed no longer lists. The
 * finally block sends FEED_PROCESSED even on the early return for an empty URL, so that broadcast
 * can arrive without a FEED_STARTING before it.
 */
package com.mivorio.dev130378.app278986;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Downloads the feed at the "URL" extra (RSS or Atom) and stores its entries through RSSFeedProvider
 * under the channel "CHANNEL_ID", with their thumbnails when "MEDIA_SUPPORT" is set. Broadcasts
 * FEED_STARTING when it begins and FEED_PROCESSED (STARTING false) when it ends, whether or not the
 * feed could be read; both carry the URL.
 */
public class RssService extends IntentService {

    private static final String TAG = "RssService";
    private static final String ACTION = "com.mivorio.dev130378.app278986.intent.action.";
    /**
     * Namespace URI that marks Atom elements once namespace processing is on.
     */
    private static final String ATOM = "http://www.w3.org/2005/Atom";
    private static final String MEDIA = "http://search.yahoo.com/mrss/";
    /**
     * Captures the src of the first img tag, with either quote style. For example, <img class="a"
     * src='x.jpg'> gives group 1 "x.jpg".
     */
    private static final Pattern IMG_SRC = Pattern.compile("<img[^>]+src=[\"']([^\"']+)[\"']");

    public RssService() {
        super("RssService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("URL");
        // Without the extra the channel is -1, and that value is still used as the preferences key
        // and in the delete.
        long channelId = intent.getLongExtra("CHANNEL_ID", -1);
        boolean mediaSupport = intent.getBooleanExtra("MEDIA_SUPPORT", false);
        try {
            // Returning here still runs the finally block below.
            if (url == null || url.equals("")) {
                return;
            }
            sendBroadcast(broadcast("FEED_STARTING", url));
            // The stamp is taken once, before the download. Every entry gets it as last_update, so
            // rows of this channel stamped earlier are the ones the optional delete removes.
            String refresh = DateUtils.now();
            List<ContentValues> entries;
            InputStream in = open(url);
            try {
                entries = parse(in, channelId, refresh, mediaSupport);
            } finally {
                // Closing in finally frees the connection even when parsing throws.
                in.close();
            }
            ContentResolver resolver = getContentResolver();
            for (ContentValues entry : entries) {
                Uri entryUri = resolver.insert(FeedContract.Entries.CONTENT_URI, entry);
                String thumb = entry.getAsString("thumb");
                // thumb is never null because toValues always puts a string. entryUri is null when
                // the provider refuses the row.
                if (entryUri != null && !thumb.equals("")) {
                    saveThumb(entryUri, thumb);
                }
            }
            // The refresh date is saved only after a full parse and insert, because an exception
            // skips this line.
            getSharedPreferences("com.mivorio.dev130378.app278986.RssRefreshDates", MODE_PRIVATE).edit()
                    .putString(Long.toString(channelId), refresh).apply();
            if (intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false)) {
                resolver.delete(FeedContract.Entries.CONTENT_URI, "channel_id=? AND last_update<?",
                        new String[]{Long.toString(channelId), refresh});
            }
        } catch (IOException | XmlPullParserException e) {
            Log.w(TAG, "feed not read: " + url, e);
        } finally {
            sendBroadcast(broadcast("FEED_PROCESSED", url).putExtra("STARTING", false));
        }
    }

    private Intent broadcast(String action, String url) {
        // Setting the package limits delivery to this app's receivers.
        return new Intent(ACTION + action).addCategory(Intent.CATEGORY_DEFAULT)
                .setPackage(getPackageName()).putExtra("URL", url);
    }

    /**
     * Any status other than 200 becomes an IOException, so callers treat it like a network
     * failure. The caller must close the returned stream.
     */
    private static InputStream open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
        }
        return connection.getInputStream();
    }

    /** The entries (RSS item, Atom entry) as the provider's columns. */
    private static List<ContentValues> parse(InputStream in, long channelId, String refresh, boolean mediaSupport)
            throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces on, getName gives the local name (content:encoded arrives as "encoded"),
        // and getNamespace separates Atom and Media RSS fields.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in, null);
        List<ContentValues> entries = new ArrayList<>();
        Map<String, String> entry = null;
        int depth = 0;
        // A small state machine. entry is null outside an item, so channel-level elements are
        // skipped. Inside an item, each start tag goes to readField. The end tag at the item's
        // recorded depth closes it: an item opened at depth 3 ends at the depth-3 end tag, and
        // deeper end tags are passed over.
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && entry == null) {
                if (parser.getName().equals("item") || parser.getName().equals("entry")) {
                    entry = new HashMap<>();
                    depth = parser.getDepth();
                }
            } else if (event == XmlPullParser.START_TAG) {
                readField(parser, entry);
            } else if (event == XmlPullParser.END_TAG && entry != null && parser.getDepth() == depth) {
                entries.add(toValues(entry, channelId, refresh, mediaSupport));
                entry = null;
            }
        }
        return entries;
    }

    /**
     * Maps one child element to one key. A repeated element overwrites the earlier value, so with
     * two enclosures the last one wins.
     */
    private static void readField(XmlPullParser parser, Map<String, String> entry)
            throws XmlPullParserException, IOException {
        String name = parser.getName();
        boolean atom = ATOM.equals(parser.getNamespace());
        boolean media = MEDIA.equals(parser.getNamespace());
        String url = parser.getAttributeValue(null, "url");
        String type = parser.getAttributeValue(null, "type");
        // && binds tighter than ||, so image is true for an image/ type or for medium="image".
        boolean image = type != null && type.startsWith("image/") || "image".equals(parser.getAttributeValue(null, "medium"));
        // An Atom link goes to link when rel is missing or "alternate", to media_link for
        // "enclosure", and other rels are ignored. An RSS link has no href and falls to the text
        // branch.
        if (name.equals("link") && parser.getAttributeValue(null, "href") != null) {
            String rel = parser.getAttributeValue(null, "rel");
            if (rel == null || rel.equals("alternate")) {
                entry.put("link", parser.getAttributeValue(null, "href"));
            } else if (rel.equals("enclosure")) {
                entry.put("media_link", parser.getAttributeValue(null, "href"));
            }
        } else if (name.equals("enclosure") || media && name.equals("content")) {
            // A missing url attribute stores null here, which later becomes "" or, for thumb,
            // counts as no thumbnail.
            entry.put(image ? "thumb" : "media_link", url);
        } else if (media && name.equals("thumbnail")) {
            entry.put("thumb", url);
        } else if (name.equals("image") && parser.getAttributeValue(null, "href") != null) {
            entry.put("thumb", parser.getAttributeValue(null, "href"));
        } else if (!media && (name.equals("title") || name.equals("link") || name.equals("description")
                || name.equals("summary") || name.equals("guid"))) {
            entry.put(name, readText(parser));
        } else if (name.equals("encoded") || atom && name.equals("content")) {
            entry.put("content", readText(parser));
        } else if (atom && name.equals("id")) {
            entry.put("guid", readText(parser));
        } else if (atom && name.equals("updated")) {
            entry.put("updated", readText(parser));
        } else if (name.equals("pubDate") || name.equals("date") || atom && name.equals("published")) {
            entry.put("date", readText(parser));
        } else if (name.equals("creator") || name.equals("author") && !atom || atom && name.equals("name")) {
            entry.put("author", readText(parser));
        }
    }

    /** The text inside the element the parser stands on (also of elements within it). */
    private static String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
        StringBuilder text = new StringBuilder();
        int depth = parser.getDepth();
        // Consumes everything up to this element's own end tag and joins all text on the way,
        // nested elements included. For example, "<title> A <b>B</b> </title>" yields "A B" after
        // the trim.
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != depth) {
            if (parser.getEventType() == XmlPullParser.TEXT) {
                text.append(parser.getText());
            }
        }
        return text.toString().trim();
    }

    private static ContentValues toValues(Map<String, String> entry, long channelId, String refresh,
            boolean mediaSupport) {
        // The date comes from pubDate, date or published, with updated as the fallback. "date" is
        // removed so it never becomes a column, while "updated" stays.
        String dateText = entry.remove("date");
        Date date = DateUtils.parse(dateText != null ? dateText : entry.get("updated"));
        // thumb is removed here and put back at the end under the mediaSupport rule.
        String thumb = entry.remove("thumb");
        if (thumb == null && mediaSupport) {
            // The HTML fallback reads content first, then description. A missing description
            // becomes the text "null", which matches nothing.
            Matcher img = IMG_SRC.matcher(entry.get("content") != null ? entry.get("content")
                    : String.valueOf(entry.get("description")));
            thumb = img.find() ? img.group(1) : null;
        }
        ContentValues values = new ContentValues();
        for (Map.Entry<String, String> field : entry.entrySet()) {
            // Each remaining key becomes a column of the same name, and null values are written as
            // "". For example, an audio enclosure without url gives media_link "".
            values.put(field.getKey(), field.getValue() == null ? "" : field.getValue());
        }
        values.put("channel_id", channelId);
        values.put("has_date", date != null);
        if (date != null) {
            values.put("pubdate", DateUtils.format(date));
        }
        // updated is always present, as "" when the feed gave none.
        if (!values.containsKey("updated")) {
            values.put("updated", "");
        }
        // Without mediaSupport the thumb is "" even when the feed named one, so no download
        // follows.
        values.put("thumb", mediaSupport && thumb != null ? thumb : "");
        values.put("last_update", refresh);
        return values;
    }

    /** Writes the thumbnail at thumbUrl to the entry's _data file, unless it is there already. */
    private void saveThumb(Uri entryUri, String thumbUrl) {
        ContentResolver resolver = getContentResolver();
        String path = null;
        // The file path comes from the inserted row's _data column.
        Cursor cursor = resolver.query(entryUri, new String[]{"_data"}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        // Nothing is fetched when the row has no path or the file already exists, so each path is
        // downloaded at most once.
        if (path == null || path.equals("") || new File(path).exists()) {
            return;
        }
        // Writing to a .part file and renaming it keeps a partial download off the real path.
        // Observers are told only after the rename succeeds.
        File part = new File(path + ".part");
        try {
            InputStream in = open(thumbUrl);
            try (OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            if (part.renameTo(new File(path))) {
                resolver.notifyChange(entryUri, null);
            }
        } catch (IOException e) {
            Log.w(TAG, "thumbnail not saved: " + thumbUrl, e);
            // On failure the partial file is removed, so a later refresh can try again.
            part.delete();
        }
    }
}
