/*
 * Keeps the scan line sweeping by restarting its animation set on the same view each time the set
 * ends, so a set built with no repeats plays endlessly; the start and repeat callbacks do nothing.
 */
package uts.sdk.modules.limeScan

import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.widget.ImageView

/**
 * 扫描线动画循环监听器
 * 负责处理动画循环逻辑
 */
class ScanLineAnimationListener(
    private val scanLineView: ImageView,
    private val animSet: AnimationSet
) : Animation.AnimationListener {

    override fun onAnimationStart(animation: Animation?) {
        // 动画开始时无需操作
    }

    override fun onAnimationEnd(animation: Animation?) {
        // 重置动画并重新开始
        scanLineView.clearAnimation();

        // 重新开始动画
        scanLineView.startAnimation(animSet);
    }

    override fun onAnimationRepeat(animation: Animation?) {
        // 重复时无需操作
    }
}
