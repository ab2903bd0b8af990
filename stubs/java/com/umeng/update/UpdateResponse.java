// Stand-in for Umeng update's UpdateResponse (the Umeng update SDK is not served by any registry): the result of an update check.
package com.umeng.update;

/** The result of an update check. */
public class UpdateResponse {

    public final boolean hasUpdate;

    public UpdateResponse(boolean hasUpdate) {
        this.hasUpdate = hasUpdate;
    }
}
