/*
 * Stand-in for the support library's Loader, which the build cannot take from a package: the handle of
 * a framework android.content.Loader, as the app's LoaderCallbacks see it.
 */
package android.support.v4.content;

public class Loader<D> {

    final android.content.Loader<D> loader;

    public Loader(android.content.Loader<D> loader) {
        this.loader = loader;
    }

    public int getId() {
        return loader.getId();
    }

    /** The framework loader that does the work; the stand-in LoaderManager hands it to the framework. */
    public android.content.Loader<D> getFrameworkLoader() {
        return loader;
    }
}
