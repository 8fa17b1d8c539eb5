/*
 * Stand-in for the ad service, which is not rebuilt here: it carries every name the screens call to
 * load or refresh their ads, loads nothing and leaves the ad area (R.id.contentAdLayout) as it is.
 */
package com.mivorio.dev130378.app278986;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    public static void load(Activity activity, LinearLayout adLayout) {
    }

    public static void loadBanner(Activity activity, LinearLayout adLayout) {
    }

    public static void showAd(Activity activity, LinearLayout adLayout) {
    }

    public static void loadAdWithPosition(Activity activity, LinearLayout adLayout, AdConfig.AdPosition position,
            boolean suppressAdMob) {
    }

    /** The screens call one of these when they come back (onRestart). */
    public static void refresh() {
    }

    public static void refreshAds() {
    }

    public static void reset() {
    }

    public static void restart() {
    }

    public static void resume() {
    }

    public static void onRestart() {
    }

    public static void onActivityRestart() {
    }
}
