/*
 * Static registry of activities kept in two lists, visible and foreground. A contains check before
 * each add keeps both lists free of duplicates. Every method locks the class, so the lists may be
 * changed from any thread.
 */
package plugin.debug.model;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps which activities are visible (started) and in the foreground (resumed).
 */
public class ActivityManagerModel {
    private static final List<Activity> sVisibleActivities = new ArrayList<>();
    private static final List<Activity> sForegroundActivities = new ArrayList<>();

    public static synchronized void addVisibleActivity(Activity activity) {
        if (!sVisibleActivities.contains(activity)) {
            sVisibleActivities.add(activity);
        }
    }

    public static synchronized void removeVisibleActivity(Activity activity) {
        sVisibleActivities.remove(activity);
    }

    public static synchronized void addForegroundActivity(Activity activity) {
        if (!sForegroundActivities.contains(activity)) {
            sForegroundActivities.add(activity);
        }
    }

    public static synchronized void removeForegroundActivity(Activity activity) {
        sForegroundActivities.remove(activity);
    }

    /**
     * A destroyed activity leaves every list.
     */
    public static synchronized void removeLiveActivity(Activity activity) {
        // Removing from both lists means a destroyed activity is no longer referenced here,
        // whichever earlier removal calls were made.
        sVisibleActivities.remove(activity);
        sForegroundActivities.remove(activity);
    }
}
