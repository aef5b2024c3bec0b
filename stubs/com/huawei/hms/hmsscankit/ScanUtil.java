// Replacement for HMS Scan Kit (not served): code pictures made and read by ZXing, and the
// scan-kit activity started for a result ("SCAN_RESULT" holds an HmsScan, "SCAN_RESULT_CODE" 0 on
// success). That activity belongs to the device's scan kit, which is not rebuilt here: the host
// (the example under Robolectric) answers it.
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzer;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;
import com.huawei.hms.mlsdk.common.MLFrame;

import java.util.EnumMap;
import java.util.Map;

public class ScanUtil {
    public static final String RESULT = "SCAN_RESULT";
    public static final String RESULT_CODE = "SCAN_RESULT_CODE";
    public static final String SCAN_TYPES = "SCAN_TYPES";
    public static final String SCAN_ACTIVITY = "com.huawei.hms.hmsscankit.ScanKitActivity";

    public static int startScan(Activity activity, int requestCode, HmsScanAnalyzerOptions options) {
        Intent intent = new Intent().setClassName(activity, SCAN_ACTIVITY);
        intent.putExtra(SCAN_TYPES, options == null ? HmsScan.ALL_SCAN_TYPE : options.mode);
        activity.startActivityForResult(intent, requestCode);
        return 0;
    }

    /** A picture of content as a code of the given type, width by height pixels. */
    public static Bitmap buildBitmap(String content, int type, int width, int height, Object options) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix = new MultiFormatWriter().encode(content,
                HmsScanAnalyzer.FORMATS[Integer.numberOfTrailingZeros(type)], width, height, hints);
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    public static Bitmap compressBitmap(Context context, String path) {
        return BitmapFactory.decodeFile(path);
    }

    public static HmsScan[] decodeWithBitmap(Context context, Bitmap bitmap, HmsScanAnalyzerOptions options) {
        return HmsScanAnalyzer.decode(MLFrame.fromBitmap(bitmap).toLuminanceSource(),
                options == null ? HmsScan.ALL_SCAN_TYPE : options.mode).toArray(new HmsScan[0]);
    }
}
