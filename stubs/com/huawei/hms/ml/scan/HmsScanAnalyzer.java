// Replacement for HMS Scan Kit (not served): finds every code of the asked types in a frame by
// handing it on to ZXing, synchronously or on a worker thread.
package com.huawei.hms.ml.scan;

import android.graphics.Rect;
import android.util.SparseArray;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.google.zxing.multi.MultipleBarcodeReader;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.mlsdk.common.MLFrame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class HmsScanAnalyzer {
    /** ZXing's formats in the order of the HmsScan bit flags 1, 2, 4, ... 4096. */
    public static final BarcodeFormat[] FORMATS = {
            BarcodeFormat.QR_CODE, BarcodeFormat.AZTEC, BarcodeFormat.DATA_MATRIX, BarcodeFormat.PDF_417,
            BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.EAN_13,
            BarcodeFormat.EAN_8, BarcodeFormat.ITF, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.CODABAR
    };

    private final int mode;

    public HmsScanAnalyzer(HmsScanAnalyzerOptions options) {
        this.mode = options == null ? HmsScan.ALL_SCAN_TYPE : options.mode;
    }

    public SparseArray<HmsScan> analyseFrame(MLFrame frame) {
        SparseArray<HmsScan> result = new SparseArray<>();
        List<HmsScan> scans = decode(frame.toLuminanceSource(), mode);
        for (int i = 0; i < scans.size(); i++) {
            result.put(i, scans.get(i));
        }
        return result;
    }

    public Task<List<HmsScan>> analyzInAsyn(MLFrame frame) {
        Task<List<HmsScan>> task = new Task<>();
        new Thread(() -> {
            try {
                task.succeed(decode(frame.toLuminanceSource(), mode));
            } catch (RuntimeException e) {
                task.fail(e);
            }
        }, "HmsScanAnalyzer").start();
        return task;
    }

    /** Every code of the types in mode (an OR of HmsScan flags) that the picture holds. */
    public static List<HmsScan> decode(LuminanceSource source, int mode) {
        List<BarcodeFormat> formats = new ArrayList<>();
        for (int i = 0; i < FORMATS.length; i++) {
            if ((mode & (1 << i)) != 0) {
                formats.add(FORMATS[i]);
            }
        }
        List<HmsScan> scans = new ArrayList<>();
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        // ZXing's multi-QR reader finds each QR code where the generic reader, which decodes the
        // whole frame first, pairs finder patterns of two codes and gives up.
        if (formats.remove(BarcodeFormat.QR_CODE)) {
            decode(new QRCodeMultiReader(), bitmap, Collections.singletonList(BarcodeFormat.QR_CODE), scans);
        }
        if (!formats.isEmpty()) {
            decode(new GenericMultipleBarcodeReader(new MultiFormatReader()), bitmap, formats, scans);
        }
        return scans;
    }

    private static void decode(MultipleBarcodeReader reader, BinaryBitmap bitmap, List<BarcodeFormat> formats, List<HmsScan> scans) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            for (Result result : reader.decodeMultiple(bitmap, hints)) {
                int type = 1 << Arrays.asList(FORMATS).indexOf(result.getBarcodeFormat());
                scans.add(new HmsScan(result.getText(), type, border(result.getResultPoints())));
            }
        } catch (NotFoundException e) {
            // no code of these formats in the picture
        }
    }

    private static Rect border(ResultPoint[] points) {
        if (points == null || points.length == 0) {
            return null;
        }
        Rect rect = new Rect(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
        for (ResultPoint point : points) {
            if (point != null) {
                rect.union((int) point.getX(), (int) point.getY());
            }
        }
        return rect;
    }
}
