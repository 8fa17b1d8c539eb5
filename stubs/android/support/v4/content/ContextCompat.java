/*
 * Stand-in for the support library's ContextCompat: the two static helpers the app calls, over
 * the framework's Context methods (startForegroundService from API 26 on, else startService).
 */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        // API 23 and above only, unlike the support helper.
        return context.checkSelfPermission(permission);
    }

    public static void startForegroundService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= 26)
            context.startForegroundService(intent);
        else
            context.startService(intent);
    }
}
