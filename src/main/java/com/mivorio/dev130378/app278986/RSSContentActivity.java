/*
 * Base for entry detail screens opened from the feed list. onCreate reads the position, channel
 * id, title and display options from the launching intent, then creates the pager and adapter
 * through subclass methods and starts a cursor loader for the channel's entries. When the cursor
 * arrives, the adapter gets it and the pager jumps to the launching position. A share item is
 * added to the subclass menu; it sends the current page's title and link as plain text. With
 * ONLY_SHOW_ITEMS_IN_FEED set, entries are also filtered by a date stored per channel in shared
 * preferences.
 */
package com.mivorio.dev130378.app278986;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

public abstract class RSSContentActivity extends MivorioActivity implements LoaderManager.LoaderCallbacks, ViewPager.OnPageChangeListener {
	protected CursorPagerAdapter pagerAdapter;
	protected ViewPager pager;
	
	/**
	 * Starts at 0 but becomes -1 when the intent has extras and no CHANNELID.
	 */
	private long channelId = 0;
	private boolean onlyShowItemsInFeed = false;
	boolean openLinkInApp = false;
	private boolean suppressAdMob;
	private boolean suppressAds;
	String activityTitle = "";
	int selectedIndex = -1;
	/**
	 * Page to show once the cursor arrives: 0 when the intent has extras but no POSITION, and -1
	 * when it has no extras at all.
	 */
	private int initialPosition = -1;
	private Intent upIntent;

	protected abstract CursorPagerAdapter createPagerAdapter();
	protected abstract ViewPager createPager();
	protected abstract int getOptionsMenuId();
	
	@Override
	public final void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public final void onPageScrolled(int position, float positionOffset) {
		
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return activityTitle;
	}
	
	@Override
	public final void onPageSelected(int position) {
		
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	public void onClick(View v) {
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			initialPosition = extras.getInt("POSITION", 0);
			channelId = extras.getLong("CHANNELID", -1);
			activityTitle = extras.getString("FEED_LIST_ACTIVITY_TITLE");
			openLinkInApp = extras.getBoolean("OPEN_LINK_IN_APP", false);
			suppressAdMob = extras.getBoolean("SUPPRESS_ADMOB", false);
			suppressAds = extras.getBoolean("SUPPRESS_ADS", false);
			upIntent = extras.getParcelable("UP_INTENT");
			onlyShowItemsInFeed = extras.getBoolean("ONLY_SHOW_ITEMS_IN_FEED", false);
		}
		// getString returns null when FEED_LIST_ACTIVITY_TITLE is absent, so the title falls back
		// to an empty string.
		if (activityTitle == null) {
			activityTitle = "";
		}
			
		setToolbarTitle(activityTitle);
		
		// The pager and adapter must exist before initLoader, because onLoadFinished hands the
		// cursor to pagerAdapter and moves pager.
		pager = createPager();
		// Keeps two pages on each side of the current one alive.
		pager.setOffscreenPageLimit(2);

		pagerAdapter = createPagerAdapter();
		
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);	
		
        getSupportLoaderManager().initLoader(1, null, this);
        
        if (!suppressAds) {
        	LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
			AdManager.loadAdWithPosition(this, adLayout, AdConfig.AdPosition.CONTENT, suppressAdMob);
        }
	}
	
	@Override
	public android.support.v4.content.Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		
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
		String selectionClause;
		String[] selectionArgs;

		String channelIdString = Long.toString(channelId);
		// Example: channel 7 with a stored date D under key "7" gives the selection channel_id =
		// "7" AND last_update >= D. With no stored date, or without the flag, only the channel is
		// matched.
		if (onlyShowItemsInFeed) {
			String lastUpdate = null;
			SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev130378.app278986.RssRefreshDates", android.content.Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				lastUpdate = sharedPreferences.getString(channelIdString, null);
			}
			if (lastUpdate != null) {
				selectionClause = "channel_id = ?" + 
						" AND last_update >= ?";
				selectionArgs = new String[] {channelIdString, lastUpdate};
			} else {
				selectionClause = "channel_id = ?";
				selectionArgs = new String[] {channelIdString}; 
			}
		} else {
			selectionClause = "channel_id = ?";
			selectionArgs = new String[] {channelIdString}; 
		}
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
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(getOptionsMenuId(), menu);

		// The share item is added in code after the subclass menu is inflated and is always shown
		// as an action.
		MenuItem item = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
		if (item != null) {
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		if (!suppressAds) {
			LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
			AdManager.loadAdWithPosition(this, adLayout, AdConfig.AdPosition.CONTENT, suppressAdMob);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	// standard Loader callback
	@Override
	public void onLoadFinished(android.support.v4.content.Loader loader, Object data) {
		Cursor cursor = (Cursor) data;
		switch (loader.getId()) {
		case 1:
			if (pagerAdapter != null) {
				pagerAdapter.swapCursor(cursor);
			}
			if (pager != null) { 
				// Runs on every delivered cursor, so a reload also jumps back to the launching
				// entry rather than staying on the page the user moved to.
				pager.setCurrentItem(initialPosition, false);
			}
			break;
		default:
			break;
		}		
	}
	
	// standard Loader callback
	@Override
	public void onLoaderReset(android.support.v4.content.Loader loader) {
		pagerAdapter.swapCursor(null);	
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case android.R.id.home:
				// With an up intent from the list screen, Home launches it; otherwise the default
				// handling applies.
				if (upIntent != null) {
					IntentLauncher.launch(this, upIntent);
					return true;
				}
				return super.onOptionsItemSelected(item);
			case R.id.share:
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		
		// Reached for share only. It builds a plain-text share of the current entry.
		int currentPosition = pager.getCurrentItem();
		Cursor cursor = pagerAdapter.getCursor();
		intent = null;
		// Example: title "News" and link L give the text "News: L"; an empty or null title gives
		// just L. No intent is sent when the cursor is empty or missing.
		if (currentPosition >=0 && cursor != null && cursor.getCount() > 0) {
			cursor.moveToPosition(currentPosition);
			String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
			if (title == null) {
				title = "";
			}
			String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
			
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			
			if (!title.equals("")) {
				title = title + ": ";
			}
			intent.putExtra(android.content.Intent.EXTRA_TEXT, title + link);
		}
		if (intent != null) {
			// The send intent is started directly, without a chooser.
			startActivity(intent);
		}
		return true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Reads the cursor's current row and returns the first non-empty of content, description and
	 * summary. A null summary becomes an empty string, so the result is never null.
	 */
	protected static String getBodyText(Cursor cursor) {
		String bodyText = cursor.getString(cursor.getColumnIndexOrThrow("content"));
		if (bodyText == null || bodyText.equals("")) {
			bodyText = cursor.getString(cursor.getColumnIndexOrThrow("description"));	
		}
		if (bodyText == null || bodyText.equals("")) {
			bodyText = cursor.getString(cursor.getColumnIndexOrThrow("summary"));
			if (bodyText == null) {
				bodyText = "";
			}
		}
		return bodyText;
	}
}
