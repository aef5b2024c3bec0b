/*
 * Draws scan-result graphics over a camera preview and turns a touch that is released on one of
 * them into a callback carrying that graphic's scan result. Graphics are kept in one list that
 * add, clear, drawing and touch handling all share. setCameraInfo stores the preview size and
 * passes it only to graphics already in the list, so graphics should be added before it is called.
 */
package uts.sdk.modules.limeScan

import android.content.Context
import android.graphics.Canvas
import android.view.MotionEvent
import android.view.View

import com.huawei.hms.ml.scan.HmsScan

class ScanResultView : View {
    var previewWidth: Float = 0f
    var previewHeight: Float = 0f

    /**
     * Kept in insertion order, so when graphics overlap, the one added first wins a touch.
     */
    private val graphics: MutableList<HmsScanGraphic> = ArrayList()
    var scanCompletion: ((HmsScan) -> Unit)? = null
    constructor(context: Context) : super(context) {
        
        // Being clickable makes the default onTouchEvent accept the down event, so the rest of the
        // gesture keeps arriving even when the touch starts outside any graphic.
        setClickable(true)
        setFocusable(true)
        
    }

    fun add(graphic: HmsScanGraphic) {
        this.graphics.add(graphic)
    }

    fun clear() {
        this.graphics.clear()
        invalidate()
    }
    fun setCameraInfo(width: Int, height: Int) {
        this.previewWidth = width.toFloat()
        this.previewHeight = height.toFloat()
        // Graphics added after this call are not given the size.
        for (graphic in graphics) {
            graphic.setCameraInfo(width, height)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {

        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_MOVE -> {
                val x = event.x
                val y = event.y
                for (graphic in graphics) {
                    // Touches on a result are consumed; releasing on it reports that result
                    if (graphic.isPointInCenter(x, y, this)) {
                        if (event.action == MotionEvent.ACTION_UP) {
                            scanCompletion?.invoke(graphic.scanResult)
                        }
            
                        return true
                    }
                }
            }
            else -> {}
        }
        // Touches outside every graphic, and any other action such as cancel, fall through to the
        // default View handling.
        return super.onTouchEvent(event)
    }
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for (graphic in graphics) {
            graphic.draw(canvas, this)
        }
        // Invalidating from inside onDraw schedules the next frame, so the view keeps redrawing
        // for as long as it is shown.
        invalidate()
    }
}
