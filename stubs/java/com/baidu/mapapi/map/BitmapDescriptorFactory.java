// Stand-in for the Baidu map SDK's BitmapDescriptorFactory (not served by any registry): wraps a
// bitmap or a view as an icon. A null bitmap still gives a (blank) icon.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.view.View;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(bitmap, null);
    }

    /** Keeps the view itself, so an info window made from it shows that very view. */
    public static BitmapDescriptor fromView(View view) {
        // The SDK draws the view into a bitmap instead, a snapshot.
        return view == null ? null : new BitmapDescriptor(null, view);
    }
}
