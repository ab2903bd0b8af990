// Stand-in for Umeng update's UmengUpdateListener (the Umeng update SDK is not served by any registry): receives the result of an update check.
package com.umeng.update;

/** updateStatus: 0 an update exists, 1 no update, 3 timed out. This stand-in only ever reports 1. */
public interface UmengUpdateListener {
    void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
