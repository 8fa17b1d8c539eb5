package com.mivorio.dev130378.app278986;

import android.net.Uri;

/**
 * Names of RSSFeedProvider's content: its authority and the URIs of its two tables. The files use two
 * names for each table (Channels/ChannelContract, Entries/EntryContract); both name the same URI.
 */
public final class FeedContract {

    /**
     * Must equal the authority RSSFeedProvider is registered under, or these URIs reach no
     * provider.
     */
    public static final String AUTHORITY = "com.mivorio.dev130378.app278986.provider.RSSFeed";

    private FeedContract() {
    }

    /** The feed channels (rssfeed_channel). */
    public static class Channels {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channels");
    }

    /**
     * Adds nothing: ChannelContract.CONTENT_URI is Channels.CONTENT_URI.
     */
    public static final class ChannelContract extends Channels {
    }

    /** The entries of all channels (rssfeed_entry); entries/<id> is one entry. */
    public static class Entries {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/entries");
    }

    public static final class EntryContract extends Entries {
    }
}
