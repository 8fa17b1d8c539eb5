package com.mivorio.dev130378.app278986;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/** A pager of web pages: a swipe pages on only once the page under the finger cannot scroll that way. */
public class WebViewPager extends ViewPager {

    public WebViewPager(Context context) {
        super(context);
    }

    public WebViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof ExtendedWebView) {
            // Negated as in ViewPager's own check: a finger moving right (dx > 0) asks whether the
            // page can scroll left.
            return ((ExtendedWebView) v).canScrollInDirection(-dx);
        }
        // Other views keep the pager's usual handling, including the walk through child views.
        return super.canScroll(v, checkV, dx, x, y);
    }
}
