/*
 * Shows a channel's entries as swipeable pages, one RSSContentFragment per cursor row, in the
 * WebViewPager from the rss_details_main layout. RSSContentActivity creates the pager and adapter
 * through the factory methods here and feeds the adapter its cursor. The options menu depends on
 * the current page: the variant with refresh is used only when links open in the app and the
 * current row has a non-empty link.
 */
package com.mivorio.dev130378.app278986;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.Date;

public class RSSClassicContentActivity extends RSSContentActivity {	
	@Override
	protected final CursorPagerAdapter createPagerAdapter() {
		return new ClassicPagerAdapter(this, this.getSupportFragmentManager());
	}

	@Override
	protected final ViewPager createPager() {
		return (WebViewPager) findViewById(R.id.pager);
	}
	
	@Override
	protected final int getOptionsMenuId() {
		// The cursor is moved to the pager's current page before link is read. With no cursor or
		// pager yet, link stays empty and the menu without refresh is used.
		String link = "";
		Cursor cursor = pagerAdapter.getCursor();
		if (cursor != null && pager != null) {
			cursor.moveToPosition(pager.getCurrentItem());
			link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
		}
		if (openLinkInApp && link != null && !link.equals("")) {
			return R.menu.rss_content_options_menu;			
		} else {
			return R.menu.rss_content_options_menu_no_refresh;
		}
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "RSS Content";
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return new String[] {};
	}
	
	@Override
	protected boolean isDetailActivity() {
		return true;
	}
	
	@Override
	protected boolean isParentReachable() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.rss_details_main);
	}
	
	public final class ClassicPagerAdapter extends CursorPagerAdapter {
		public ClassicPagerAdapter(Context context, FragmentManager fm) {
			super(context, fm);
		}
		
		@Override
		public final Fragment createFragment(Cursor cursor) {
			String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
			String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
			// Uses the first non-empty of content, description and summary.
			String bodyText = RSSClassicContentActivity.getBodyText(cursor);
			// Stays empty when pubdate is missing or cannot be parsed; otherwise DateUtils formats
			// it, with the current date also passed in.
			String pubDateString = "";
			String pubDate = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));
			if (pubDate != null && !pubDate.equals("")) {
				Date d = DateUtils.parse(pubDate);
				Date today = new Date();
				if (d != null) {
					pubDateString = DateUtils.formatDate(d, today);
				}
			}
			return RSSContentFragment.newInstance(title, link, bodyText, pubDateString, openLinkInApp);
		}	
	}
}
