/*
 * Draws one scan result as a pulsing filled circle with a white outline at the centre of the
 * code's border box, and hit-tests taps against that circle. draw and isPointInCenter map the box
 * from camera preview coordinates to view coordinates the same way, treating the preview as
 * rotated 90 degrees. Camera dimensions come from setCameraInfo or, while unset, from the
 * ScanResultView's preview size. The pulse follows wall-clock time since construction, so the
 * circle animates only while the view keeps redrawing.
 */
package uts.sdk.modules.limeScan

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF

import com.huawei.hms.ml.scan.HmsScan

/**
 * HmsScanGraphic 类用于表示单个扫描结果的图形。
 * @param scanResult 扫描结果
 * @param scanFrameRect 扫描框矩形
 * @param density 密度
 */
class HmsScanGraphic(
    val scanResult: HmsScan, 
    private val scanFrameRect: Rect? = null, 
    private val density: Float, 
    private val fillColor: String = "#00FF00"
) {

    // 动画起始时间
    private val animationStartTime = System.currentTimeMillis()
    // 动画持续时间（毫秒）
    private val animationDuration = 600L
    // 相机预览宽度和高度
    private var cameraWidth: Int = 0
    /**
     * Zero means unset and makes both mapping methods fall back to the view's preview size.
     */
    private var cameraHeight: Int = 0
    
    /**
    * 设置相机预览的宽度和高度。
    * 
    * @param width 相机预览的宽度。
    * @param height 相机预览的高度。
    */
    fun setCameraInfo(width: Int, height: Int) {
        this.cameraWidth = width
        this.cameraHeight = height
    }
    
    /**
    * 检查点(x, y)是否在扫描框的中心点上。
    * 
    * @param x 要检查的点的x坐标。
    * @param y 要检查的点的y坐标。
    * @param scanResultView 图形覆盖视图。
    * @return 如果点在扫描框的中心点上，返回true，否则返回false。
    */
    fun isPointInCenter(x: Float, y: Float, scanResultView: ScanResultView): Boolean {
        // 坐标映射，仿照draw的映射逻辑
        val borderRect = this.scanResult.getBorderRect() ?: return false;
        // Fallback lets hit-testing work before setCameraInfo has been called.
        val cameraW = if (this.cameraWidth != 0) this.cameraWidth else scanResultView.previewWidth.toInt();
        val cameraH = if (this.cameraHeight != 0) this.cameraHeight else scanResultView.previewHeight.toInt();
        // Guards the divisions below; with no known size there is no box to hit.
        if (cameraW == 0 || cameraH == 0) return false;
        val viewW = scanResultView.getWidth().toFloat();
        val viewH = scanResultView.getHeight().toFloat();
        // Camera width maps to view height and camera height to view width. Worked example: camera
        // 1920x1080, view 1080x1920, both scales 1. Box left 800, top 400, right 1000, bottom 600
        // becomes left 680, top 800, right 480, bottom 1000, so the centre is (580, 900).
        val scaleX = viewW / cameraH; // 90度旋转
        val scaleY = viewH / cameraW;
        val left = viewW - borderRect.top * scaleX;
        val top = borderRect.left * scaleY;
        val right = viewW - borderRect.bottom * scaleX;
        val bottom = borderRect.right * scaleY;
        val rect = RectF(left, top, right, bottom);
        // 以框的中心点为圆心，半径可根据实际密度调整
        val cx = (rect.left + rect.right) / 2;
        val cy = (rect.top + rect.bottom) / 2;
        // Hit radius is 15 dp (45 px at density 3), the circle's full unpulsed size.
        val radius = 15 * this.density;
        val dx = x - cx;
        val dy = y - cy;
        // Inclusive Euclidean test; a tap exactly on the rim counts.
        return Math.sqrt((dx * dx + dy * dy).toDouble()) <= radius;
    }

    /**
     * Draws nothing when the result has no border box or no camera size is known.
     */
    fun draw(canvas: Canvas, scanResultView: ScanResultView) {
        // 绘制扫描框，使用 scanResult.getBorderRect() 获取框位置
        val borderRect = this.scanResult.getBorderRect();
        if (borderRect != null) {
            // 坐标映射，将 cameraPreview 坐标系下的 borderRect 映射到界面
            val cameraW = if (this.cameraWidth != 0) this.cameraWidth else scanResultView.previewWidth.toInt();
            val cameraH = if (this.cameraHeight != 0) this.cameraHeight else scanResultView.previewHeight.toInt();
            if (cameraW == 0 || cameraH == 0) return;
            val viewW = canvas.getWidth().toFloat();
            val viewH = canvas.getHeight().toFloat();
            // 按比例映射，并旋转90度
            val scaleX = viewW / cameraH; // 90度旋转
            val scaleY = viewH / cameraW;
            // 旋转90度
            val left = viewW - borderRect.top * scaleX;
            val top = borderRect.left * scaleY;
            val right = viewW - borderRect.bottom * scaleX;
            val bottom = borderRect.right * scaleY;
            val rect = RectF(left, top, right, bottom);
            // 计算中心点
            val cx = (rect.left + rect.right) / 2;
            val cy = (rect.top + rect.bottom) / 2;
            // 定义填充颜色
            val fillPaint = Paint()
            // parseColor throws IllegalArgumentException for a colour string it cannot read; the
            // paints are rebuilt on every draw.
            fillPaint.color = Color.parseColor(this.fillColor);
            fillPaint.style = Paint.Style.FILL;
            val borderPaint = Paint()
            borderPaint.color = Color.WHITE
            borderPaint.style = Paint.Style.STROKE
            borderPaint.strokeWidth = 2 * this.density
            val radius = 15 * this.density;
            // 根据时间戳计算动画进度（0.7-1.0 连续往返缩放）
            val elapsed = System.currentTimeMillis() - this.animationStartTime;
            // Progress runs from 0 to 2 over a 1200 ms cycle. Scale falls from 1.0 to 0.7 over the
            // first 600 ms and rises back over the next 600 ms. Elapsed 900 gives progress 1.5 and
            // scale 0.85.
            val progress = (elapsed % (animationDuration * 2)).toFloat() / animationDuration; // 完整的往返周期
            // 0.7-1.0 连续变化动画
            val scale = if (progress < 1.0f) {
                1.0f - (0.3f * progress)
            } else {
                0.7f + (0.3f * (progress - 1.0f))
            }

            // 保存当前画布状态
            canvas.save();
            
            // 移动到圆点中心
            canvas.translate(cx, cy);
            
            // 应用缩放变换
            canvas.scale(scale, scale);
            
            // 绘制圆点（在缩放后的坐标系中）
            canvas.drawCircle(0f, 0f, radius, fillPaint);
            // The outline is drawn inside the scaled canvas too, so its stroke width pulses along
            // with the circle.
            canvas.drawCircle(0f, 0f, radius, borderPaint);
            
            // 恢复画布状态
            canvas.restore();
        }
    }
}
