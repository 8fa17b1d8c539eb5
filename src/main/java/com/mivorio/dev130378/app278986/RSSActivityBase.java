/*
 * Backs a feed list screen. It inserts a channel row for the feed URL, lists that channel's
 * entries through a cursor loader, and starts RssService when the feed is stale or a refresh is
 * asked for. loadFeed reads the channel's last_update and, if a fetch is due, registers a receiver
 * for FEED_PROCESSED broadcasts, clears last_update and starts the service. A second receiver
 * listens for FEED_STARTING broadcasts. Both receivers compare the broadcast URL with feedUrl to
 * drive the refresh progress state, and the response receiver stamps last_update when processing
 * ends. onResume registers the start receiver and checks the feed again; onPause unregisters both
 * receivers and stops the service.
 */
package com.mivorio.dev130378.app278986;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

public abstract class RSSActivityBase extends MivorioRecyclerActivity implements LoaderManager.LoaderCallbacks, ListCallbacks.ItemClickListener, ListCallbacks.ItemShareListener {
	/**
	 * Integer constants that getLinkMode returns to pick how onItemClick opens an entry; values()
	 * returns a copy, so callers cannot change the shared MODES array.
	 */
	public static final class LinkMode {
		public static final int MODE_DETAIL = 1;
		public static final int MODE_IN_APP = 2;
		public static final int MODE_BROWSER = 3;
		
		private static final int[] MODES = new int[] {
			MODE_DETAIL,
			MODE_IN_APP,
			MODE_BROWSER
		};
		
		public static int[] values() {
			return MODES.clone();
		}
		
		protected LinkMode() {
		}
	}
	/**
	 * -1 means no index has been assigned yet, so onCreate asks ColorUtils for one only in that
	 * case. onItemClick passes it back to ColorUtils to get the title it hands to the detail
	 * screen.
	 */
	int feedIndex = -1;
	/**
	 * Row id of this feed's channel, parsed from the URI that the insert in loadFeed returns. It
	 * stays -1 until that succeeds and is used as the selection argument for entries and for every
	 * last_update write.
	 */
	private long channelId = -1;
	/**
	 * Set when showRefreshProgress runs before the options menu exists, so onCreateOptionsMenu can
	 * repeat the call once refreshMenuItem is known.
	 */
	private boolean refreshPending;
	/**
	 * Held per instance, so each screen keeps its own URL from its onCreate. Both receivers
	 * match broadcast URLs against this value.
	 */
	private String feedUrl;
	/**
	 * Non-null while a fetch started by loadFeed waits for its FEED_PROCESSED broadcast; loadFeed
	 * returns at once while it is set, so a second fetch is not started on top of it.
	 */
	private RSSResponseReceiver responseReceiver;
	private RSSStartReceiver startReceiver;
	private MenuItem refreshMenuItem;
	
	protected abstract Class<?> getDetailActivityClass();
	protected abstract String getFeedUrl();
	protected abstract int getLinkMode();
	protected abstract Intent getUpIntent();
	protected abstract boolean isMediaSupported();
	protected abstract String getAnalyticsType();
	protected abstract String getAnalyticsTitle();
	protected abstract void onRefreshStopped();
	protected abstract void onFeedLoading();
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getAnalyticsTitle();
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return getAnalyticsType();
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before loadFeed and the receivers run, because loadFeed returns at once on a
		// null or empty URL.
		feedUrl = getFeedUrl();
		if (feedIndex == -1) {
			feedIndex = ColorUtils.getActivityIndex(this);
		}

		registerStartReceiver();
		loadFeed(false);
		
		// With no feed URL no loader is created, so onLoadFinished never swaps in a cursor.
		if (feedUrl != null && !feedUrl.equals("")) {
			LoaderManager loaderManager = getSupportLoaderManager();
			// Comes after loadFeed because onCreateLoader builds its selection from channelId,
			// which loadFeed has just parsed; called earlier, the query would use -1. Id 1 is the
			// only id that onLoadFinished handles.
			loaderManager.initLoader(1, null, this);			
		}
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
	}

	@Override
	public android.support.v4.content.Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		// Selects the entries of the current channel, reading channelId when the loader is
		// created; the null sort order leaves row order to the provider.
		String[] projection = new String[] {
				"_id",
				"title",
				"summary",
				"description",
				"content",
				"link",
				"media_link",
				"pubdate",
				"_data",
				"thumb"
		};
		
		String selectionClause = "channel_id = ?";
		String[] selectionArgs = new String[] {Long.toString(channelId)}; 
		android.support.v4.content.CursorLoader cursorLoader = 
				new android.support.v4.content.CursorLoader(
						this, 
						FeedContract.EntryContract.CONTENT_URI,
						projection,
						selectionClause,
						selectionArgs,
						null);
		
		return cursorLoader;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		refreshMenuItem = menu.findItem(R.id.refresh);
		// Repeats a progress request that came in before the menu existed.
		if (refreshPending) {
			showRefreshProgress();			
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	// When the loader is finished set the cursor adaptor on the main content view
	@Override
	public void onLoadFinished(android.support.v4.content.Loader loader, Object data) {
		Cursor cursor = (Cursor) data;
		// Only loader id 1 is created here; results for any other id are ignored.
		switch (loader.getId()) {
			case 1:
				swapCursor(cursor);
				break;
			default:
				break;
		}
	}
	
	@Override
	public void onLoaderReset(android.support.v4.content.Loader loader) {
		swapCursor(null);
	}

	@Override
	public void onItemClick(Cursor cursor, int position) {
		// Negative positions are ignored. The link is read from the cursor's current row, so the
		// caller must already have moved the cursor to the clicked position.
		if (position >= 0) {
			String linkUrl = cursor.getString(cursor.getColumnIndexOrThrow("link"));

			int linkMode = getLinkMode();
			Intent intent = null;
			
			// BROWSER opens the link directly, with a toast if no activity can handle it. IN_APP
			// and DETAIL both open the detail activity and differ only in OPEN_LINK_IN_APP. Any
			// other mode leaves intent null, so nothing is launched.
			switch (linkMode) {
				case LinkMode.MODE_BROWSER:
					try {
						EmailHelper.openUrl(this, linkUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(this, R.string.error_loading_url, Toast.LENGTH_SHORT).show();
					}					
					break;
					
				case LinkMode.MODE_IN_APP:
					intent = new Intent(this, getDetailActivityClass());
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("OPEN_LINK_IN_APP", true);
					break;
					
				case LinkMode.MODE_DETAIL:
					intent = new Intent(this, getDetailActivityClass());
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("OPEN_LINK_IN_APP", false);
					break;
					
				default:
					break;
			}

			if (intent != null) {
				// These keys match the ones RSSContentActivity.onCreate reads: POSITION and
				// CHANNELID let it load the same channel and open on the clicked entry.
				intent.putExtra("POSITION", position);
				intent.putExtra("CHANNELID", channelId);
				intent.putExtra("FEED_LIST_ACTIVITY_TITLE", ColorUtils.getActivityTitle(this, feedIndex));
				intent.putExtra("SUPPRESS_ADMOB", false);
				intent.putExtra("SUPPRESS_ADS", false);
				intent.putExtra("UP_INTENT", getUpIntent());
				intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
				intent.putExtra("ThemeResourceId", R.style.ActivityTheme_Rss40555);
				
				try {
					IntentLauncher.launch(this, intent);
				} catch (ActivityNotFoundException e) {
				}
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				// The menu refresh passes true, so a fetch starts whatever last_update says,
				// unless one is already running.
				loadFeed(true);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Receivers are removed while paused and added again in onResume, so no broadcasts are
		// handled in between; nulling startReceiver lets registerStartReceiver create a new one.
		if (startReceiver != null) {
			unregisterReceiver(startReceiver);
			startReceiver = null;
		}
		unregisterResponseReceiver();
		hideRefreshProgress();
		stopService(new Intent(this, RssService.class));
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerStartReceiver();
		loadFeed(false);
	}

	// Starts a feed download when forced or when the last update is older than five minutes, and registers the response receiver
	public final void loadFeed(boolean forceRefresh) {
		// A registered response receiver means a fetch is already under way, and an empty URL has
		// nothing to fetch; in both cases nothing changes.
		if (responseReceiver != null || feedUrl == null || feedUrl.equals("")) {
			return;
		}
		boolean shouldFetch = false;
		String now;
		long checkTime;

		ContentResolver contentResolver = getContentResolver();
		ContentValues values = new ContentValues();
		values.put("title", feedUrl); // no title yet
		values.put("link", feedUrl);
		// The insert returns the channel's URI; channelId is parsed from it below, and the row at
		// that URI is queried for last_update.
		Uri newUri = contentResolver.insert(FeedContract.ChannelContract.CONTENT_URI, values);						

		now = DateUtils.getCurrentDateString();
		Cursor cursor = contentResolver.query(newUri, null, null, null, null);
		if (cursor != null) {
			String lastUpdate = null;
			if (cursor.moveToFirst()) {
				channelId = ContentUris.parseId(newUri);
				// Without forcing, a fetch is due when last_update is empty or cannot be parsed,
				// or when five minutes have passed. Example: last_update 10:00 gives check 10:05;
				// at 10:04 compareTo is positive, so there is no fetch; at 10:06 it is negative,
				// so a fetch runs; at exactly 10:05 it is zero, so there is no fetch. If either
				// date fails to parse, checkTime is -1 and a fetch runs.
				if (!forceRefresh) {
					lastUpdate = cursor.getString(cursor.getColumnIndexOrThrow("last_update"));
					if (lastUpdate == null || lastUpdate.equals("")) {
						shouldFetch = true;
					} else {
						Date d = DateUtils.parse(lastUpdate);
						if (d == null) {
							shouldFetch = true;
						} else {
							Calendar cal = Calendar.getInstance();
							cal.setTime(d);
							cal.add(Calendar.MINUTE, 5);
							
							Date check = cal.getTime();
							Date nowDate = DateUtils.parse(now);
							if (check == null || nowDate == null) {
								checkTime = -1;
							} else {
								checkTime = check.compareTo(nowDate);
							}
							if (checkTime < 0) {
								shouldFetch = true;
							}
						}
					}
				} else {
					shouldFetch = true;
				}
			}
			cursor.close();
		}
		
		if (shouldFetch) {
		
			// onFeedLoading is called only for automatic loads, not for menu refreshes.
			if (!forceRefresh) {
				onFeedLoading();				
			}
			
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app278986.intent.action.FEED_PROCESSED");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	// Registered before the service is started, so the FEED_PROCESSED broadcast for this
	    	// fetch has a receiver waiting for it.
	    	responseReceiver = new RSSResponseReceiver();
	    	registerReceiver(responseReceiver, filter);

			// clear the last update date
			values = new ContentValues();
            // With last_update empty, a later loadFeed treats the channel as stale until the
            // response receiver writes a new time. A fetch cut short, for example by onPause
            // stopping the service, is therefore tried again on the next resume.
            values.put("last_update", "");
            contentResolver.update(FeedContract.ChannelContract.CONTENT_URI, values, "_id=?", new String[] {"" + channelId});

			Intent intent = new Intent(this, RssService.class);
			intent.putExtra("URL", feedUrl);	
			intent.putExtra("CHANNEL_ID", channelId);
			intent.putExtra("MEDIA_SUPPORT", isMediaSupported());
			intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", false);
			startService(intent);
		} else {
			unregisterResponseReceiver();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void registerStartReceiver() {
		// onCreate and onResume both call this; the null check keeps only one start receiver
		// registered.
		if (startReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app278986.intent.action.FEED_STARTING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			startReceiver = new RSSStartReceiver();
			registerReceiver(startReceiver, filter);
		}
	}
	
	/**
	 * Does nothing when no receiver is registered. Nulling the field lets loadFeed start the next
	 * fetch.
	 */
	protected final void unregisterResponseReceiver() {
		if (responseReceiver != null) {
			unregisterReceiver(responseReceiver);
			responseReceiver = null;
		}
	}
	
	protected final void showRefreshProgress() {
		// Before the options menu is created refreshMenuItem is null, so the request is kept in
		// refreshPending and repeated by onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.b(refreshMenuItem);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}
	
	protected final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.a(refreshMenuItem);
		}
		// onRefreshStopped runs even when no menu item exists yet, and any progress request still
		// waiting for the menu is dropped.
		onRefreshStopped();
		refreshPending = false;
	}
	
	@Override
	public void onItemShare(Cursor cursor, int position) {
		if (position >= 0) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
			// A non-empty link gets ": " appended before it becomes the shared text.
			if (!link.equals("")) {
				link = link + ": ";
			}
			intent.putExtra(android.content.Intent.EXTRA_TEXT, link);
			startActivity(Intent.createChooser(intent, getString(R.string.share_using)));
		}
	}
	
	/**
	 * Registered by loadFeed for FEED_PROCESSED and acts only on broadcasts whose URL equals
	 * feedUrl. With STARTING true, progress is shown. Otherwise progress is hidden, the receiver
	 * is removed and last_update is set to now, which starts the five-minute window that loadFeed
	 * checks.
	 */
	public class RSSResponseReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String url = intent.getStringExtra("URL");
			boolean isStarting = intent.getBooleanExtra("STARTING", false);
			if (intent.getAction().equals("com.mivorio.dev130378.app278986.intent.action.FEED_STARTING")) {
				showRefreshProgress();
			} else {
				if (url != null && url.equals(feedUrl)) {
					if (!isStarting) {
						hideRefreshProgress();
						unregisterResponseReceiver();
					
						String now = DateUtils.getCurrentDateString();
						ContentResolver contentResolver = getContentResolver();
						ContentValues values = new ContentValues();
				        values.put("last_update", now);
				        contentResolver.update(FeedContract.ChannelContract.CONTENT_URI, values, "_id=?", new String[] {"" + channelId});
					} else {
						showRefreshProgress();
					}
				}
			}
		}
	}

	/**
	 * Registered for FEED_STARTING in onCreate and onResume. It shows progress for broadcasts
	 * about this screen's feed URL even when no response receiver is registered.
	 */
	public class RSSStartReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String url = intent.getStringExtra("URL");
			if (url != null && url.equals(feedUrl)) {
				showRefreshProgress();
			}
		}
	}
}
