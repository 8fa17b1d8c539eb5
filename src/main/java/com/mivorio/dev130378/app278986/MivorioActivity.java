package com.mivorio.dev130378.app278986;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

/**
 * Base of the app's screens: applies the "ThemeResourceId" extra, sets the layout through
 * {@link #setContentView()}, shows the action bar with Up to the parent screen, and declares the
 * hooks the screens override.
 */
public abstract class MivorioActivity extends FragmentActivity {

    /** Tells whether a theme is in effect; the app's screens all use the framework Material themes. */
    public static class ThemeChecker {

        public boolean check(Activity activity, String theme) {
            // Only "material" passes; any other name, or null, gives false. All the other names
            // return the same answer.
            return "material".equals(theme);
        }

        public boolean isTheme(Activity activity, String theme) {
            return check(activity, theme);
        }

        public boolean matches(Activity activity, String theme) {
            return check(activity, theme);
        }

        public boolean isThemeSupported(Activity activity, String theme) {
            return check(activity, theme);
        }

        public boolean matchesTheme(Activity activity, String theme) {
            return check(activity, theme);
        }

        public boolean isThemeEnabled(Activity activity, String theme) {
            return check(activity, theme);
        }

        public boolean isReachable(Activity activity, String theme) {
            return check(activity, theme);
        }
    }

    /**
     * The same checks as ThemeChecker under another name.
     */
    public static class ParentChecker extends ThemeChecker {
    }

    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Toolbar colours once known; -1 means none. The base never has a swatch to report. */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    /** Called when an ad may be loaded late; the ad stand-in never asks for it. */
    public void onDelayedAdLoad() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        // 0 means no theme extra, and the manifest's theme stays.
        int themeId = extras == null ? 0 : extras.getInt("ThemeResourceId", 0);
        if (themeId != 0) {
            // Set before super.onCreate and the layout, so the views are created with this theme.
            setTheme(themeId);
        }
        if (!isToolbarEnabled()) {
            // A window feature must be requested before any content is added, so this comes before
            // setContentView().
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        super.onCreate(savedInstanceState);
        // Hands NetworkState the context before the layout and the subclasses' onCreate can query
        // it.
        NetworkState.init(this);
        // The subclass's layout is set here. MivorioRecyclerActivity looks up R.id.recycler after
        // super.onCreate returns, so that view must be in this layout.
        setContentView();
        ActionBar actionBar = getActionBar();
        // There is no action bar when the title was turned off above or the theme has none.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    void setToolbarTitle(CharSequence title) {
        setTitle(title);
    }

    /** The screens' menus end here; the preferences flag adds nothing in this app. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasPreferences) {
        // inflater and hasPreferences are not used; the result is the framework's for the plain
        // menu.
        return super.onCreateOptionsMenu(menu);
    }

    /** Up goes back to the parent screen named in the manifest, or just closes this one. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        Intent upIntent = getParentActivityIntent();
        if (upIntent != null) {
            // CLEAR_TOP with SINGLE_TOP delivers the intent to an existing parent instead of
            // stacking a new one. The HomeAsUp extra tells the parent it was reached by Up.
            startActivity(upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra("HomeAsUp", true));
        }
        // finish() runs either way, so with no parent Up acts like Back.
        finish();
        return true;
    }
}
