/*
 * One shared ApiAdapter is made when the class loads and is returned on every call.
 */
package com.taltanix.daijia.consumer.tcyjclient.utils;

import android.content.SharedPreferences;

/**
 * Hands out the adapter for platform calls that differ between Android versions.
 */
public class ApiAdapterFactory {

    private static final ApiAdapter API_ADAPTER = new ApiAdapter();

    public static ApiAdapter getApiAdapter() {
        return API_ADAPTER;
    }

    public static class ApiAdapter {

        /**
         * Writes the editor's changes in the background (apply, API 9 and up).
         */
        public void applyPreferenceChanges(SharedPreferences.Editor editor) {
            // apply returns at once and writes to disk later; the in-memory preferences already
            // hold the change by then.
            editor.apply();
        }
    }
}
