/*
 * Builds a full-screen scanning overlay on a parent FrameLayout and drives an HMS RemoteView
 * camera scanner inside it. Construction runs setupView on the UI thread. That computes a centered
 * square scan frame, builds the RemoteView with that bounding box and the requested formats, and
 * stacks the camera view, a marker layer, corner bars and the ScanUIComponents title bar, scan
 * line and footer. Each live result clears old markers, shows a marker at the code's center, plays
 * a sound and goes to scanCompletion. startScanning and stopScanning guard the camera lifecycle
 * with isRunning, and removeAndRelease detaches and tears down. The host must forward permission
 * and activity results for gallery scans and flashlight requests to continue.
 */
package uts.sdk.modules.limeScan

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.huawei.hms.hmsscankit.RemoteView
import com.huawei.hms.ml.scan.HmsScan

import io.dcloud.uts.console

/**
 * 扫描中状态覆盖层。
 *
 * 负责扫码相关的生命周期、权限、结果分发和闪光灯流程。
 * UI 构造交给 `ScanUIComponents`，提示音交给 `AudioManager`。
 */
class DefinedView(
    private val activity: Activity,
    private val parentLayout: FrameLayout,
    private val scanTypes: IntArray = intArrayOf(HmsScan.ALL_SCAN_TYPE),
    private val continuouslyScan: Boolean = true,
    private val fillColor: String = "#00FF00",
    private val hideGalleryButton: Boolean = false,
) {
	companion object {
		private const val TAG = "DefinedView"
		/**
		 * Side of the scan frame in dp; setupView multiplies it by density, so at density 3 it
		 * becomes 900 px.
		 */
		private const val SCAN_FRAME_SIZE = 300
	}
	
	/**
	 * Null until setupView has run and again after releaseResources; every use goes through ?. so
	 * calls made outside that window do nothing.
	 */
	private var remoteView: RemoteView? = null
	private var containerView: FrameLayout? = null
	private var resultMarkerContainer: RelativeLayout? = null
	/**
	 * Set only after onStart/onResume have been sent, and cleared after onPause/onStop, so
	 * repeated start or stop calls are ignored.
	 */
	private var isRunning = false
	/**
	 * This view's idea of whether the light is on. The footer toggle flips it, and a denied camera
	 * permission resets it to false.
	 */
	private var isFlashlightEnabled = false
	private val audioManager = AudioManager()
	
	// Screen dimensions for coordinate calculation
	private var mScreenWidth = 0
	/**
	 * Pixel sizes from display metrics, filled in setupView and used to centre the scan frame.
	 */
	private var mScreenHeight = 0
	/**
	 * Set once in setupView; showScanResultMarker draws nothing while it is still null.
	 */
	private var scanFrameRect: Rect? = null
	private var scanFrameView: View? = null
	private var cameraInstance: Any? = null
	/**
	 * Icon returned by setupFooter, updated on each toggle and reset when camera permission is
	 * denied.
	 */
	private var flashlightButton: ImageView? = null
	
	// Permission request codes
	private val REQUEST_CODE_GALLERY = 1001
	/**
	 * The three request codes are distinct so permission and activity results can be routed back
	 * to the right continuation.
	 */
	private val REQUEST_CODE_PERMISSIONS = 1002
	/**
	 * Used when the flashlight needs camera permission; the result comes back through
	 * onRequestPermissionsResult.
	 */
	private val REQUEST_CODE_CAMERA = 1003

	/**
	 * Receives both live camera results and images decoded from the gallery.
	 */
	var scanCompletion: ((HmsScan) -> Unit)? = null

	/**
	 * Invoked by the title bar's close action; the overlay does not remove itself, the owner has
	 * to call removeAndRelease.
	 */
	var closeCompletion: (() -> Unit)? = null
	
	init {
		// runOnUiThread runs inline on the UI thread and posts otherwise, so off the UI thread the
		// views and remoteView appear only after the constructor returns.
		setupView()
	}
	
	fun startScanning() {
		// Posted to the UI thread, where RemoteView lifecycle calls are made; the isRunning check
		// makes repeated calls harmless.
		activity.runOnUiThread {
			if (!isRunning) {
				remoteView?.onStart()
				remoteView?.onResume()
				isRunning = true
			}
		}
	}
	
	fun stopScanning() {
		activity.runOnUiThread {
			if (isRunning) {
				// Reverse of the start order: pause before stop.
				remoteView?.onPause()
				remoteView?.onStop()
				isRunning = false
			}
		}
	}
	
	fun releaseResources() {
		// Already on the UI thread here, so stopScanning's own runOnUiThread runs inline and the
		// camera is paused and stopped before onDestroy. Dropping the view references afterwards
		// turns later calls on this object into no-ops.
		activity.runOnUiThread {
			stopScanning()
			isFlashlightEnabled = false
			remoteView?.onDestroy()
			remoteView = null
			containerView = null
			resultMarkerContainer = null
			scanFrameView = null
			flashlightButton = null
			
			// 释放音频资源
			releaseScanAudioPlayer()
		}
	}
	
	/**
	* 播放扫码成功提示音。
	* 具体播放实现在 AudioManager 中，控制器只负责触发时机。
	*/
	private fun playScanSuccessSound() {
		audioManager.playSuccessSound(activity)
	}

	/**
	* 释放音频播放器资源。
	* 在页面销毁时调用。
	*/
	private fun releaseScanAudioPlayer() {
		audioManager.release()
	}
	
    /**
     * Without camera permission this only asks for it; the grant returns through
     * onRequestPermissionsResult, which calls this method again. With permission it reaches into
     * RemoteView by reflection, tries three strategies in turn and stops at the first that
     * completes. Each strategy toggles the light rather than setting it to the requested value.
     */
    private fun setFlashlightEnabled(enable: Boolean) {
        try {
            console.log("Attempting to set flashlight to: $enable")
            
            // 检查相机权限
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                console.log("Camera permission not granted, requesting...")
                ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), REQUEST_CODE_CAMERA)
                return
            }
            
            // 方法1: 尝试直接调用 switchLight 方法
            remoteView?.let { view ->
                try {
                    // 查找并调用 switchLight 方法
                    val switchLightMethod = view.javaClass.getDeclaredMethod("switchLight")
                    switchLightMethod.isAccessible = true
                    switchLightMethod.invoke(view)
                    // switchLight takes no argument and toggles the light; the local flag already
                    // holds the state asked for.
                    console.log("Flashlight toggled using switchLight()")
                    return
                } catch (e: NoSuchMethodException) {
                    console.log("switchLight() method not found")
                }
                
                // 方法2: 尝试访问并修改 RemoteView 内部状态
                try {
                    // 查找 getLightStatus 和 setLightStatus 方法
                    val getLightStatusMethod = view.javaClass.getDeclaredMethod("getLightStatus")
                    // Boolean::class.java is the primitive boolean type, so this looks for
                    // setLightStatus(boolean).
                    val setLightStatusMethod = view.javaClass.getDeclaredMethod("setLightStatus", Boolean::class.java)
                    
                    getLightStatusMethod.isAccessible = true
                    setLightStatusMethod.isAccessible = true
                    
                    // 获取当前状态并切换
                    val currentStatus = getLightStatusMethod.invoke(view) as Boolean
                    val newStatus = !currentStatus
                    
                    setLightStatusMethod.invoke(view, newStatus)
                    isFlashlightEnabled = newStatus
                    console.log("Flashlight status changed to: $newStatus")
                    return
                } catch (e: NoSuchMethodException) {
                    console.log("getLightStatus/setLightStatus methods not found")
                }
                
                // 方法3: 尝试访问 remoteView 内部
                try {
                    // 查找 getRemoteView 方法
                    val getRemoteViewMethod = view.javaClass.getDeclaredMethod("getRemoteView")
                    getRemoteViewMethod.isAccessible = true
                    val remoteViewInstance = getRemoteViewMethod.invoke(view)
                    
                    // 查找 lightStatus 字段
                    val lightStatusField = remoteViewInstance.javaClass.getDeclaredField("lightStatus")
                    lightStatusField.isAccessible = true
                    val currentStatus = lightStatusField.getBoolean(remoteViewInstance)
                    val newStatus = !currentStatus
                    lightStatusField.setBoolean(remoteViewInstance, newStatus)
                    
                    // 更新 UI
                    val updateLightStatusMethod = remoteViewInstance.javaClass.getDeclaredMethod("updateLightStatus")
                    updateLightStatusMethod.isAccessible = true
                    updateLightStatusMethod.invoke(remoteViewInstance)
                    
                    isFlashlightEnabled = newStatus
                    console.log("Flashlight toggled to: $isFlashlightEnabled")
                    return
                } catch (e: Exception) {
                    console.log("Failed to access remote view internals: ${e.message}")
                }
            }

            // Reached when remoteView is null or when strategy three failed.
            console.log("Could not find flashlight control method")
        } catch (e: Exception) {
            console.log("Failed to set flashlight: ${e.message}")
            e.printStackTrace()
        }
    }
    
    /**
     * 检查并请求相册权限
    * 权限流程交给 ScanUIComponents，控制器只在授权成功后继续打开相册。
     */
    private fun checkAndRequestGalleryPermissions() {
        // REQUEST_CODE_PERMISSIONS lets the asynchronous answer be matched in
        // onRequestPermissionsResult; openGallery is the continuation once access is granted.
        ScanUIComponents.checkAndRequestGalleryPermissions(activity, REQUEST_CODE_PERMISSIONS) {
            openGallery()
        }
    }
    
    /**
     * 打开相册
     */
    private fun openGallery() {
        // REQUEST_CODE_GALLERY ties the picked image back to onActivityResult.
        ScanUIComponents.openGallery(activity, REQUEST_CODE_GALLERY)
    }
    
    /**
    * 处理权限请求结果。
    * 具体分支交给 ScanUIComponents，这里只决定后续由谁继续处理。
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Hands over both request codes and two continuations. The first opens the picker after
        // gallery access is granted. The second is told whether camera permission was granted.
        ScanUIComponents.handlePermissionsResult(requestCode, grantResults, REQUEST_CODE_PERMISSIONS, REQUEST_CODE_CAMERA, {
            openGallery()
        }, { success ->
            if (success) {
                // Retries the light once permission arrives; the flag already holds the state the
                // toggle asked for.
                setFlashlightEnabled(isFlashlightEnabled)
            } else {
                // On denial the flag and icon go back to off, so the UI does not show a light that
                // never turned on.
                isFlashlightEnabled = false
                flashlightButton?.setImageResource(R.drawable.light_close)
            }
        })
    }
    
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the gallery code with RESULT_OK and data is handled; cancelled picks and other
        // codes are ignored.
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == REQUEST_CODE_GALLERY) {
                // Gallery results are decoded with the same scanTypes and go straight to
                // scanCompletion, with no marker or sound.
                handleGalleryActivityResult(activity, data, scanTypes) { scanResult ->
                    scanCompletion?.invoke(scanResult)
                }
            }
        }
    }
	
	/**
	 * Always runs on the UI thread. It clears earlier markers first, stopping their animations
	 * before removal, so only the newest result is marked.
	 */
	private fun showScanResultMarker(scanResult: HmsScan) {
		activity.runOnUiThread {
			// Clear old markers (including animations)
			resultMarkerContainer?.let { container ->
				for (i in 0 until container.childCount) {
					val child = container.getChildAt(i)
					child.clearAnimation()
				}
				container.removeAllViews()
			}
			
			try {
				// Uses full display pixels, matching the coordinates used to build scanFrameRect.
				val displayMetrics = activity.resources.displayMetrics
				val screenWidth = displayMetrics.widthPixels
				val screenHeight = displayMetrics.heightPixels
				val density = displayMetrics.density
				
                // Get scan frame rectangle
                scanFrameRect?.let { scanFrame ->
                    // Use boundingBox to calculate center
                    val borderRect = scanResult.getBorderRect()
                    if (borderRect != null) {
                        // Use utility to convert coordinates
                        ScanUIComponents.convertToScreenCoordinates(borderRect, scanFrame, screenWidth, screenHeight)
                        // Calculate center point
                        val centerPoint = ScanUIComponents.calculateCenterPoint(scanResult, scanFrame, screenWidth, screenHeight)
                        
                        // A marker is added only when the centre lies within the screen, edges
                        // included; on a 1080x2340 display a centre at (1100, 500) is dropped.
                        if (centerPoint != null && 
                            centerPoint.x >= 0 && centerPoint.x <= screenWidth &&
                            centerPoint.y >= 0 && centerPoint.y <= screenHeight) {
                            // Create and display center marker
							val marker = ScanUIComponents.createCenterMarker(activity, centerPoint, density, fillColor)
							resultMarkerContainer?.addView(marker)
                        }
                    }
                }
			} catch (e: Exception) {
				console.log("Failed to show scan result marker: ${e.message}")
			}
		}
	}
    
    /**
     * Removes the overlay from parentLayout before releaseResources clears containerView, because
     * after that no reference is left to remove. A failed removal is logged and release still
     * runs.
     */
    fun removeAndRelease() {
        stopScanning()
        containerView?.let {
            try {
                parentLayout.removeView(it)
            } catch (e: Exception) {
                console.log("Failed to remove container view: ${e.message}")
            }
        }
        releaseResources()
    }
	
    /**
     * Everything is built inside one try block. parentLayout.addView comes last, so an exception
     * part way through is logged and leaves nothing attached to the parent.
     */
    private fun setupView() {
        activity.runOnUiThread {
            try {
                //准备布局
                containerView = FrameLayout(activity)
				val containerParams = FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT
				)
				containerView?.layoutParams = containerParams
				
				// Get screen dimensions
				val displayMetrics = activity.resources.displayMetrics
				val density = displayMetrics.density
				mScreenWidth = displayMetrics.widthPixels
				mScreenHeight = displayMetrics.heightPixels
				
				// Calculate scan frame rectangle (centered, 300dp x 300dp)
				val halfFrameSize = SCAN_FRAME_SIZE * density / 2
				val left = (mScreenWidth / 2 - halfFrameSize).toInt()
				val right = (mScreenWidth / 2 + halfFrameSize).toInt()
				val top = (mScreenHeight / 2 - halfFrameSize).toInt()
				val bottom = (mScreenHeight / 2 + halfFrameSize).toInt()
				val rect = Rect(left, top, right, bottom)
				scanFrameRect = rect
				
				// Initialize RemoteView with options
				val builder = RemoteView.Builder()
					.setContext(activity)
					.setBoundingBox(rect)
					.setContinuouslyScan(continuouslyScan)
				
				// Support both single and multiple scan types
				if (scanTypes.isNotEmpty()) {
					if (scanTypes.size == 1) {
						// Single scan type - use primitive int
						builder.setFormat(scanTypes[0])
					} else {
						// Multiple scan types - pass first int and the rest as varargs
						val first = scanTypes[0]
						// For [a, b, c] this passes a first and [b, c] as varargs, matching the
						// setFormat(int, int...) shape.
						val rest = scanTypes.sliceArray(1 until scanTypes.size)
						builder.setFormat(first, *rest)
					}
				}
				
				remoteView = builder.build()
				// RemoteView needs onCreate before startScanning can send onStart/onResume.
				remoteView?.onCreate(null)
				
				// Set up callback for scan results
				remoteView?.setOnResultCallback { results ->
					if (results != null && results.isNotEmpty() && results[0] != null) {
						val scanResult = results[0]!!

						// The marker steps go through runOnUiThread. When the callback arrives off
						// the UI thread, they are posted and do not hold back the sound or
						// scanCompletion.
						activity.runOnUiThread {
                            // Clear old markers
							resultMarkerContainer?.let { container ->
                                for (i in 0 until container.childCount) {
                                    container.getChildAt(i).clearAnimation()
                                }
                                container.removeAllViews()
                            }
                        }
                        
                        // Show marker
                        showScanResultMarker(scanResult)

						// Play success sound
						playScanSuccessSound()

						scanCompletion?.invoke(scanResult)
					}
				}
                
                // Add RemoteView to container
				val remoteViewParams = FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT
				)
				// Later children draw on top. The stacking order is camera, marker layer, corner
				// bars, title bar, scan line and footer.
				remoteView?.let {
					containerView?.addView(it, remoteViewParams)
				}
                
				// Add result marker container (above RemoteView)
				resultMarkerContainer = RelativeLayout(activity)
				val markerContainerParams = FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT
				)
				resultMarkerContainer?.layoutParams = markerContainerParams
				resultMarkerContainer?.let {
					containerView?.addView(it)
				}
				
                // Calculate corner border size (white corners)
                val cornerLength = (20 * density).toInt() // Corner length
                val cornerThickness = (3 * density).toInt() // Corner thickness
                
                // Top-left corner
                val topLeftHorizontal = View(activity)
                val topLeftHParams = FrameLayout.LayoutParams(cornerLength, cornerThickness)
                topLeftHParams.leftMargin = rect.left
                topLeftHParams.topMargin = rect.top
                topLeftHorizontal.layoutParams = topLeftHParams
                topLeftHorizontal.setBackgroundColor(Color.WHITE)
                containerView?.addView(topLeftHorizontal)
                
                val topLeftVertical = View(activity)
                val topLeftVParams = FrameLayout.LayoutParams(cornerThickness, cornerLength)
                topLeftVParams.leftMargin = rect.left
                topLeftVParams.topMargin = rect.top
                topLeftVertical.layoutParams = topLeftVParams
                topLeftVertical.setBackgroundColor(Color.WHITE)
                containerView?.addView(topLeftVertical)
                
                // Top-right corner
                val topRightHorizontal = View(activity)
                val topRightHParams = FrameLayout.LayoutParams(cornerLength, cornerThickness)
                // Right and bottom bars are offset by their own length or thickness so they end on
                // the frame edge; with right at 990 this bar starts at 930.
                topRightHParams.leftMargin = rect.right - cornerLength
                topRightHParams.topMargin = rect.top
                topRightHorizontal.layoutParams = topRightHParams
                topRightHorizontal.setBackgroundColor(Color.WHITE)
                containerView?.addView(topRightHorizontal)
                
                val topRightVertical = View(activity)
                val topRightVParams = FrameLayout.LayoutParams(cornerThickness, cornerLength)
                topRightVParams.leftMargin = rect.right - cornerThickness
                topRightVParams.topMargin = rect.top
                topRightVertical.layoutParams = topRightVParams
                topRightVertical.setBackgroundColor(Color.WHITE)
                containerView?.addView(topRightVertical)
                
                // Bottom-left corner
                val bottomLeftHorizontal = View(activity)
                val bottomLeftHParams = FrameLayout.LayoutParams(cornerLength, cornerThickness)
                bottomLeftHParams.leftMargin = rect.left
                bottomLeftHParams.topMargin = rect.bottom - cornerThickness
                bottomLeftHorizontal.layoutParams = bottomLeftHParams
                bottomLeftHorizontal.setBackgroundColor(Color.WHITE)
                containerView?.addView(bottomLeftHorizontal)
                
                val bottomLeftVertical = View(activity)
                val bottomLeftVParams = FrameLayout.LayoutParams(cornerThickness, cornerLength)
                bottomLeftVParams.leftMargin = rect.left
                bottomLeftVParams.topMargin = rect.bottom - cornerLength
                bottomLeftVertical.layoutParams = bottomLeftVParams
                bottomLeftVertical.setBackgroundColor(Color.WHITE)
                containerView?.addView(bottomLeftVertical)
                
                // Bottom-right corner
                val bottomRightHorizontal = View(activity)
                val bottomRightHParams = FrameLayout.LayoutParams(cornerLength, cornerThickness)
                bottomRightHParams.leftMargin = rect.right - cornerLength
                bottomRightHParams.topMargin = rect.bottom - cornerThickness
                bottomRightHorizontal.layoutParams = bottomRightHParams
                bottomRightHorizontal.setBackgroundColor(Color.WHITE)
                containerView?.addView(bottomRightHorizontal)
                
                val bottomRightVertical = View(activity)
                val bottomRightVParams = FrameLayout.LayoutParams(cornerThickness, cornerLength)
                bottomRightVParams.leftMargin = rect.right - cornerThickness
                bottomRightVParams.topMargin = rect.bottom - cornerLength
                bottomRightVertical.layoutParams = bottomRightVParams
                bottomRightVertical.setBackgroundColor(Color.WHITE)
                containerView?.addView(bottomRightVertical)
                
				// ========== 标题栏和底部菜单 ==========
                val callbacks = object : ScanUIComponents.ScanUICallbacks {
                    override fun onClose() {
                        closeCompletion?.invoke()
                    }
                    override fun onGalleryClick() {
                        checkAndRequestGalleryPermissions()
                    }
                    override fun onFlashlightToggle(enabled: Boolean) {
                        // The footer always passes the negation of its first state, so the state
                        // is flipped from this field, as in MultiProcessorView.
                        isFlashlightEnabled = !isFlashlightEnabled
                        try {
                            flashlightButton?.setImageResource(
                                if (isFlashlightEnabled) R.drawable.light_open else R.drawable.light_close
                            )
                        } catch (e: Exception) {
                            console.log("Failed to update flashlight icon: ${e.message}")
                        }
                        setFlashlightEnabled(isFlashlightEnabled)
                        console.log("Flashlight toggled: $isFlashlightEnabled")
                    }
                    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
                        // Qualified with this@DefinedView because the anonymous object has a
                        // method of the same name.
                        this@DefinedView.onRequestPermissionsResult(requestCode, permissions, grantResults)
                    }
                    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                        this@DefinedView.onActivityResult(requestCode, resultCode, data)
                    }
                }

                // The !! cannot fail here, because containerView was assigned at the start of this
                // same block.
                ScanUIComponents.setupTitleBar(activity, containerView!!, density, callbacks)
                
                // ========== 扫描线动画 ==========
                ScanUIComponents.setupScanLineAnimation(activity, containerView!!, density, scanFrameRect!!, mScreenWidth)
                
                // ========== 底部操作按钮 ==========
                flashlightButton = ScanUIComponents.setupFooter(activity, containerView!!, density, isFlashlightEnabled, callbacks, hideGalleryButton)
                
                // Attached last, so the parent receives the overlay only once it is fully built.
                containerView?.let {
                    parentLayout.addView(it)
                }
            } catch (e: Exception) {
                console.log("Failed to setup view: ${e.message}")
            }
        }
    }
    
    /**
     * These forward host lifecycle events straight to RemoteView and do not read or change
     * isRunning.
     */
    fun onCreate() {
        remoteView?.onCreate(null)
    }
    
    fun onStart() {
        remoteView?.onStart()
    }
    
    fun onResume() {
        remoteView?.onResume()
    }
    
    fun onPause() {
        remoteView?.onPause()
    }
    
    fun onStop() {
        remoteView?.onStop()
    }
    
    fun onDestroy() {
        remoteView?.onDestroy()
    }
}
