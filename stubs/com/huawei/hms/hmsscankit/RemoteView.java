// Replacement for HMS Scan Kit (not served): a camera view that opens android.hardware.Camera,
// decodes its preview frames (NV21) with ZXing for the formats it was built with, and reports
// codes to its result callback: once, or on every frame with a code when continuous.
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.zxing.PlanarYUVLuminanceSource;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzer;

import java.io.IOException;
import java.util.List;

public class RemoteView extends FrameLayout {
    public interface OnResultCallback {
        void onResult(HmsScan[] result);
    }

    private final SurfaceView preview;
    private final int formats;
    private final boolean continuouslyScan;
    private Camera camera;
    private OnResultCallback callback;
    private boolean reported;
    private boolean lightOn;

    private RemoteView(Activity context, int formats, boolean continuouslyScan) {
        super(context);
        this.formats = formats;
        this.continuouslyScan = continuouslyScan;
        preview = new SurfaceView(context);
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnResultCallback(OnResultCallback callback) {
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
        if (camera != null) {
            return;
        }
        camera = Camera.open();
        try {
            camera.setPreviewDisplay(preview.getHolder());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        camera.setPreviewCallback((data, cam) -> onFrame(data, cam.getParameters().getPreviewSize()));
    }

    public void onResume() {
        if (camera != null) {
            camera.startPreview();
        }
    }

    public void onPause() {
        if (camera != null) {
            camera.stopPreview();
        }
    }

    public void onStop() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    public void onDestroy() {
        onStop();
    }

    /** Turns the torch on or off. */
    public void switchLight() {
        if (camera != null) {
            lightOn = !lightOn;
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(lightOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
        }
    }

    private void onFrame(byte[] data, Camera.Size size) {
        if (callback == null || (reported && !continuouslyScan)) {
            return;
        }
        List<HmsScan> scans = HmsScanAnalyzer.decode(new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false), formats);
        if (!scans.isEmpty()) {
            reported = true;
            callback.onResult(scans.toArray(new HmsScan[0]));
        }
    }

    public static class Builder {
        private Activity context;
        private int formats = HmsScan.ALL_SCAN_TYPE;
        private boolean continuouslyScan;

        public Builder setContext(Activity context) {
            this.context = context;
            return this;
        }

        /**
         * The box is ignored here, so whole preview frames are decoded, while Scan Kit limits
         * scanning to the bounding box.
         */
        public Builder setBoundingBox(Rect boundingBox) {
            return this;
        }

        public Builder setContinuouslyScan(boolean continuouslyScan) {
            this.continuouslyScan = continuouslyScan;
            return this;
        }

        public Builder setFormat(int format, int... moreFormats) {
            formats = format;
            for (int more : moreFormats) {
                formats |= more;
            }
            return this;
        }

        public RemoteView build() {
            return new RemoteView(context, formats, continuouslyScan);
        }
    }
}
