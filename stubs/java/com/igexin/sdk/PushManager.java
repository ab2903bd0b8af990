// Stand-in for the Getui push SDK's PushManager (the Getui SDK is not served by any registry): push is not available here, so every call does nothing.
package com.igexin.sdk;

import android.content.Context;

/** The push service entry point. No push service runs, so nothing is started or scheduled. */
public class PushManager {

    private static final PushManager INSTANCE = new PushManager();

    private PushManager() {
    }

    public static PushManager getInstance() {
        return INSTANCE;
    }

    /** Does nothing. */
    public void initialize(Context context) {
    }

    /** Does nothing. */
    public void setHeartbeatInterval(Context context, int seconds) {
    }
}
