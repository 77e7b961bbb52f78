package com.obtato.brnbs;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base class of the app's screens. It sets the content view and the app bar up in onCreate,
 * reports the screen to analytics when it starts and ends the analytics session when it stops.
 * The app bar is the window's action bar; it shows the Up arrow only when a parent screen is
 * reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Static, so the app-launch listener is told once per process, that is once per app launch.
     */
    private static boolean sAppLaunchReported = false;

    /**
     * Get the name for this activity for analytics purposes.
     */
    protected abstract String getActivityTypeForAnalytics();

    /**
     * Get the title of this activity for analytics purposes.
     */
    protected abstract String getActivityTitleForAnalytics();

    /**
     * Set the main content view resource for this activity.
     */
    protected abstract void setContentView();

    /**
     * Fully qualified class names of the parent screen; the first one declared in the manifest is
     * the Up target.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    /**
     * Does this activity have a detail layout if launched on a large screen?
     */
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Should the app handle the window color. With false the window colours come from the theme.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses look their views up right after super.onCreate, so the content is set here.
        setContentView();
        if (isToolbarEnabled()) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The analytics session is on from the start, so its session-start listener is told on
        // the first start of any screen.
        if (!sAppLaunchReported) {
            sAppLaunchReported = true;
            new AppLaunchCallback().onSessionStarted();
        }
        AnalyticsTracker.trackPageView(getActivityTypeForAnalytics());
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsTracker.endSession(this);
    }

    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    /**
     * Called with a palette swatch for the app bar: color -1 means no swatch, tintColor -1 means
     * the tint comes from the theme. This base has no palette source, so it never calls it.
     */
    protected void onToolbarSwatchReady(int color, int tintColor) {
    }

    /**
     * Finishes the options menu a subclass has inflated. addBaseItems asks for the base's own
     * items; this base has none.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The Up arrow leads to the parent screen, when one is reachable.
     */
    @Override
    public Intent getSupportParentActivityIntent() {
        if (isParentReachable()) {
            String parentClassName = findDeclaredParent(this);
            if (parentClassName != null) {
                return new Intent().setClassName(this, parentClassName);
            }
        }
        return null;
    }

    /**
     * The first entry of the activity's parent class names that this app's manifest declares,
     * or null.
     */
    private static String findDeclaredParent(AndromoActivity activity) {
        String[] classNames = activity.getParentClassNamesArray();
        if (classNames != null) {
            for (String className : classNames) {
                try {
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                    return className;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not declared in this app; try the next one.
                }
            }
        }
        return null;
    }

    /**
     * Stateless, so one instance is shared by all activities of a kind.
     */
    public static class ActivityHelper {
        public ActivityHelper() {
        }

        /**
         * True when navStyle is "material" (Up-arrow navigation) and the activity's parent screen
         * is declared in this app.
         */
        public boolean isReachable(AndromoActivity activity, String navStyle) {
            return "material".equals(navStyle) && findDeclaredParent(activity) != null;
        }
    }
}
