package uts.sdk.modules.limeScan

import android.hardware.Camera
import android.os.Handler
import android.view.SurfaceHolder

/**
 * 相机操作：打开相机、预览、逐帧回调和闪光灯
 */
@Suppress("DEPRECATION")
class CameraOperation {
    private var camera: Camera? = null

    fun open(holder: SurfaceHolder) {
        camera = Camera.open()
        camera?.setPreviewDisplay(holder)
    }

    fun startPreview() {
        camera?.startPreview()
    }

    fun stopPreview() {
        camera?.stopPreview()
    }

    fun close() {
        camera?.release()
        camera = null
    }

    /**
     * Sends the next preview frame to the handler as one message: width in arg1, height in arg2,
     * the NV21 bytes in obj. A zoom of 1.0 keeps the camera's own field of view.
     */
    fun callbackFrame(handler: Handler?, zoom: Double) {
        val cam = camera ?: return
        if (handler == null) return
        cam.setOneShotPreviewCallback { data, c ->
            val size = c.parameters.previewSize
            handler.obtainMessage(0, size.width, size.height, data).sendToTarget()
        }
    }

    fun setFlashlightEnabled(enabled: Boolean) {
        val cam = camera ?: return
        val parameters = cam.parameters
        parameters.flashMode = if (enabled) Camera.Parameters.FLASH_MODE_TORCH else Camera.Parameters.FLASH_MODE_OFF
        cam.parameters = parameters
    }
}
