/*
 * Stand-in for the support library's MenuItemCompat under the short name g that most screens and the
 * RSS list use: the same a (hide the refresh progress) and b (show it), handed to MenuItemCompat.
 */
package android.support.v4.view;

import android.view.MenuItem;

public class g {

    public static void a(MenuItem item) {
        MenuItemCompat.a(item);
    }

    public static void b(MenuItem item) {
        MenuItemCompat.b(item);
    }
}
