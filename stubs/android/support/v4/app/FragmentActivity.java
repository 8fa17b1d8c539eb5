/*
 * Stand-in for the support library's FragmentActivity, which the build cannot take from a package:
 * an android.app.Activity with the support members this app calls; its loader and fragment managers are
 * the framework's own.
 */
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    /** What a screen keeps across a configuration change; handed over by onRetainNonConfigurationInstance. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    public LoaderManager getSupportLoaderManager() {
        // A new wrapper each call; the support library returns one instance.
        return new LoaderManager(getLoaderManager());
    }

    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager(getFragmentManager());
    }
}
