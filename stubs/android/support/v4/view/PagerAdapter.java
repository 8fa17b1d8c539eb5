/*
 * Stand-in for the support library's PagerAdapter, which the build cannot take from a package: what the
 * stand-in ViewPager asks of its adapter (the pages, their objects and views, the end of an update).
 */
package android.support.v4.view;

import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapter {

    ViewPager pager;

    public abstract int getCount();

    public abstract Object instantiateItem(ViewGroup container, int position);

    public abstract void destroyItem(ViewGroup container, int position, Object object);

    public abstract boolean isViewFromObject(View view, Object object);

    /** The page the user sees; called after each change of the pages. */
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
    }

    /** Ends a batch of instantiateItem/destroyItem calls. */
    public void finishUpdate(ViewGroup container) {
    }

    /** The data changed: the pager builds its pages again. */
    public void notifyDataSetChanged() {
        // Drops every page; the support ViewPager keeps pages getItemPosition calls unchanged.
        if (pager != null) {
            pager.dataSetChanged();
        }
    }
}
