/*
 * Stand-in for the support library's FragmentManager, which the build cannot take from a package: the
 * activity's framework android.app.FragmentManager, with the calls the app's pager adapter makes.
 */
package android.support.v4.app;

import android.app.FragmentTransaction;

public class FragmentManager {

    private final android.app.FragmentManager manager;

    FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }

    public FragmentTransaction beginTransaction() {
        return manager.beginTransaction();
    }

    /**
     * Returns the framework Fragment type, not the support one.
     */
    public android.app.Fragment findFragmentByTag(String tag) {
        return manager.findFragmentByTag(tag);
    }

    public boolean isDestroyed() {
        return manager.isDestroyed();
    }

    public boolean executePendingTransactions() {
        return manager.executePendingTransactions();
    }
}
