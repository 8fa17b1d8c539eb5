/*
 * Stand-in for the support library's FragmentActivity, which the build cannot take from a package:
 * an android.app.Activity with the support members this app calls.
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
}
