// Replacement for HMS ML Kit (not served): a frame to analyse. It copies the bitmap's pixels, so
// the bitmap may be recycled once the frame is made.
package com.huawei.hms.mlsdk.common;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;
import com.google.zxing.RGBLuminanceSource;

public class MLFrame {
    private final int width;
    private final int height;
    private final int[] pixels;

    private MLFrame(int width, int height, int[] pixels) {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }

    public static MLFrame fromBitmap(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new MLFrame(bitmap.getWidth(), bitmap.getHeight(), pixels);
    }

    public LuminanceSource toLuminanceSource() {
        return new RGBLuminanceSource(width, height, pixels);
    }
}
