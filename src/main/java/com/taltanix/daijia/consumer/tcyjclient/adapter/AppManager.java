/*
 * Process-wide registry of screens. Each screen adds itself in onCreate through the one shared
 * instance, and finishAllActivity finishes every registered screen at once.
 */
package com.taltanix.daijia.consumer.tcyjclient.adapter;

import android.app.Activity;

import java.util.Stack;

/**
 * Keeps the open screens so that leaving the app can close all of them.
 */
public class AppManager {

    private static final AppManager INSTANCE = new AppManager();

    private final Stack<Activity> activities = new Stack<Activity>();

    public static AppManager getAppManager() {
        return INSTANCE;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    /**
     * Finishes every screen added so far and forgets them.
     */
    public void finishAllActivity() {
        for (Activity activity : activities) {
            // Skips screens that are already finishing, so finish is not called on them twice.
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }
}
