package com.mivorio.dev130378.app278986;

import android.app.FragmentTransaction;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pages of a cursor's rows, one fragment per page, added to and removed from the pager through the
 * activity's fragment manager. The subclass makes a row's fragment.
 */
public abstract class CursorPagerAdapter extends PagerAdapter {

    private final FragmentManager fragmentManager;
    private FragmentTransaction transaction;
    private Cursor cursor;
    private Fragment primary;

    public CursorPagerAdapter(Context context, FragmentManager fm) {
        fragmentManager = fm;
    }

    /** The page of the row the cursor stands on. */
    public abstract Fragment createFragment(Cursor cursor);

    public Cursor getCursor() {
        return cursor;
    }

    /** Pages the rows of newCursor; the cursor paged before stays open (its loader owns it). */
    public Cursor swapCursor(Cursor newCursor) {
        Cursor old = cursor;
        cursor = newCursor;
        // Makes the pager ask getCount again; pages already made stay as they are.
        notifyDataSetChanged();
        return old;
    }

    @Override
    public int getCount() {
        // No cursor yet, or after swapCursor(null), means no pages.
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The tag depends only on the position, so a page restored for this position is found
        // under the same tag.
        String tag = "page:" + position;
        // a page the fragment manager brought back from saved state gives way to the new one
        android.app.Fragment restored = fragmentManager.findFragmentByTag(tag);
        if (restored != null) {
            transaction().remove(restored);
        }
        // Requires a cursor and position < getCount(); createFragment reads the row the cursor
        // stands on.
        cursor.moveToPosition(position);
        Fragment fragment = createFragment(cursor);
        // Hidden until setPrimaryItem picks it, so pages off screen add no menu items.
        fragment.setMenuVisibility(false);
        transaction().add(container.getId(), fragment, tag);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        transaction().remove((Fragment) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    /** Only the page shown offers its options menu items. */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // The pager calls this repeatedly for the same page; the check skips the repeated
        // visibility changes.
        if (primary != object) {
            if (primary != null) {
                primary.setMenuVisibility(false);
            }
            primary = (Fragment) object;
            primary.setMenuVisibility(true);
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        // once the screen is destroyed (its loader lets go of the cursor then) its fragments are gone
        if (transaction != null && !fragmentManager.isDestroyed()) {
            // Allowing state loss lets pages change after onSaveInstanceState without throwing;
            // executing at once gives the fragments their views before isViewFromObject compares
            // them.
            transaction.commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }
        // Cleared even when nothing was committed, so the next update begins a new transaction.
        transaction = null;
    }

    /**
     * Begun lazily, so all adds and removes until the next finishUpdate go into one transaction.
     */
    private FragmentTransaction transaction() {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        return transaction;
    }
}
