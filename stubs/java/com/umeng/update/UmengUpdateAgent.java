// Stand-in for Umeng update's UmengUpdateAgent (the Umeng update SDK is not served by any registry): with no update server, every check finds no update.
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Update checks without an update server. Each update or forceUpdate call posts one "no update"
 * report (status 1) to the main looper. The report goes to the listener set when it runs, not
 * when the check was asked for, so a listener set right after the call still gets it. With no
 * listener set then, nothing is reported.
 */
public final class UmengUpdateAgent {

    /** The status for "no update". */
    private static final int STATUS_NO_UPDATE = 1;

    private static volatile UmengUpdateListener listener;
    private static volatile boolean updateOnlyWifi = true;

    private UmengUpdateAgent() {
    }

    /** Kept only; there is no network check to apply it to. */
    public static void setUpdateOnlyWifi(boolean onlyWifi) {
        updateOnlyWifi = onlyWifi;
    }

    public static void setUpdateListener(UmengUpdateListener updateListener) {
        listener = updateListener;
    }

    /**
     * Umeng's agent asks its update server here and, when an update exists, shows its own update
     * dialog by default; this stub only posts the no-update report.
     */
    public static void update(Context context) {
        postNoUpdate();
    }

    public static void forceUpdate(Context context) {
        postNoUpdate();
    }

    /** Shows nothing: this stand-in never reports an update, so there is nothing to offer. */
    public static void showUpdateDialog(Context context, UpdateResponse updateInfo) {
    }

    private static void postNoUpdate() {
        new Handler(Looper.getMainLooper()).post(() -> {
            UmengUpdateListener current = listener;
            if (current != null) {
                current.onUpdateReturned(STATUS_NO_UPDATE, new UpdateResponse(false));
            }
        });
    }
}
