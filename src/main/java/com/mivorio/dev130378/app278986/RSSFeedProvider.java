package com.mivorio.dev130378.app278986;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Content provider over two tables, rssfeed_channel and rssfeed_entry; inserts deduplicate
 * channels and entries instead of always adding rows.
 */
public class RSSFeedProvider extends SQLiteContentProvider
{
	// Constants used by the Uri matcher to choose an action based on the pattern
	// of the incoming URI
	private static final int CHANNELS = 1;
	private static final int CHANNEL_ITEM = 2;
	private static final int ENTRIES = 3;
	private static final int ENTRY_ITEM = 4;
	private static final int ENTRIES_FOR_CHANNEL = 5;
	/**
	 * Value 6 is not used by any pattern; these codes only need to be distinct.
	 */
	private static final int CHANNEL_ITEM_ICON = 7;

	// An UriMatcher instance
	private static final UriMatcher uriMatcher;

	// Handle to a projection map class
	private static HashMap<String, String> channelProjectionMap;
	/**
	 * Columns a caller may name in a projection for entry list queries; a name missing here is
	 * rejected by the query builder, so every new entry column must be added.
	 */
	private static HashMap<String, String> entryProjectionMap;

	/**
	 * Set from the external cache dir when the helper is built; it is null before that and can be
	 * null if external storage is unavailable.
	 */
	private static File thumbDir=null;
	
	/**
	 * Static initializer. This is run the first time anything is called from this
	 * class.
	 */
	static
	{
		/*
		 * Creates and initializes the URI matcher
		 */
		// Create new instance
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// Add a pattern that routes URIs terminated with "channels" to a
		// CHANNELS operation
		uriMatcher.addURI("com.mivorio.dev130378.app278986.provider.RSSFeed", "channels",
				CHANNELS);
		// Add a pattern that routes URIs terminated with "channels" plus an
		// integer to a channel ID
		// operation
		uriMatcher.addURI("com.mivorio.dev130378.app278986.provider.RSSFeed", "channels"
				+ "/#", CHANNEL_ITEM);
		// Add a pattern that provides a handle to the thumb/icon for a given channel
		// operation
		uriMatcher.addURI("com.mivorio.dev130378.app278986.provider.RSSFeed", "channels"
				+ "/#/icon", CHANNEL_ITEM_ICON);

		// Add a pattern that routes URIs terminated with "entries" to a
	    // ENTRIES operation
		uriMatcher.addURI("com.mivorio.dev130378.app278986.provider.RSSFeed",
				"entries", ENTRIES);
		// Allows to query a specific entry:
		uriMatcher.addURI("com.mivorio.dev130378.app278986.provider.RSSFeed",
						"entries" + "/#", ENTRY_ITEM);
		// Allows to query all the entries of a channel:
		uriMatcher.addURI("com.mivorio.dev130378.app278986.provider.RSSFeed",
				"entries" + "list" + "/#", ENTRIES_FOR_CHANNEL);

		/**
		 * Creates and initializes a projection map that returns all columns
		 */

		// Creates a new projection map instance. The map returns a column name
		// given a string. The two are usually equal.
		channelProjectionMap = new HashMap<String, String>();

		// Maps the string "_id" to the column name "_id"
		channelProjectionMap.put("_id",
				"_id");

		channelProjectionMap.put("title",
				"title");
		channelProjectionMap.put("last_update", "last_update");
		channelProjectionMap.put("link", "link");

		// Creates a new projection map instance. The map returns a column name
		// given a string. The two are usually equal.
		entryProjectionMap = new HashMap<String, String>();

		// Maps the string "_id" to the column name "_id"
		entryProjectionMap.put("_id",
				"_id");
		entryProjectionMap.put("channel_id", "channel_id");
		entryProjectionMap.put("title", "title");
		entryProjectionMap.put("description", "description");
		entryProjectionMap.put("summary", "summary");
		entryProjectionMap.put("content", "content");
		entryProjectionMap.put("guid", "guid");
		entryProjectionMap.put("link", "link");
		entryProjectionMap.put("pubdate", "pubdate");
		entryProjectionMap.put("updated", "updated");
		entryProjectionMap.put("author", "author");
		entryProjectionMap.put("thumb", "thumb");
		entryProjectionMap.put("has_been_read", "has_been_read");
		entryProjectionMap.put("last_update", "last_update");
		entryProjectionMap.put("media_link", "media_link");
		entryProjectionMap.put("_data", "_data");

	}
	
	/**
	 * Returns the _id of a channel with this title or this link, or null when none exists;
	 * column 0 of SELECT * is _id.
	 */
	private static Long findChannelId(SQLiteDatabase db, String title, String link)
	{
		final String QUERY = "SELECT * FROM rssfeed_channel WHERE title=? OR link=?";
		Cursor c = null;
		Long id = null;
		try {
			c = db.rawQuery(QUERY, new String[] {title,link});
			if (c.moveToFirst()) {
				id = c.getLong(0);
			}
		} finally {
			if (c != null) c.close();
		}
		return id;
	}
	
	/**
	 * Returns all columns of the first entry in the channel with this guid (and this title when
	 * title is non-null) as strings, or null; a null or empty guid never matches.
	 */
	private static Map<String,String> findEntryByGuid(SQLiteDatabase db, long channelId,
			String guid, String title)
	{
		final String QUERY = "SELECT * FROM rssfeed_entry WHERE guid=? AND channel_id=?";
		Cursor c = null;
		Map<String,String> values = null;
		if (guid!=null && guid.length()>0) {
			try {
				ArrayList<String> qargs = new ArrayList<String>();
				qargs.add(guid);
				qargs.add(Long.toString(channelId));
				String query_guids = QUERY;
				if (title!=null) {
					qargs.add(title);
					query_guids += " AND title=?";
				}
				c = db.rawQuery(query_guids,qargs.toArray(new String[qargs.size()]));
				if (c.moveToFirst()) {
					Long id;
					id = c.getLong(0);
					values = new HashMap<String,String>();
					values.put("_id",Long.toString(id));
					values.put("updated",
							c.getString(c.getColumnIndexOrThrow("updated")));
					// Starts at 1 because _id (column 0) was already stored; "updated" is put
					// twice, and the loop value wins since both are the same column.
					for(int  i=1;i<c.getColumnCount();++i) {
						String col_update = c.getColumnName(i);
						values.put(col_update, c.getString(i));
					}
				}
			} finally {
				if (c != null) c.close();
			}
		}
		return values;
	}
	
	/**
	 * Fallback match on title, channel and thumb, plus pubdate only when one is given; e.g. with
	 * pubdate null only three arguments are bound.
	 */
	private static Map<String,String> findEntryByTitle(SQLiteDatabase db, long channelId,
			String title, String pubDate, String thumbUrl)
	{
		final String QUERY = "SELECT * FROM rssfeed_entry WHERE title=? AND channel_id=? AND thumb=?";
		Cursor c = null;
		Map<String,String> values = null;
		try {
			ArrayList<String> qargs = new ArrayList<String>();
			qargs.add(title);
			qargs.add(Long.toString(channelId));
			qargs.add(thumbUrl);
			String query_title = QUERY;
			if (pubDate!=null) {
				qargs.add(pubDate);
				query_title += " AND pubdate=?";
			}
			c = db.rawQuery(query_title,qargs.toArray(new String[qargs.size()]));
			if (c.moveToFirst()) {
				Long id;
				id = c.getLong(0);
				values = new HashMap<String,String>();
				values.put("_id",Long.toString(id));
				values.put("updated",
						c.getString(c.getColumnIndexOrThrow("updated")));
				for(int  i=1;i<c.getColumnCount();++i) {
					String col_update = c.getColumnName(i);
					values.put(col_update, c.getString(i));
				}
			}
		} finally {
			if (c != null) c.close();
		}
		return values;
	}

	/**
	 * True when any listed key differs; a key absent or null on one side only counts as changed,
	 * both null counts as equal. Values are compared as objects, so a String "0" and a Long 0
	 * differ.
	 */
	private static boolean hasChanged(Map<String,String> older,
			ContentValues newer, List<String> keys)
	{
		boolean changed = false;
		for( String key : keys ) {
			Object obj0 = older.get(key);
			Object obj1 = newer.get(key);
			boolean diff;
			if (obj0==null || obj1==null) diff = (obj0!=obj1);
			else diff = !obj0.equals(obj1);
			if (diff) changed = true;
		}
		return changed;
	}

	/**
	 * Opens rssfeed.db and trims old entries every time an instance is built.
	 */
	private static final class DbHelper extends SQLiteOpenHelper
	{
		private static final String DATABASE_NAME = "rssfeed.db";

		// Increment the database version every time you change the data structure
		// version 2 - added the media_link column to the entry table
		// version 3 - added the guid column to the entry table
		// version 4 - added the last_update column to the entry table
		private static final int DATABASE_VERSION = 4;

		DbHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			// Must run before cleanupOldEntries and before any upgrade, since deleteThumbnails
			// reads thumbDir.
			RSSFeedProvider.thumbDir = context.getExternalCacheDir();
			// clean up previous entries
			cleanupOldEntries();
		}

		@Override
		public final void onCreate(SQLiteDatabase db)
		{
			// Create the channel table
			db.execSQL("CREATE TABLE rssfeed_channel (" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"title TEXT UNIQUE," +
					"link TEXT UNIQUE," +
					"last_update TEXT" +
					");");

			// Create the entries table
			db.execSQL("CREATE TABLE rssfeed_entry (" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"channel_id INTEGER," +
					"title TEXT," +
					"description TEXT," +
					"summary TEXT," +
					"content TEXT," +
					"link TEXT," +
					"pubdate TEXT," +
					"updated TEXT," +
					"author TEXT," +
					"thumb TEXT," +
					"has_been_read boolean," +
					"media_link TEXT," +
					"guid TEXT," +
					"last_update TEXT," +
					"_data TEXT" +
					");");
		}

		/**
		 * Known versions 1 to 3 add their missing columns; any other old version drops both tables
		 * and thumbnails and recreates them.
		 */
		@Override
		public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			assert newVersion == DATABASE_VERSION;
			if (newVersion == DATABASE_VERSION && oldVersion > 0 && oldVersion <= DATABASE_VERSION) {
				// add the missing columns, one version step after the other
				switch (oldVersion) {
				// Cases fall through on purpose so a version 1 database receives all three columns
				// in order; a failed ALTER, such as a column already present, is ignored.
				case 1:
					try {
						db.execSQL("ALTER TABLE rssfeed_entry" +
								" ADD COLUMN media_link" +
								" TEXT");
					} catch(SQLException e) { }
				case 2:
					try {
						db.execSQL("ALTER TABLE rssfeed_entry" +
								" ADD COLUMN guid" +
								" TEXT");
					} catch(SQLException e) { }
				case 3:
					try {
						db.execSQL("ALTER TABLE rssfeed_entry" +
								" ADD COLUMN last_update" +
								" TEXT");
					} catch(SQLException e) { }
				case 4:
					break;
				}
			} else {
				// re-create the tables
				db.execSQL("DROP TABLE IF EXISTS rssfeed_channel");
				db.execSQL("DROP TABLE IF EXISTS rssfeed_entry");
				deleteThumbnails();
				onCreate(db);
			}
		}

		/**
		 * Removes every file in the thumbnail directory, not only thumb_ files; not recursive.
		 */
		private static void deleteThumbnails()
		{
			if (thumbDir.isDirectory()) {
				String[] children = thumbDir.list();
				for (int i = 0; i < children.length; i++) {
					new File(thumbDir, children[i]).delete();
				}
			}
		}
		
		/**
		 * For each channel with over 200 entries, deletes all but the 100 newest by pubdate,
		 * removing their _data files first. pubdate is TEXT, so "newest" follows string order.
		 */
		private void cleanupOldEntries()
		{
			// once a channel holds more than 200 entries, keep only its latest 100
			SQLiteDatabase db = getWritableDatabase();
			final String QUERY0 = "SELECT * FROM rssfeed_channel";
			final String QUERY_COUNT = "SELECT COUNT(*) FROM rssfeed_entry WHERE channel_id=";
			final String QUERY_NAMES = "SELECT * FROM rssfeed_entry WHERE _id in( SELECT _id" +
					" FROM rssfeed_entry WHERE channel_id=";
			final String QUERY_SUFFIX = " ORDER BY pubdate" +
					" DESC LIMIT -1 OFFSET 100)";
			final String QUERY_DELETE = "DELETE FROM rssfeed_entry WHERE _id in( SELECT _id" +
					" FROM rssfeed_entry WHERE channel_id=";
			Cursor c = null;
			Cursor cnames = null;
			c = db.rawQuery(QUERY0, null);
			if (c!=null && c.moveToFirst()) {
				do {
					long id = c.getLong(0);
					long count = db.compileStatement(QUERY_COUNT+id).simpleQueryForLong();
					if (count > 200) {
						// Only the last cursor opened here is closed at the end; one per oversized
						// channel is opened.
						cnames = db.rawQuery(QUERY_NAMES+id+QUERY_SUFFIX, null);
						// remove thumbnails
						if (cnames.moveToFirst()) {
							do {
								int idx = cnames.getColumnIndex("_data");
								if (idx!=-1) {
									String fn = cnames.getString(idx);
									// An empty _data path gives a File that does not exist, so
									// nothing is deleted for entries without a thumbnail.
									File file = new File(fn);
									if (file.exists()) file.delete();
								}
							} while(cnames.moveToNext());
						}
						db.execSQL(QUERY_DELETE+id+QUERY_SUFFIX);
					}
				} while(c.moveToNext());
			}
			if (c!=null) c.close();
			if (cnames!=null) cnames.close();
		}
	}

	private DbHelper helper;

	/*
	 * Overrides of the methods in SQLiteContentProvider
	 */

	@Override
	public final SQLiteOpenHelper createOpenHelper(Context context)
	{
		// One helper per provider instance, so cleanup runs once per process start.
		if (helper == null) {
			helper = new DbHelper(context);
		}
		return helper;
	}

	@Override
	public String getType(Uri uri)
	{

		/**
		 * Chooses the MIME type based on the incoming URI pattern
		 */
		switch (uriMatcher.match(uri)) {

		// If the pattern is for all channels, returns the general
		// content type.
		case CHANNELS:
			return "vnd.android.cursor.dir/vnd.mivorio.rssfeed.channel";

			// If the pattern is for a channel ID, returns the channel item content type.
		case CHANNEL_ITEM:
			return "vnd.android.cursor.item/vnd.mivorio.rssfeed.channel";

			// If the pattern is for a set of entries, returns the general
			// content type.
		case ENTRIES_FOR_CHANNEL:
		case ENTRIES:
			return "vnd.android.cursor.dir/vnd.mivorio.rssfeed.entry";

			// If the pattern is for an entry ID, returns the entry item content type.
		case ENTRY_ITEM:
			return "vnd.android.cursor.item/vnd.mivorio.rssfeed.entry";

			// If the URI pattern doesn't match any permitted patterns, throws
			// an exception.
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/**
	 * has_date is a control flag read from the caller and stripped before insert; with has_date
	 * false the pubdate is left out of title matching.
	 */
	@Override
	public final Uri insertRow(Uri uri, ContentValues initialValues)
	{
		// Whether the pubdate may be used to match an existing entry; defaults to true.
		Boolean has_date = initialValues.getAsBoolean("has_date");
		if (has_date == null) {
			has_date = true;
		}

		// If the incoming values map is not null, uses it for the new values.
		ContentValues values;
		if (initialValues != null) {
			values = new ContentValues(initialValues);

		} else {
			// Otherwise, create a new value map
			values = new ContentValues();
		}
		if (values.containsKey("has_date")) {
			// this key is used to remap boolean condition from the caller and should
			// no be used to insert values. Remove and continue.
			values.remove("has_date");
		}

	    /*
	     * Choose the table to insert into based on the incoming URI pattern.
	     */
		Uri returnUri = null;

		final int uriPattern = uriMatcher.match(uri);
		
		long rowId;
		SQLiteDatabase db = openHelper.getWritableDatabase();

		switch (uriPattern) {

		case CHANNELS:

					// Make sure that the fields are all set
					if (values.containsKey("title") == false) {
						values.put("title",
								Resources.
										getSystem().
										getString(android.R.string.untitled));
					}
					if (values.containsKey("link") == false) {
						values.put("link", "");
					}
					if (values.containsKey("last_update") == false) {
						values.put("last_update", "");
					}

					// search in the database if the same instance exists already.
					Long id = findChannelId(db,
							(String) values.get("title"),
							(String) values.get("link"));

					// Unique title and link would make a duplicate insert fail, so an existing
					// channel's URI is returned without notifying.
					if (id == null) {
						// not present -> add it

						// Performs the insert and returns the ID of the new channel.
						rowId = db.insert("rssfeed_channel",
								// Nullable columns
								"title",
								// New values to insert
								values);
						// If the insert succeeded, the rowId exists
						if (rowId < 0) {
							throw new IllegalStateException("could not insert content values: "
									+ values);
						}
						// Construct and return the URI of the newly inserted row.
						returnUri = ContentUris.withAppendedId(
								FeedContract.Channels.CONTENT_URI, rowId);
						assert returnUri != null;
						notifyChange(returnUri);
					}
					else {
						// the value already exists
						// return its uri without inserting
						returnUri = ContentUris.withAppendedId(FeedContract.Channels.CONTENT_URI, id);
					}


			break;

		case ENTRIES:
			
			if (values.containsKey("channel_id") == false) {
				// Entries with no channel_id are stored under channel 0.
				values.put("channel_id", 0L);
			}
			if (values.containsKey("title") == false) {
				values.put("title", Resources.getSystem()
						.getString(android.R.string.untitled));
			}
			if (values.containsKey("description") == false) {
				values.put("description", "");
			}
			if (values.containsKey("summary") == false) {
				values.put("summary", "");
			}
			if (values.containsKey("content") == false) {
				values.put("content", "");
			}
			if (values.containsKey("link") == false) {
				values.put("link", "");
			}
			if (values.containsKey("pubdate") == false) {
				values.put("pubdate", DateUtils.now());
			}
			if (values.containsKey("updated") == false) {
				values.put("updated", "");
			}
			if (values.containsKey("thumb") == false) {
				values.put("thumb", "");
			}
			if (values.containsKey("has_been_read") == false) {
				values.put("has_been_read",false);
			}

			// every entry with a non empty updated field is potentially updated
			boolean maybe_updated = !values.get("updated").equals("");
			if (values.containsKey("media_link") == false) {
				values.put("media_link", "");
			}
			if (values.containsKey("guid") == false) {
				values.put("guid", "");
			}
			if (values.containsKey("last_update") == false ||
					values.get("last_update").equals("")) {
				values.put("last_update",DateUtils.now());
			}

			// search in the database if the same instance exists already.
			Long channelId = (Long)values.get("channel_id");
			String title = (String) values.get("title");
			String guid = (String) values.get("guid");
			String thumbUrl = (String) values.get("thumb");
			Long entryId = null;
			boolean need_update = false;
			boolean core_changed = false;
			boolean is_fine = false;

			// first check for guid matching: if a same guid exists and the both title
			// match, the entry is already there
			Map<String, String> full_match = findEntryByGuid(db,channelId,guid,title);
			if (full_match==null) {
				// no guid match found. Look also to the pub date
				String pubdate = (has_date) ? (String) values.get("pubdate") : null;
				full_match = findEntryByTitle(db, channelId, title, pubdate, thumbUrl);
			}

			if (full_match==null) {
				// no match found. Insert a new item
				try {
					// Performs the insert and returns the ID of the new entry.
					rowId = db.insert("rssfeed_entry", // The table to insert into.
		                    "title", // A hack, SQLite sets this column value to null
		                          // if values is empty.
					values // A map of column names, and the values to insert
			                  // into the columns.
					);

					if (rowId < 0) {
						throw new IllegalStateException("could not insert content values: "
								+ values);
					}

					// Builds the entry URI from the entries content URI and the entry row ID
					returnUri = ContentUris.withAppendedId(FeedContract.Entries.CONTENT_URI,
							rowId);

		            // The thumbnail path depends on the new rowId, so _data can only be written by
		            // a second update after the insert.
		            if (thumbUrl!=null && !thumbUrl.equals("")) {
		            	if (!thumbDir.exists()) thumbDir.mkdirs();
		            	String fn = "thumb_"+rowId+".bmp";
		            	File f = new File(thumbDir, fn);
		            	values.put("_data", f.getPath());
		            } else {
		            	values.put("_data","");
		            }
		            db.update("rssfeed_entry",
		            		values,
		            	    "_id=?",
		            	    new String[] { String.valueOf(rowId) }); 

					assert returnUri != null;
					notifyChange(returnUri);
					return returnUri;
				} catch (Exception e) {
					// insertion failed: returnUri stays the new row's uri if the row got in, else null
				}
			} else {
				// there is a match
				String _id = full_match.get("_id");
				if (_id!=null) entryId = Long.parseLong(_id);
				// keep the stored read state unless the caller gave one
				if (!initialValues.containsKey("has_been_read")) values.remove("has_been_read");
				// An entry with an "updated" value always overwrites the match, but observers are
				// told only when that string changed.
				if (maybe_updated && entryId!=null) {
					// store the new values, notify only when the update strings differ
					String oupdate = full_match.get("updated");
					String nupdate = (String) values.get("updated");
					returnUri = ContentUris.withAppendedId(FeedContract.
							Entries.CONTENT_URI,entryId);
					db.update("rssfeed_entry",
							values,
							"_id=?",
							new String[] { String.valueOf(entryId) }); 
					assert returnUri != null;
					if (oupdate==null || !oupdate.equals(nupdate)) {
						notifyChange(returnUri);
					}
					return returnUri;
				}

				// Changes to these fields are both stored and notified.
				List<String> core_keys = Arrays.asList("title",
						"pubdate",
						"updated",
						"thumb",
						"media_link");
				core_changed = hasChanged(full_match,values,core_keys);
				need_update = core_changed;

				if (!need_update) {
					// Changes only here are stored silently; author is compared even though it
					// gets no default.
					List<String> other_keys = Arrays.asList(
							"description",
							"summary",
							"content",
							"link",
							"author",
							"last_update");
					need_update = hasChanged(full_match,values,other_keys);
				}
			}
			
			if (need_update) {
				returnUri = ContentUris.withAppendedId(FeedContract.
						Entries.CONTENT_URI,entryId);
				db.update("rssfeed_entry",
						values,
						"_id=?",
						new String[] { String.valueOf(entryId) }); 
				assert returnUri != null;
				// only changes of the core fields are notified
				if (core_changed) {
					notifyChange(returnUri);
				}
			} else {
				// the entry is fine
				is_fine = true;
			}
			
			if (is_fine && entryId != null) {
				returnUri = ContentUris.withAppendedId(FeedContract.Entries.CONTENT_URI, entryId);
			}

			break;

		default:
			// If the incoming pattern is invalid, throws an exception.
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		/*
		 * Returns the content URI of the newly modified entry.
		 */

		return returnUri;
	}

	/**
	 * Opens the file stored for an entry; a missing file is reported
	 * as a FileNotFoundException.
	 *
	 * @see android.content.ContentProvider#openFile(Uri, String)
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		int match = uriMatcher.match(uri);
		// Only entry ids have a backing file
		if (match != ENTRY_ITEM) {
			throw new IllegalArgumentException("openFile only supported for entry id");
		}

		try {
			return openFileHelper(uri, mode);
		} catch (FileNotFoundException e) {
			// Replaces the original exception with one that carries no message.
			throw new FileNotFoundException();
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		String orderBy;

		// Constructs a new query builder and sets its table name
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		/**
		 * Chooses the query builder on the incoming URI pattern
		 */
		switch (uriMatcher.match(uri)) {
		case CHANNELS:

			qb.setTables("rssfeed_channel");
			qb.setProjectionMap(channelProjectionMap);
			orderBy = null;
			break;

		case CHANNEL_ITEM:

			qb.setTables("rssfeed_channel");
			// If the incoming pattern is for a single row, does a query using
			// the _id field and limits the
			// request to a single row.
			qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
			orderBy = null;
			break;
		case ENTRIES:
			qb.setTables("rssfeed_entry");
			// If the incoming pattern is for a set of rows, leave the where
			// clause
			// untouched.
			qb.setProjectionMap(entryProjectionMap);

			// If no sort order is specified, uses the default
			orderBy = "pubdate DESC";
			break;

		case ENTRY_ITEM:

			qb.setTables("rssfeed_entry");
			// If the incoming pattern is for a single row, does a query using
			// the _id field and limits the
			// request to a single row.
			qb.appendWhere("_id"+ "=" + uri.getPathSegments().get(1));
			orderBy = null;

			break;

		case ENTRIES_FOR_CHANNEL:
			qb.setTables("rssfeed_entry");
			// restrict the entries to the channel given in the URI
			qb.appendWhere("channel_id" + "=" + uri.getPathSegments().get(1));
			qb.setProjectionMap(entryProjectionMap);

			// If no sort order is specified, uses the default
			orderBy = "pubdate DESC";
			break;

		default:
			/*
			 * The incoming URI did not match any of the patterns that were
			 * defined in the static initializer
			 */
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		
		// A caller's sort order always overrides the defaults above.
		if (TextUtils.isEmpty(sortOrder) == false) {
			orderBy = sortOrder;
		}

		// Opens the database object in "read" mode, since no writes need to be
		// done.
		SQLiteDatabase db = openHelper.getReadableDatabase();

		/*
		 * Performs the query. If no records were selected, then the Cursor
		 * object is empty, and Cursor.getCount() returns 0.
		 */
		Cursor c = qb.query(db, // The database to query
				projection, // The columns to return from the query
				selection, // The columns for the where clause
				selectionArgs, // The values for the where clause
				null, // don't group the rows
				null, // don't filter by row groups
				orderBy // The sort order
				);

		// Tells the Cursor what URI to watch, so it knows when its source data
		// changes
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public final int updateRows(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		final int uriPattern = uriMatcher.match(uri);

		String where;
		SQLiteDatabase db = openHelper.getWritableDatabase();

		switch (uriPattern) {
		// If the incoming URI matches all channels, does a general
		// update
		case CHANNELS:
			break;

		// If the incoming URI matches a single channel ID, does an update based
		// on the
		// incoming data, but modifies the where clause to restrict it to the
		// particular channel ID.
		case CHANNEL_ITEM:
			/*
			 * Starts a final WHERE clause by restricting it to the desired
			 * channel ID.
			 */
			where = "_id" + "=" + uri.getPathSegments().get(1);

			/*
			 * If there were additional selection criteria, append them to the
			 * final WHERE clause
			 */
			if (!TextUtils.isEmpty(selection)) {
				// append the original selection clause
				where += " AND (" + selection + ")";
			}

			// the selection clause is now embedded in "where".
			selection = where;
			break;
		case ENTRIES:
			break;
		case ENTRY_ITEM:
			where = "_id" + "=" + uri.getPathSegments().get(1);
			if (!TextUtils.isEmpty(selection)) {
				// append the original selection clause
				where += " AND (" + selection + ")";
			}

			// the selection clause is now embedded in "where".
			selection = where;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Does the update and returns the number of rows updated.
		int count = db.update(uriPattern==ENTRIES || uriPattern==ENTRY_ITEM ? "rssfeed_entry"
				: "rssfeed_channel", values, selection, selectionArgs);

		// Notifies the observers registered for the incoming URI.
		notifyChange(uri);

		// Returns the number of rows updated.
		return count;
	}

	@Override
	public final int deleteRows(Uri uri, String selection, String[] selectionArgs)
	{
		final int uriPattern = uriMatcher.match(uri);

		String where;
		SQLiteDatabase db = openHelper.getWritableDatabase();

		// Check the incoming URI. If it's a specific id, adds the ID to the statement
		switch (uriPattern) {
		case CHANNELS:
			break;
		case CHANNEL_ITEM:
			/*
			 * Starts creating the final WHERE clause by restricting it to the
			 * incoming channel ID.
			 */
			where = "_id" + "=" + uri.getPathSegments().get(1);

			/*
			 * If there were additional selection criteria, append them to the
			 * final WHERE clause
			 */
			if (!TextUtils.isEmpty(selection)) {
				// append the original selection clause
				where += " AND (" + selection + ")";
			}
			// selection now holds the channel id
			selection = where;
			break;
		case ENTRIES:
			break;
		case ENTRY_ITEM:
			/*
			 * Starts creating the final WHERE clause by restricting it to the
			 * incoming entry ID.
			 */
			where = "_id" + "=" + uri.getPathSegments().get(1);

			/*
			 * If there were additional selection criteria, append them to the
			 * final WHERE clause
			 */
			if (!TextUtils.isEmpty(selection)) {
				// append the original selection clause
				where += " AND (" + selection + ")";
			}
			// selection now holds the entry id
			selection = where;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Performs the delete.
		int count = db.delete(uriPattern==ENTRIES || uriPattern==ENTRY_ITEM ? "rssfeed_entry"
				: "rssfeed_channel",
				selection, selectionArgs);

		/*
		 * Notifies the observers registered for the incoming URI.
		 */
		notifyChange(uri);

		// Returns the number of rows deleted.
		return count;
	}

}
