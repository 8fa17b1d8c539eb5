package com.mivorio.dev130378.app278986;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network state, asked without a Context: the app's screens hand it their
 * application context once (init). Until then the network counts as up.
 */
public final class NetworkState {
    private static volatile Context context;

    private NetworkState() {
    }

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    /** Whether the active network is connected. */
    public static boolean isOnline() {
        if (context == null)
            return true;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
