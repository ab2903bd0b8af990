/*
 * getCroppedRoundBitmap draws through a scaled shader into a new square bitmap, and call starts a
 * phone call from any context.
 */
package com.taltanix.daijia.consumer.tcyjclient.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;

/**
 * Picture and phone helpers shared by the screens.
 */
public class Utils {

    /**
     * A round picture of the given radius in pixels, cut from the centre of the bitmap scaled to
     * fill it.
     */
    public static Bitmap getCroppedRoundBitmap(Bitmap bitmap, int radius) {
        int diameter = radius * 2;
        Bitmap output = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // The larger scale makes the picture cover the circle: a 200 by 100 picture with radius 50
        // gives max(0.5, 1.0) = 1.0.
        float scale = Math.max((float) diameter / bitmap.getWidth(), (float) diameter / bitmap.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // Centres the scaled picture: (100 - 200) / 2 = -50 shifts it left, so its middle 100
        // pixels fill the circle.
        matrix.postTranslate((diameter - bitmap.getWidth() * scale) / 2, (diameter - bitmap.getHeight() * scale) / 2);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        new Canvas(output).drawCircle(radius, radius, radius, paint);
        return output;
    }

    /**
     * Calls the number.
     */
    public static void call(Context context, String tel) {
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel));
        // Needed when context is not an activity, since such a context cannot start an activity
        // without it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
