package com.mivorio.dev130378.app278986;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network and cache-storage state for the cache bookkeeping of the screens and AudioCacheService.
 * No caller passes a Context: MivorioActivity hands over the application context in onCreate.
 * Before any screen has done so, the network and storage are taken to be there.
 */
public final class NetworkState {

    private static Context appContext;

    private NetworkState() {
    }

    static void init(Context context) {
        // The application context, not the screen, so this static field does not keep a finished
        // screen alive.
        appContext = context.getApplicationContext();
    }

    /** Whether the active network is connected and, for a type other than -1, of that type. */
    private static boolean isConnected(int type) {
        if (appContext == null) {
            // Before init, every network check passes.
            return true;
        }
        ConnectivityManager manager =
                (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // Type -1 accepts any network; a given type must match, e.g. isWifiConnected() is false on
        // a connected mobile network.
        return info != null && info.isConnected() && (type == -1 || info.getType() == type);
    }

    public static boolean isConnected() {
        return isConnected(-1);
    }

    /**
     * These names all check only that some network is connected; none of them reads a user
     * setting.
     */
    public static boolean isOnline() {
        return isConnected(-1);
    }

    public static boolean isMobileAllowed() {
        return isConnected(-1);
    }

    public static boolean isDataAllowed() {
        return isConnected(-1);
    }

    public static boolean isDownloadAllowed() {
        return isConnected(-1);
    }

    public static boolean isQueueAllowed() {
        return isConnected(-1);
    }

    public static boolean isWifiConnected() {
        return isConnected(ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isWifi() {
        return isConnected(ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isMobile() {
        return isConnected(ConnectivityManager.TYPE_MOBILE);
    }

    /** Whether the app's own storage, where the audio cache lives, can be written. */
    public static boolean isCacheEnabled() {
        // true before init; after it, the cache directory must be writable.
        return appContext == null || appContext.getCacheDir().canWrite();
    }

    public static boolean isStorageAvailable() {
        return isCacheEnabled();
    }

    public static boolean isCacheAllowed() {
        return isCacheEnabled();
    }

    public static boolean canUseCache() {
        return isCacheEnabled();
    }
}
