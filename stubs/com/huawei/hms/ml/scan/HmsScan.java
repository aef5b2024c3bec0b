// Replacement for HMS Scan Kit (not served): one decoded code, with its text, its type as a bit
// flag and its border in the frame's pixels. Decoding itself is ZXing's, in HmsScanAnalyzer.
package com.huawei.hms.ml.scan;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds only the text, the type flag and the border, while Scan Kit's HmsScan also carries fields
 * such as the corner points and the display result.
 */
public class HmsScan implements Parcelable {
    public static final int QRCODE_SCAN_TYPE = 1;
    public static final int AZTEC_SCAN_TYPE = 2;
    public static final int DATAMATRIX_SCAN_TYPE = 4;
    public static final int PDF417_SCAN_TYPE = 8;
    public static final int CODE39_SCAN_TYPE = 16;
    public static final int CODE93_SCAN_TYPE = 32;
    public static final int CODE128_SCAN_TYPE = 64;
    public static final int EAN13_SCAN_TYPE = 128;
    public static final int EAN8_SCAN_TYPE = 256;
    public static final int ITF14_SCAN_TYPE = 512;
    public static final int UPCCODE_A_SCAN_TYPE = 1024;
    public static final int UPCCODE_E_SCAN_TYPE = 2048;
    public static final int CODABAR_SCAN_TYPE = 4096;
    public static final int ALL_SCAN_TYPE = 8191;

    public final String originalValue;
    public final int scanType;
    private final Rect borderRect;

    public HmsScan(String originalValue, int scanType, Rect borderRect) {
        this.originalValue = originalValue;
        this.scanType = scanType;
        this.borderRect = borderRect;
    }

    public Rect getBorderRect() {
        return borderRect;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(originalValue);
        dest.writeInt(scanType);
        dest.writeParcelable(borderRect, flags);
    }

    public static final Creator<HmsScan> CREATOR = new Creator<HmsScan>() {
        @Override
        public HmsScan createFromParcel(Parcel in) {
            return new HmsScan(in.readString(), in.readInt(), in.readParcelable(Rect.class.getClassLoader(), Rect.class));
        }

        @Override
        public HmsScan[] newArray(int size) {
            return new HmsScan[size];
        }
    };
}
