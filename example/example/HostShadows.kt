// Plain Robolectric shadows that fill gaps of the host (Robolectric), not of the project: its
// YuvImage writes no JPEG, its SurfaceView's holder has no Surface, and it keeps no handle on the
// camera a plug-in opened. Used by the example host and by the tests.
package example

import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.graphics.YuvImage
import android.hardware.Camera
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowSurfaceView

/** YuvImage: an NV21 frame written as a JPEG of that frame. */
@Implements(YuvImage::class)
class ExampleYuvImage {
    @RealObject
    private lateinit var image: YuvImage

    @Implementation
    fun compressToJpeg(rectangle: Rect, quality: Int, stream: OutputStream): Boolean {
        val width = image.width
        val height = image.height
        val data = image.yuvData
        val pixels = IntArray(rectangle.width() * rectangle.height())
        for (y in rectangle.top until rectangle.bottom) for (x in rectangle.left until rectangle.right) {
            val luma = (data[y * width + x].toInt() and 0xFF) - 16
            val uv = width * height + (y / 2) * width + (x / 2) * 2
            val v = (data[uv].toInt() and 0xFF) - 128
            val u = (data[uv + 1].toInt() and 0xFF) - 128
            val c = 1.164f * luma
            val r = (c + 1.596f * v).toInt().coerceIn(0, 255)
            val g = (c - 0.813f * v - 0.391f * u).toInt().coerceIn(0, 255)
            val b = (c + 2.018f * u).toInt().coerceIn(0, 255)
            pixels[(y - rectangle.top) * rectangle.width() + x - rectangle.left] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
        }
        return Bitmap.createBitmap(pixels, rectangle.width(), rectangle.height(), Bitmap.Config.ARGB_8888)
            .compress(Bitmap.CompressFormat.JPEG, quality, stream)
    }
}

/** SurfaceView: a holder whose Surface is valid, as once a window shows it. */
@Implements(SurfaceView::class)
class ExampleSurfaceView : ShadowSurfaceView() {
    private val holder = object : FakeSurfaceHolder() {
        private val surface = object : Surface(SurfaceTexture(false)) {
            override fun isValid() = true
        }

        override fun getSurface(): Surface = surface
    }

    @Implementation
    override fun getHolder(): SurfaceHolder = holder
}

/** Camera: remembers the camera that was last given a preview display, so frames can be fed to it. */
@Implements(Camera::class)
class ExampleCamera : ShadowCamera() {
    @RealObject
    private lateinit var camera: Camera

    @Implementation
    override fun setPreviewDisplay(holder: SurfaceHolder?) {
        super.setPreviewDisplay(holder)
        opened = camera
    }

    companion object {
        @JvmStatic
        var opened: Camera? = null
    }
}
