package com.mivorio.dev130378.app278986;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/** A WebView that takes part in nested scrolling (the framework's View API), e.g. inside a scrolling parent. */
public class NestedScrollWebView extends WebView {

    public NestedScrollWebView(Context context) {
        super(context);
        // Enabled in both constructors, so views built in code and views inflated from XML behave
        // alike. This View method needs API 21 or later.
        setNestedScrollingEnabled(true);
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNestedScrollingEnabled(true);
    }
}
