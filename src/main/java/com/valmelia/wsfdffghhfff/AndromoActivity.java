package com.valmelia.wsfdffghhfff;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen: it sets the screen's content view, shows the title in the toolbar
 * (the theme's action bar) and takes Up navigation to the first parent the screen names.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * A parent is reachable when one of the class names the activity gives is an activity
     * declared in this app.
     */
    public static class ParentChecker {
        public boolean isReachable(AndromoActivity activity, String style) {
            return activity.getReachableParent() != null;
        }
    }

    /** Inflates the screen's layout; called from onCreate, before the screen looks up its views. */
    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /** -1 for either colour means none: the screen keeps its own colours. */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            if (!isToolbarEnabled()) {
                toolbar.hide();
            } else if (isParentReachable()) {
                toolbar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** The menu items the screen has inflated are shown as they are. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        String parent = getReachableParent();
        if (item.getItemId() == android.R.id.home && parent != null) {
            startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    String getReachableParent() {
        for (String name : getParentClassNamesArray()) {
            try {
                getPackageManager().getActivityInfo(new ComponentName(this, name), 0);
                return name;
            } catch (PackageManager.NameNotFoundException e) {
                // not declared in this app: try the next one
            }
        }
        return null;
    }
}
