/*
 * Stand-in for the support library's Fragment, which the build cannot take from a package: the
 * framework's android.app.Fragment.
 */
package android.support.v4.app;

public class Fragment extends android.app.Fragment {
}
