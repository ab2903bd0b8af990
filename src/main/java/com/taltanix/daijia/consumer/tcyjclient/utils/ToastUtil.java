/*
 * Shows the message for the short duration. It must be called on a thread with a looper, normally
 * the main thread.
 */
package com.taltanix.daijia.consumer.tcyjclient.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Short messages to the user.
 */
public class ToastUtil {

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
