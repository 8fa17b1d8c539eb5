/*
 * Stand-in for the support library's MenuItemCompat: b(item) shows an indeterminate progress as the
 * menu item's action view (the refresh item while a playlist or feed is refreshed), a(item) takes it
 * away again, over the framework MenuItem.
 */
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

import com.mivorio.dev130378.app278986.R;

public class MenuItemCompat {

    public static void a(MenuItem item) {
        item.setActionView((View) null);
    }

    public static void b(MenuItem item) {
        item.setActionView(R.layout.actionbar_indeterminate_progress);
    }
}
