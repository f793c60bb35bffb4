package com.mivorio.dev455392.app1026522;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's pages: calls the page's setContentView() hook, sets up the toolbar and leads Up back to the
 * page list (the launcher), or to the list that opened a detail page.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether a page can go Up: the launcher's page list is what every page leads back to.
     */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String themeName) {
            // True whenever the package has a launch activity, which is the same intent that Up
            // starts from a list page.
            return activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName()) != null;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    /**
     * Read only when the toolbar is enabled, to show or hide the Up arrow.
     */
    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    /** Sets the page's layout; called from onCreate before the page looks up its views. */
    protected abstract void setContentView();

    /** Called once the page's views exist, when the page may load its ads. */
    public void onDelayedAdLoad() {
    }

    /** Called with the toolbar's colours (-1 for none) when they are known. */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        // Read after the layout hook has run; it is null when the theme gives no action bar, and
        // then nothing is shown or hidden.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate comes after onCreate and onStart, so the views the layout made exist by the
        // time ads load.
        onDelayedAdLoad();
    }

    public void setToolbarTitle(int stringResId) {
        setTitle(stringResId);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withPreferences) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (!isDetailActivity()) {
                Intent up = getPackageManager().getLaunchIntentForPackage(getPackageName());
                // CLEAR_TOP with SINGLE_TOP brings back a launcher already in the task and closes
                // the pages above it, instead of stacking a new launcher.
                up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(up);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
