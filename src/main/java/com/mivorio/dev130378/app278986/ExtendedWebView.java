/*
 * A NestedScrollWebView that can report whether its content can still scroll horizontally in a
 * given direction.
 */
package com.mivorio.dev130378.app278986;

import android.content.Context;
import android.util.AttributeSet;

public class ExtendedWebView extends com.mivorio.dev130378.app278986.NestedScrollWebView {
    public ExtendedWebView(Context context) {
        super(context);
    }

    public ExtendedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final boolean canScrollInDirection(int direction) {
        int currentXOffset = computeHorizontalScrollOffset();
        int maxXScroll = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
        if (maxXScroll == 0)
            // The entire content fits. No scrolling in either direction.
            return false;
        // A negative direction means left and any other value means right. For the right check,
        // one pixel short of the end counts as the end: range 1000 and extent 400 give a maximum
        // of 600, so an offset of 599 returns false.
        if (direction < 0)
            return currentXOffset > 0;
        else
            return (currentXOffset < maxXScroll - 1);
    }
}
