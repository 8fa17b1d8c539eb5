/*
 * Shows one RSS feed through media items by filling in the RSSActivityBase hooks. The feed URL and
 * title come from string resources, item details open in RSSClassicContentActivity, and the layout
 * getters fix the column and span counts. A pull on the swipe container calls loadFeed(true), and
 * the onFeedLoading and onRefreshStopped overrides turn the refresh spinner on and off.
 */
package com.mivorio.dev130378.app278986;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

public class Rss40555 extends RSSActivityBase
{
    /**
     * Static, so a single checker serves every instance; only isParentReachable uses it.
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
    /**
     * Created lazily on the first getItemBindingUtils call and then shared by all instances for
     * the life of the process.
     */
    private static DefaultItemBindingUtils bindingUtils;
    private SwipeRefreshLayout refreshLayout;
    private boolean gridEnabled;
    int listStyle;

    public Rss40555()
    {
        super();
        // Fixed to true here, so isMediaSupported returns true and the adapter is built with the
        // same flag.
        gridEnabled = true;
        // Returned by getLinkMode; nothing in this class changes it afterwards.
        this.listStyle = LinkMode.MODE_DETAIL;
    }

    @Override
    protected final int getLinkMode()
    {
        return this.listStyle;
    }

    @Override
    protected final String getFeedUrl()
    {
        return getString(R.string.Rss40555_rss_feed_url);
    }

    @Override
    protected final boolean isMediaSupported()
    {
        return gridEnabled;
    }

    @Override
    protected RecyclerView.Adapter createAdapter()
    {
        // This activity fills three constructor roles at once, and gridEnabled is passed through
        // so the adapter agrees with isMediaSupported.
        return new MediaItemAdapter(this, this, this, gridEnabled, "16:9");
    }

    @Override
    protected final String getAnalyticsType()
    {
        return "RSS";
    }

    @Override
    protected final String getAnalyticsTitle()
    {
        return getString(R.string.Rss40555_activity_title);
    }

    @Override
    protected final void onRefreshStopped()
    {
        // Null until onCreate finds the swipe container, and it stays null if the layout has none;
        // calls made in that state do nothing.
        if (refreshLayout != null)
        {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    protected final void onFeedLoading()
    {
        if (refreshLayout != null)
        {
            refreshLayout.setRefreshing(true);
        }
    }

    @Override
    protected float getDecorationSize()
    {
        return 4.0F;
    }

    @Override
    protected int getDecorationType()
    {
        return 1;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public ItemBindingUtils getItemBindingUtils()
    {
        if (bindingUtils == null)
        {
            bindingUtils = new DefaultItemBindingUtils();
        }
        return bindingUtils;
    }

    @Override
    protected int getLayoutColumns()
    {
        return 4;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize()
    {
        return true;
    }

    @Override
    protected float getLayoutMaxSpanSize()
    {
        return 0.0F;
    }

    @Override
    protected int getLayoutMaxSpansLandscape()
    {
        return 5;
    }

    @Override
    protected int getLayoutMaxSpansPortrait()
    {
        return 4;
    }

    @Override
    protected float getLayoutMinSpanSize()
    {
        return 180.0F;
    }

    @Override
    protected int getLayoutMinSpans()
    {
        return 4;
    }

    @Override
    protected int getLayoutStyle()
    {
        return 0;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from a shared array resource rather than from this class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final Class<?> getDetailActivityClass()
    {
        return RSSClassicContentActivity.class;
    }

    @Override
    protected final Intent getUpIntent()
    {
        // Up navigation restarts this same activity, marked by the HomeAsUp extra.
        Intent intent = new Intent(this, Rss40555.class);
        intent.addFlags(335544320);
        intent.putExtra("HomeAsUp", true);
        return intent;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent navigation is offered only while the "material" theme is enabled.
        return themeChecker.isThemeEnabled(this,"material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Rss40555_activity_title);
        // Looked up after super.onCreate; without a swipe_container, no refresh listener is
        // installed and pulling does nothing.
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        if (refreshLayout != null)
        {
            refreshLayout.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public final void onRefresh() {
                            // A user pull always requests a reload by passing true.
                            loadFeed(true);
                        }
                    }
             );
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.rss_list_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.rss_main);
    }
}
