/*
 * Builds a full-screen camera scanner overlay inside the given parent layout and reports
 * recognized codes through scanCompletion. After construction, startScanning opens the camera once
 * permission is granted and the surface is valid. Each preview frame goes to a decode thread,
 * which converts it to a bitmap and runs the HMS scan analyzer, either synchronously or
 * asynchronously. Results then return to the UI thread in handleScanResult: a single code is
 * reported at once, while several codes stop the preview and wait for a tap or a cancel, after
 * which resetToScanningMode resumes. The host must route permission and activity results into the
 * public handlers and call removeAndRelease when done.
 */
package uts.sdk.modules.limeScan

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Point
import android.graphics.Rect
import android.graphics.YuvImage
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.util.DisplayMetrics
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.huawei.hms.ml.scan.HmsScan
import com.huawei.hms.ml.scan.HmsScanAnalyzer
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions
import com.huawei.hms.mlsdk.common.MLFrame

import io.dcloud.uts.console

import java.io.ByteArrayOutputStream

/**
 * 多码扫码视图管理类
 */
class MultiProcessorView(
    private val activity: Activity,
    private val parentLayout: FrameLayout,
    private val scanTypes: IntArray = intArrayOf(HmsScan.ALL_SCAN_TYPE),
    private val asyncMode: Boolean = true,
    private val fillColor: String = "#00FF00",
    private val hideGalleryButton: Boolean = false
) {
    // ============================================
    // 常量定义
    // ============================================
    companion object {
        private const val TAG: String = "MultiProcessorView"
        /**
         * Given in dp and converted with the display density in setupView, so on a density-3
         * screen the scan frame is a 900 px square.
         */
        private const val SCAN_FRAME_SIZE: Int = 300 // 扫描框尺寸（dp）
    }

    /**
     * Owned by this view. It plays the success sound on every result batch in handleScanResult and
     * is released in removeAndRelease.
     */
    private val audioManager: AudioManager = AudioManager()
    
    // 屏幕尺寸
    private var mScreenWidth: Int = 0
    /**
     * Filled from the window metrics in setupView. The scan frame is centered on this size, and
     * the scan line's right margin is measured against it.
     */
    private var mScreenHeight: Int = 0
    
    // UI 组件
    private var containerView: FrameLayout? = null
    private var surfaceView: SurfaceView? = null
    private var surfaceHolder: SurfaceHolder? = null
    private var scanResultContainer: RelativeLayout? = null
    private var scanFrameView: View? = null
    private var flashlightButton: ImageView? = null
    private var cancelButton: ImageView? = null
    private var scanResultView: ScanResultView? = null
    private var scanLineView: ImageView? = null // 扫描线 View
    /**
     * A screen-pixel square centered in the window. It stays null until the UI-thread block in
     * setupView runs, and setupScanLineAnimation dereferences it with a non-null assertion.
     */
    private var scanFrameRect: Rect? = null
    
    // 相机和扫码
    private var cameraOperation: CameraOperation? = null
    private var decodeThread: HandlerThread? = null
    private var decodeHandler: Handler? = null
    /**
     * Created in initCamera and cleared in stopCamera. After a stop, the frame re-request in
     * resetToScanningMode receives a null handler.
     */
    private var mainHandler: Handler? = null
    
    // 状态
    private var isRunning: Boolean = false
    private var isFlashlightEnabled: Boolean = false
    /**
     * Set only in handleScanResult when more than one code is found, and cleared in
     * resetToScanningMode. While it is true, both decode methods skip frames and handleScanResult
     * drops late results.
     */
    private var isMultiCodeSelectionMode: Boolean = false
    
    // 权限请求码
    private val REQUEST_CODE_GALLERY = 1001
    /**
     * Used for the gallery permission request, so that onRequestPermissionsResult can tell it
     * apart from the camera request.
     */
    private val REQUEST_CODE_PERMISSIONS = 1002
    /**
     * Shared by startScanning and setFlashlightEnabled, so a single camera-grant branch in
     * onRequestPermissionsResult serves both.
     */
    private val REQUEST_CODE_CAMERA = 1003
    
    // 回调
    private var scanCompletion: ((Array<HmsScan>) -> Unit)? = null
    /**
     * Invoked by the close action of both the title bar and the footer.
     */
    private var closeCompletion: (() -> Unit)? = null
    
    /**
     * Runs after all property initializers above, so every field and request code is set before
     * the views are built.
     */
    init {
        // 在初始化时自动开始设置视图
        setupView()
    }
    
    /**
     * 设置扫码结果回调
     */
    fun setScanCompletion(scanCompletion: ((Array<HmsScan>) -> Unit)?) {
        // The result paths read this field when they fire, so a callback assigned after
        // construction still takes effect.
        this.scanCompletion = scanCompletion
    }
    
    /**
     * 设置视图关闭回调
     */
    fun setCloseCompletion(closeCompletion: (() -> Unit)?) {
        this.closeCompletion = closeCompletion
    }
    
    /**
     * 设置视图并添加到父布局
     */
    private fun setupView() {
        // If the constructor runs on the UI thread, runOnUiThread executes the block immediately
        // and this catch covers it. Otherwise the block is posted, and exceptions thrown inside it
        // are not caught here.
        try {
            activity.runOnUiThread {
                // 获取屏幕尺寸
                val displayMetrics = DisplayMetrics()
                // These window metrics can leave out system bars, so they may be smaller than the
                // real display size that adjustSurface reads.
                activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
                mScreenWidth = displayMetrics.widthPixels
                mScreenHeight = displayMetrics.heightPixels
                
                val density = displayMetrics.density
                
                // 创建容器视图
                containerView = FrameLayout(activity)
                val containerParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
                containerView?.layoutParams = containerParams
                
                // 计算扫描框矩形（居中）
                val frameSize = (SCAN_FRAME_SIZE * density).toInt()
                val left = (mScreenWidth - frameSize) / 2
                val top = (mScreenHeight - frameSize) / 2
                // The rect must exist before the steps below, which position the scan line from
                // it. Children are added to the container in order, so each later step draws above
                // the earlier ones.
                scanFrameRect = Rect(left, top, left + frameSize, top + frameSize)
                
                // 1. 创建 SurfaceView（底层）
                setupSurfaceView(density)
                
                // 2. 创建扫码结果容器
                setupScanResultContainer(density)
                
                // 3. 创建扫描线动画
                setupScanLineAnimation(density)
                
                // 4. 标题栏（顶层）
                setupTitleBar(density)
                
                // 5. 底部视图（顶层）
                setupFooter(density)
                
                // 添加到父布局
                parentLayout.addView(containerView)
            }
        } catch (e: Exception) {
            // Only logged, so a failure leaves the overlay partly built or not attached at all.
            console.log("setupView error: ${e.message}")
        }
    }
    
    /**
     * 设置 SurfaceView
     */
    private fun setupSurfaceView(density: Float) {
        surfaceView = SurfaceView(activity)
        val surfaceParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        surfaceView?.layoutParams = surfaceParams
        // Added first, so the camera preview is the bottom layer under every overlay view.
        containerView?.addView(surfaceView, surfaceParams)
        
        surfaceHolder = surfaceView?.holder
        // surfaceCallback is a getter that builds a new object on each access; it is read only
        // here, once.
        surfaceHolder?.addCallback(surfaceCallback)
        
        // 调整 SurfaceView 尺寸
        adjustSurface(surfaceView)
        
        // 创建扫码结果视图（用于显示识别到的码）
        scanResultView = ScanResultView(activity)
        // A tap on one drawn code reports it as a one-element array and then resumes scanning.
        // This is the exit from multi-code selection mode.
        scanResultView!!.scanCompletion = { result: HmsScan ->
            // ScanResultView 的扫码回调，返回单个 HmsScan
            scanCompletion?.invoke(arrayOf(result))
            
            // 恢复扫描
            resetToScanningMode()
        }
        val scanResultParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        scanResultView?.layoutParams = scanResultParams
        containerView?.addView(scanResultView, scanResultParams)
    }
    
    /**
     * 调整 SurfaceView 尺寸
     */
    private fun adjustSurface(surfaceView: SurfaceView?) {
        // Sizes the preview to cover the screen at a 1080x1920 aspect ratio and centers it with a
        // negative margin. Example: a real size of 1080x2400 gives scaleW 1.0 and scaleH 1.25, so
        // the width becomes 1350 and leftMargin becomes -135, cropping 135 px on each side. A real
        // size of 1440x2400 takes the first branch instead, with height 2560 and topMargin -80. An
        // exact 9:16 screen gives margin 0, and no margin is set.
        surfaceView?.let { sv ->
            val lp = sv.layoutParams as FrameLayout.LayoutParams
            
            // 获取设备真实宽高
            val windowManager = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = windowManager.defaultDisplay
            val realSize = Point()
            display.getRealSize(realSize)
            val widthPx = realSize.x.toFloat()
            val heightPx = realSize.y.toFloat()
            
            // 缩放比例
            val scaleW = widthPx / 1080f
            val scaleH = heightPx / 1920f
            
            val margin: Int
            if (scaleW > scaleH) {
                val height = (1920 * scaleW).toInt()
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT
                lp.height = height
                margin = (-(height - heightPx) / 2).toInt()
                if (margin < 0) {
                    lp.topMargin = margin
                }
            } else {
                val width = (1080 * scaleH).toInt()
                lp.width = width
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT
                margin = (-(width - widthPx) / 2).toInt()
                if (margin < 0) {
                    lp.leftMargin = margin
                }
            }
        }
    }
    
    /**
     * 设置扫描框视图
     */
    private fun setupScanFrame(density: Float, frameSize: Int) {
        // Builds a 1 dp white outlined, transparent square of frameSize pixels, centered in a
        // full-size RelativeLayout, and keeps it in scanFrameView.
        val scanFrameContainer = RelativeLayout(activity)
        val frameContainerParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        scanFrameContainer.layoutParams = frameContainerParams
        
        val frameView = View(activity)
        val frameParams = RelativeLayout.LayoutParams(frameSize, frameSize)
        frameParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        frameView.layoutParams = frameParams
        
        // 设置边框样式
        val shape = GradientDrawable()
        shape.shape = GradientDrawable.RECTANGLE
        shape.setStroke((1 * density).toInt(), Color.WHITE)
        shape.setColor(Color.TRANSPARENT)
        frameView.background = shape
        
        scanFrameContainer.addView(frameView, frameParams)
        containerView?.addView(scanFrameContainer, frameContainerParams)
        scanFrameView = frameView
    }
    
    /**
     * 设置扫码结果容器
     */
    private fun setupScanResultContainer(density: Float) {
        // Relies on containerView having just been created in setupView; the non-null assertion
        // throws otherwise.
        scanResultContainer = ScanUIComponents.setupScanResultContainer(
            activity,
            containerView!!
        )
    }
    
    /**
     * 设置扫描线动画
     */
    private fun setupScanLineAnimation(density: Float) {
        // The returned view is kept so that hideScanLine can remove it during multi-code
        // selection.
        scanLineView = ScanUIComponents.setupScanLineAnimation(
            activity,
            containerView!!,
            density,
            scanFrameRect!!,
            mScreenWidth
        )
    }
    
    /**
     * 设置标题栏
     */
    private fun setupTitleBar(density: Float) {
        // The flashlight toggle flips the stored flag rather than using its argument, so the icon
        // and the camera both follow this class's state.
        val uiCallbacks = object : ScanUIComponents.ScanUICallbacks {
            override fun onClose() {
                closeCompletion?.invoke()
            }
            
            override fun onGalleryClick() {
                checkAndRequestGalleryPermissions()
            }
            
            override fun onFlashlightToggle(enabled: Boolean) {
                isFlashlightEnabled = !isFlashlightEnabled
                
                // 更新图标
                try {
                    flashlightButton?.setImageResource(
                        if (isFlashlightEnabled) R.drawable.light_open else R.drawable.light_close
                    )
                } catch (e: Exception) {
                    console.log("Failed to update flashlight icon: ${e.message}")
                }
                
                // 应用到相机
                setFlashlightEnabled(isFlashlightEnabled)
                
                console.log("Flashlight toggled: $isFlashlightEnabled")
            }
            
            override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
                this@MultiProcessorView.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
            
            override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                this@MultiProcessorView.onActivityResult(requestCode, resultCode, data)
            }
        }
        
        // The returned cancel button is made visible only on entering multi-code selection, and
        // its click resumes scanning.
        cancelButton = ScanUIComponents.setupTitleBar(
            activity,
            containerView!!,
            density,
            uiCallbacks,
            showCancelButton = true,
            onCancelClick = {
                resetToScanningMode()
            }
        )
    }
    
    /**
     * 设置底部视图
     */
    private fun setupFooter(density: Float) {
        // Holds the same callbacks as the title bar, so both bars behave the same for close,
        // gallery and flashlight.
        val uiCallbacks = object : ScanUIComponents.ScanUICallbacks {
            override fun onClose() {
                closeCompletion?.invoke()
            }
            
            override fun onGalleryClick() {
                checkAndRequestGalleryPermissions()
            }
            
            override fun onFlashlightToggle(enabled: Boolean) {
                isFlashlightEnabled = !isFlashlightEnabled
                
                // 更新图标
                try {
                    flashlightButton?.setImageResource(
                        if (isFlashlightEnabled) R.drawable.light_open else R.drawable.light_close
                    )
                } catch (e: Exception) {
                    console.log("Failed to update flashlight icon: ${e.message}")
                }
                
                // 应用到相机
                setFlashlightEnabled(isFlashlightEnabled)
                
                console.log("Flashlight toggled: $isFlashlightEnabled")
            }
            
            override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
                this@MultiProcessorView.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
            
            override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                this@MultiProcessorView.onActivityResult(requestCode, resultCode, data)
            }
        }
        
        // The returned button is the one whose icon the toggle and the camera-denial path update.
        // Its initial state comes from isFlashlightEnabled, which is false at construction.
        flashlightButton = ScanUIComponents.setupFooter(
            activity,
            containerView!!,
            density,
            isFlashlightEnabled,
            uiCallbacks,
            hideGalleryButton = hideGalleryButton
        )
    }
    
    /**
     * 设置闪光灯状态
     * @param enabled 是否启用闪光灯
     */
    private fun setFlashlightEnabled(enabled: Boolean) {
        // Called from the toggle and after a camera grant. cameraOperation is null until
        // initCamera runs, so an early call only leaves the flag set, and initCamera applies it
        // when the camera opens.
        try {
            console.log("Setting flashlight to: $enabled")
            
            // 检查权限
            val hasPermission = ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
            
            // Without camera permission, the flipped flag is kept and a request is made. The
            // camera applies it when it opens on grant; the result handler resets it to false on
            // denial.
            if (!hasPermission) {
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(Manifest.permission.CAMERA),
                    REQUEST_CODE_CAMERA
                )
                return
            }
            
            // 应用到相机
            cameraOperation?.setFlashlightEnabled(enabled)
        } catch (e: Exception) {
            console.log("Failed to set flashlight: ${e.message}")
        }
    }
    
    /**
     * 检查并请求相册权限
     */
    private fun checkAndRequestGalleryPermissions() {
        // The lambda opens the picker; ScanUIComponents decides when to run it, based on the
        // permission state and REQUEST_CODE_PERMISSIONS.
        ScanUIComponents.checkAndRequestGalleryPermissions(
            activity,
            REQUEST_CODE_PERMISSIONS,
            {
                openGallery()
            }
        )
    }
    
    /**
     * 打开相册
     */
    private fun openGallery() {
        // Tagged with REQUEST_CODE_GALLERY so that onActivityResult can recognize the chosen
        // image.
        ScanUIComponents.openGallery(activity, REQUEST_CODE_GALLERY)
    }
    
    /**
     * 处理权限请求结果
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Dispatches by request code: the first lambda handles the gallery permission and the
        // second receives the camera grant flag. On a grant, the flashlight is re-applied before
        // startScanning. On the first start, that call still finds no camera, so initCamera
        // applies the flag instead.
        ScanUIComponents.handlePermissionsResult(
            requestCode,
            grantResults,
            REQUEST_CODE_PERMISSIONS,
            REQUEST_CODE_CAMERA,
            {
                // 相册权限已授予
                openGallery()
            },
            { granted ->
                if (granted) {
                    console.log("Camera permission granted, starting scanning")
                    // 权限已授予，应用闪光灯状态并启动扫描
                    setFlashlightEnabled(isFlashlightEnabled)
                    startScanning()
                } else {
                    console.log("Camera permission denied")
                    // 权限被拒绝，更新闪光灯图标为关闭状态
                    isFlashlightEnabled = false
                    flashlightButton?.setImageResource(R.drawable.light_close)
                }
            }
        )
    }
    
    /**
     * 处理 activity 结果
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled pick or a missing intent is ignored. A picked image skips selection mode and
        // the sound, and sends every code found straight to scanCompletion.
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == REQUEST_CODE_GALLERY) {
                // 从相册选择的图片，直接返回所有识别到的码
                handleGalleryActivityResultMultiProcessor(
                    activity,
                    data,
                    scanTypes,
                    asyncMode
                ) { results: Array<HmsScan> ->
                    scanCompletion?.invoke(results)
                }
            }
        }
    }
    
    // ============================================
    // 相机操作
    // ============================================
    
    /**
     * 启动扫码
     */
    fun startScanning() {
        // On the UI thread, four cases are handled. Without permission, it requests it and stops.
        // If not running and the surface is valid, it opens the camera. If the surface is valid
        // while already running, it does nothing. Otherwise it retries every 100 ms. Example:
        // called right after construction, the surface is usually not created yet, so it retries
        // until surfaceCreated has run, and the next attempt opens the camera.
        activity.runOnUiThread {
            // 检查相机权限，如果没有权限先请求
            val hasPermission = ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
            
            if (!hasPermission) {
                // 没有权限，先请求权限
                console.log("Camera permission not granted, requesting")
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(Manifest.permission.CAMERA),
                    REQUEST_CODE_CAMERA
                )
                // 权限会在 onRequestPermissionsResult 中处理
                return@runOnUiThread
            }
            
            // 未运行且 surface 已准备好，立即初始化相机
            if (!isRunning && surfaceHolder?.surface?.isValid == true) {
                initCamera()
                isRunning = true
                console.log("Camera initialized successfully")
                return@runOnUiThread
            }
            
            if (surfaceHolder?.surface?.isValid == true) {
                return@runOnUiThread
            }
            
            // surface 还没准备好，稍后重试
            console.log("Surface not valid, waiting for surfaceCreated")
            // The Handler is created on the UI thread here, so each retry runs there too.
            Handler().postDelayed({ startScanning() }, 100L)
        }
    }
    
    /**
     * 停止扫码
     */
    fun stopScanning() {
        // The isRunning check makes repeated calls harmless; only the first call after a start
        // stops the camera.
        activity.runOnUiThread {
            if (isRunning) {
                stopCamera()
                isRunning = false
            }
        }
    }
    
    /**
     * 移除并释放资源
     */
    fun removeAndRelease() {
        // The nested stopScanning call runs immediately because this block is already on the UI
        // thread, so the camera stops before the views are detached.
        activity.runOnUiThread {
            stopScanning()
            isFlashlightEnabled = false
            parentLayout.removeView(containerView)
            containerView = null
            surfaceView = null
            scanResultContainer = null
            scanFrameView = null
            flashlightButton = null
            scanResultView = null
            
            // 清理音频资源
            releaseScanAudioPlayer()
        }
    }
    
    /**
     * These callbacks only log. Camera start-up polls the surface's validity in startScanning.
     * A getter, so that the callback exists when init's setupView registers it.
     */
    private val surfaceCallback get() = object : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) {
            console.log("surfaceCreated, isRunning: $isRunning")
        }
        
        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            console.log("surfaceChanged: ${width}x$height")
        }
        
        override fun surfaceDestroyed(holder: SurfaceHolder) {
            console.log("surfaceDestroyed")
        }
    }
    
    /**
     * 初始化相机
     */
    private fun initCamera() {
        // The order matters. The camera opens on the holder and gets the flashlight state first,
        // then the decode handler and mainHandler are created, and only then is the first frame
        // requested, so frame handling always finds mainHandler set.
        try {
            val operation = CameraOperation()
            cameraOperation = operation
            surfaceHolder?.let { operation.open(it) }
            // A flashlight turned on before the camera opened is applied now.
            if (isFlashlightEnabled) operation.setFlashlightEnabled(true)
            
            // 创建解码线程
            decodeThread = HandlerThread("DecodeThread")
            decodeThread!!.start()
            // Each message carries the frame width in arg1, the height in arg2 and NV21 bytes in
            // obj. After decoding, it requests the next frame, so frames arrive one per message.
            // In async mode, the next request goes out as soon as analysis has started, so
            // analyses can overlap.
            decodeHandler = object : Handler(decodeThread?.looper!!) {
                override fun handleMessage(msg: Message) {
                    val width = msg.arg1
                    val height = msg.arg2
                    val data = msg.obj as ByteArray
                    
                    // 更新相机尺寸信息
                    mainHandler?.post {
                        scanResultView?.setCameraInfo(width, height)
                    }
                    
                    if (asyncMode) {
                        decodeAsyn(width, height, data)
                    } else {
                        decodeSyn(width, height, data)
                    }
                    
                    // 继续接收下一帧
                    cameraOperation?.callbackFrame(decodeHandler, 1.0)
                }
            }
            
            mainHandler = Handler(Looper.getMainLooper())
            
            // 启动预览
            cameraOperation?.startPreview()
            cameraOperation?.callbackFrame(decodeHandler, 1.0)
        } catch (e: Exception) {
            console.log("initCamera error: ${e.message}")
        }
    }
    
    /**
     * 停止相机
     */
    private fun stopCamera() {
        // The preview stops and the camera closes before the decode thread quits. quit drops
        // queued frames, and join waits at most 500 ms for the thread to end.
        try {
            cameraOperation?.stopPreview()
            cameraOperation?.close()
            decodeThread?.quit()
            decodeThread?.join(500)
            decodeHandler = null
            mainHandler = null
        } catch (e: Exception) {
            console.log("stopCamera error: ${e.message}")
        }
    }
    
    /**
     * 同步解码
     */
    private fun decodeSyn(width: Int, height: Int, data: ByteArray) {
        // 已经进入多码选择模式，不再处理新的扫码结果
        if (isMultiCodeSelectionMode) {
            return
        }
        
        try {
            val bitmap = createBitmap(width, height, data)
            val mlFrame = MLFrame.fromBitmap(bitmap)
            val optionsCreator = HmsScanAnalyzerOptions.Creator()
            // 配置扫码类型
            if (scanTypes.isNotEmpty()) {
                if (scanTypes.size == 1) {
                    // Example: scanTypes [A, B, C] becomes setHmsScanTypes(A, B, C) through a
                    // first value plus the rest as varargs. An empty array sets no types and
                    // leaves the analyzer's default.
                    optionsCreator.setHmsScanTypes(scanTypes[0])
                } else {
                    val first = scanTypes[0]
                    val rest = scanTypes.sliceArray(1 until scanTypes.size)
                    optionsCreator.setHmsScanTypes(first, *rest)
                }
            }
            val analyzer = HmsScanAnalyzer(optionsCreator.create())
            val sparseArray = analyzer.analyseFrame(mlFrame)
            if (sparseArray != null && sparseArray.size() > 0) {
                val results = mutableListOf<HmsScan>()
                // Collects the results in the SparseArray's index order, so several codes arrive
                // as one batch.
                for (i in 0 until sparseArray.size()) {
                    results.add(sparseArray.valueAt(i))
                }
                handleScanResult(results.toTypedArray())
            }
            // Recycled only after analysis, because MLFrame reads the bitmap.
            bitmap.recycle()
        } catch (e: Exception) {
            console.log("decodeSyn error: ${e.message}")
        }
    }
    
    /**
     * 异步解码
     */
    private fun decodeAsyn(width: Int, height: Int, data: ByteArray) {
        // 已经进入多码选择模式，不再处理新的扫码结果
        if (isMultiCodeSelectionMode) {
            return
        }
        
        try {
            val bitmap = createBitmap(width, height, data)
            val mlFrame = MLFrame.fromBitmap(bitmap)
            val optionsCreator = HmsScanAnalyzerOptions.Creator()
            // 配置扫码类型
            if (scanTypes.isNotEmpty()) {
                if (scanTypes.size == 1) {
                    optionsCreator.setHmsScanTypes(scanTypes[0])
                } else {
                    val first = scanTypes[0]
                    val rest = scanTypes.sliceArray(1 until scanTypes.size)
                    optionsCreator.setHmsScanTypes(first, *rest)
                }
            }
            val analyzer = HmsScanAnalyzer(optionsCreator.create())
            // The analysis reads the bitmap until it ends, so each listener recycles it.
            analyzer.analyzInAsyn(mlFrame)
                .addOnSuccessListener { results ->
                    if (results != null && results.isNotEmpty()) {
                        handleScanResult(results.toTypedArray())
                    }
                    bitmap.recycle()
                }
                .addOnFailureListener { e ->
                    console.log("decodeAsyn error: ${e.message}")
                    bitmap.recycle()
                }
        } catch (e: Exception) {
            console.log("decodeAsyn error: ${e.message}")
        }
    }
    
    /**
     * 创建 Bitmap
     */
    private fun createBitmap(width: Int, height: Int, data: ByteArray): Bitmap {
        // Converts the raw NV21 preview bytes into a bitmap by encoding the full frame as a
        // quality-100 JPEG and decoding it again. No rotation is applied, so the bitmap keeps the
        // camera's frame orientation.
        val image = YuvImage(data, ImageFormat.NV21, width, height, null)
        val stream = ByteArrayOutputStream()
        val rect = Rect(0, 0, width, height)
        image.compressToJpeg(rect, 100, stream)
        val byteArray = stream.toByteArray()
        return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
    }
    
    /**
     * 处理扫码结果
     */
    private fun handleScanResult(scanResults: Array<HmsScan>) {
        // Runs on the UI thread. It clears old graphics, draws one graphic per code relative to
        // scanFrameRect, and plays the sound. One code is reported at once and cleared after 1 s
        // while scanning continues, so later frames that still show it report it again. Two or
        // more codes, for example three, draw three graphics, stop the preview and report nothing
        // until a tap or a cancel.
        activity.runOnUiThread {
            // Frames decoded before selection mode began are dropped here, where the flag is set.
            if (isMultiCodeSelectionMode) return@runOnUiThread
            // 清空之前的识别结果
            scanResultView?.clear()
            
            val density = activity.resources.displayMetrics.density
            
            // 更新扫码结果视图（在扫码框内显示码型框）
            for (scanResult in scanResults) {
                val scanGraphic = HmsScanGraphic(
                    scanResult,
                    scanFrameRect,
                    density,
                    fillColor
                )
                scanResultView?.add(scanGraphic)
            }
            scanResultView?.invalidate()
            
            // 播放扫码成功音效
            playScanSuccessSound()
            
            if (scanResults.size == 1) {
                // 单个码，直接返回
                scanCompletion?.invoke(scanResults)
                // 延迟清空
                mainHandler?.postDelayed({
                    scanResultView?.clear()
                }, 1000)
            } else {
                // 多个码，进入选择模式
                // 隐藏扫描线
                isMultiCodeSelectionMode = true
                hideScanLine()
                // 停止预览
                cameraOperation?.stopPreview()
                // 显示取消按钮
                cancelButton?.visibility = View.VISIBLE
            }
        }
    }
    
    /**
     * 隐藏扫描线
     */
    private fun hideScanLine() {
        // Nulling the field lets showScanLine rebuild the line when scanning resumes.
        scanLineView?.let { lineView ->
            // 清除动画
            lineView.clearAnimation()
            // 移除视图
            if (lineView.parent is ViewGroup) {
                (lineView.parent as ViewGroup).removeView(lineView)
            }
            scanLineView = null
        }
    }
    
    /**
     * 显示扫描线
     */
    private fun showScanLine() {
        // 如果扫描线已存在，不重复创建
        if (scanLineView != null) {
            return
        }
        
        // 重新创建并显示扫描线
        scanLineView = ImageView(activity)
        try {
            scanLineView!!.setImageResource(R.drawable.icon_scan_line)
        } catch (e: Exception) {
            console.log("Failed to load scan line icon: ${e.message}")
        }
        val density = activity.resources.displayMetrics.density
        // Example: at density 3 the line is 30 px tall. With the rect (90, 720, 990, 1620), the
        // margins become left 90, right 90 and top 720 on a 1080 px wide screen, and the line
        // travels 1620 - 30 - 720 = 870 px.
        val lineHeight = (10 * density).toInt()
        val lineParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            lineHeight
        )
        scanLineView?.layoutParams = lineParams
        scanLineView?.scaleType = ImageView.ScaleType.CENTER_CROP
        containerView?.addView(scanLineView)
        
        // 重新设置位置和动画
        val rect = scanFrameRect
        if (rect != null) {
            // 设置扫描线位置
            lineParams.leftMargin = rect.left
            lineParams.rightMargin = mScreenWidth - rect.right
            lineParams.topMargin = rect.top
            // Reassigning the params after changing the margins lets the view lay out at the scan
            // frame's top edge.
            scanLineView?.layoutParams = lineParams
            
            // 重新创建动画（从扫描框顶部到底部）
            val startY = rect.top
            val endY = rect.bottom - lineHeight
            val animation = TranslateAnimation(
                0f,
                0f,
                0f,
                (endY - startY).toFloat()
            )
            animation.duration = 1800 // 1.8秒
            animation.repeatCount = 0
            
            // 在动画后期（80%-100%）逐渐隐藏，避免突然消失
            val alphaAnimation = AlphaAnimation(1f, 0f)
            // With 1800 ms of travel, the fade lasts 360 ms and starts at 1440 ms.
            val fadeDuration = (1800 * 0.2).toLong() // 在动画最后20%时间内渐隐（从80%到100%）
            alphaAnimation.duration = fadeDuration
            alphaAnimation.startOffset = (1800 * 0.8).toLong() // 在动画进行到80%时开始渐隐
            
            // 组合动画：移动 + 渐隐
            // 注意：不使用 repeatCount=INFINITE，而是在 onAnimationEnd 中重新启动
            val animationSet = AnimationSet(false) // 不共享 Interpolator
            animationSet.addAnimation(animation)
            animationSet.addAnimation(alphaAnimation)
            animationSet.setFillAfter(false) // 不保持动画结束状态
            
            // 监听动画结束，通过代码重新启动动画（实现无限循环）
            animationSet.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                }
                
                // The loop restarts here from each end event until hideScanLine clears the
                // animation and drops the view.
                override fun onAnimationEnd(animation: Animation) {
                    // 清除当前动画并重新启动以实现无限循环
                    scanLineView?.clearAnimation()
                    scanLineView?.startAnimation(animationSet)
                }
                
                override fun onAnimationRepeat(animation: Animation) {
                }
            })
            
            scanLineView?.startAnimation(animationSet)
        }
    }
    
    /**
     * 取消选择，恢复扫描模式
     */
    private fun resetToScanningMode() {
        // 退出多码选择模式
        isMultiCodeSelectionMode = false
        
        // 清空扫码结果显示
        scanResultView?.clear()
        
        // 重新显示扫描线
        showScanLine()
        
        // 隐藏取消按钮
        cancelButton?.visibility = View.GONE
        
        // 重新启动扫码预览
        cameraOperation?.startPreview()
        cameraOperation?.callbackFrame(decodeHandler, 1.0)
    }
    
    /**
     * 播放扫码成功音效
     */
    private fun playScanSuccessSound() {
        // Called once per accepted result batch, whether it holds one code or several.
        audioManager.playSuccessSound(activity)
    }
    
    /**
     * 释放扫码音频播放器资源
     */
    private fun releaseScanAudioPlayer() {
        // Only reached through removeAndRelease, after the camera has stopped.
        audioManager.release()
    }
}
