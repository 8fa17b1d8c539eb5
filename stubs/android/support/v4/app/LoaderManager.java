/*
 * Stand-in for the support library's LoaderManager, which the build cannot take from a package: the
 * activity's framework android.app.LoaderManager, driven with the app's support-typed LoaderCallbacks (each
 * framework loader reaches them in a support Loader handle).
 */
package android.support.v4.app;

import android.os.Bundle;
import android.support.v4.content.Loader;

public class LoaderManager {

    public interface LoaderCallbacks<D> {
        Loader<D> onCreateLoader(int id, Bundle args);

        void onLoadFinished(Loader<D> loader, D data);

        void onLoaderReset(Loader<D> loader);
    }

    private final android.app.LoaderManager manager;

    LoaderManager(android.app.LoaderManager manager) {
        this.manager = manager;
    }

    public <D> void initLoader(int id, Bundle args, final LoaderCallbacks<D> callbacks) {
        manager.initLoader(id, args, new android.app.LoaderManager.LoaderCallbacks<D>() {
            @Override
            public android.content.Loader<D> onCreateLoader(int loaderId, Bundle loaderArgs) {
                return callbacks.onCreateLoader(loaderId, loaderArgs).getFrameworkLoader();
            }

            @Override
            public void onLoadFinished(android.content.Loader<D> loader, D data) {
                // A new handle each call, unlike the support library, which passes the same Loader
                // object.
                callbacks.onLoadFinished(new Loader<>(loader), data);
            }

            @Override
            public void onLoaderReset(android.content.Loader<D> loader) {
                callbacks.onLoaderReset(new Loader<>(loader));
            }
        });
    }
}
