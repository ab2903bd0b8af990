/*
 * Adds nothing to ImageView. The two constructors let it be made in code or inflated from a
 * layout.
 */
package com.taltanix.daijia.consumer.tcyjclient.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The driver photo in the nearby list rows.
 */
public class MyImageView extends ImageView {

    public MyImageView(Context context) {
        super(context);
    }

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
