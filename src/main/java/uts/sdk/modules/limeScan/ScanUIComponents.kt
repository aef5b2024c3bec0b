/*
 * Builds a camera scan screen's overlay views in code and handles its gallery and permission
 * steps. Each setup method adds its own layer to a caller-supplied FrameLayout: a title bar with
 * close and an optional hidden cancel button, a footer with gallery and flashlight circle buttons,
 * a looping scan line placed on the scan frame, and a full-size RelativeLayout for result markers.
 * Button presses reach the caller through ScanUICallbacks. calculateCenterPoint and
 * convertToScreenCoordinates shift HMS scan rectangles by the offset of a scan frame centred on
 * the screen. Gallery access takes two steps: checkAndRequestGalleryPermissions either calls back
 * at once or asks the system, and handlePermissionsResult must then receive the activity's
 * permission result.
 */
package uts.sdk.modules.limeScan

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.provider.MediaStore
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.ScaleAnimation
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.huawei.hms.ml.scan.HmsScan
import io.dcloud.uts.console

/**
 * 扫码UI组件类
 * 负责创建和管理扫码相关的UI组件
 */
object ScanUIComponents {
	// 扫描框大小常量
	private const val SCAN_FRAME_SIZE = 300

	/**
	 * 创建圆形按钮
	 * @param context 上下文
	 * @param iconRes 图标资源ID
	 * @param circleSize 圆形大小
	 * @param iconSize 图标大小
	 * @param circleColor 圆形颜色
	 * @param onClick 点击事件回调
	 */
	fun createCircleButton(
		context: Activity,
		iconRes: Int,
		circleSize: Int,
		iconSize: Int,
		circleColor: String,
		onClick: (ImageView) -> Unit
	): LinearLayout {
		// Builds a three-level tree: this LinearLayout holds a RelativeLayout that stacks a filled
		// circle under an icon; setupFooter depends on exactly this nesting to find the icon
		// again.
		val layout = LinearLayout(context)
		layout.orientation = LinearLayout.VERTICAL
		layout.gravity = Gravity.CENTER
		layout.layoutParams = LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT
		)

		val circleContainer = RelativeLayout(context).apply {
			layoutParams = RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT
			)
		}

		val circle = View(context).apply {
			// The circle sets the container's size, and the icon is centred on it and drawn over
			// it because it is added second.
			layoutParams = RelativeLayout.LayoutParams(circleSize, circleSize)
			val shape = GradientDrawable()
			shape.shape = GradientDrawable.OVAL
			// Color.parseColor accepts #RRGGBB or #AARRGGBB and throws IllegalArgumentException
			// otherwise; "#66FFFFFF", for example, gives translucent white.
			shape.setColor(Color.parseColor(circleColor))
			background = shape
		}
		circleContainer.addView(circle)

		val iconView = ImageView(context).apply {
			// A failed resource lookup is only logged, leaving the icon empty while the button
			// still responds.
			try {
				setImageResource(iconRes)
			} catch (e: Exception) {
				console.log("Failed to load icon: ${e.message}")
			}
			layoutParams = RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT
			).apply {
				// These overwrite the WRAP_CONTENT values passed to the constructor, so the icon
				// is always iconSize square.
				width = iconSize
				height = iconSize
				addRule(RelativeLayout.CENTER_IN_PARENT)
			}
			scaleType = ImageView.ScaleType.CENTER_INSIDE
			setPadding(0, 0, 0, 0)
			// The fixed id 1 is how setupFooter's findViewById finds this icon; it only has to be
			// unique inside this button's RelativeLayout.
			id = 1
		}
		circleContainer.addView(iconView)

		// The listener sits on the circle, not the icon. Returning true consumes ACTION_DOWN,
		// which is what lets the later ACTION_UP arrive. Only an ACTION_UP inside the circle fires
		// onClick.
		circle.setOnTouchListener(object : View.OnTouchListener {
			override fun onTouch(v: View, event: MotionEvent): Boolean {
				// Coordinates are local to the circle: on a 168-pixel circle, an ACTION_UP at x =
				// 170 or at any negative coordinate is ignored.
				if (event.action == MotionEvent.ACTION_UP && event.x >= 0 && event.y >= 0 && event.x < v.width && event.y < v.height) {
					// The icon view is passed to the callback so the caller can act on it, for
					// example by changing its image.
					onClick(iconView)
				}
				return true
			}
		})

		layout.addView(circleContainer)
		return layout
	}

	/**
	 * 设置标题栏
	 */
	fun setupTitleBar(
		activity: Activity,
		containerView: FrameLayout,
		density: Float,
		callbacks: ScanUICallbacks,
		showCancelButton: Boolean = false,
		onCancelClick: (() -> Unit)? = null
	): ImageView? {
		// All sizes here are dp scaled by density; at density 3.0 the bar sits 90 px from the top
		// with 48 px side margins.
		val titleBarLayout = RelativeLayout(activity).apply {
			var params = FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT
			)
			params.topMargin = (30 * density).toInt()
			params.rightMargin = (16 * density).toInt()
			params.leftMargin = (16 * density).toInt()
			layoutParams = params
		}

		// 添加关闭按钮（左侧）
		val closeBtn = ImageView(activity).apply {
			try {
				setImageResource(R.drawable.close)
			} catch (e: Exception) {
				console.log("Failed to load close icon: ${e.message}")
			}
			layoutParams = RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT
			).apply {
				// A 28 dp square, 84 px at density 3.0; with no alignment rule, RelativeLayout
				// puts it at the bar's top-left.
				width = (28 * density).toInt()
				height = (28 * density).toInt()
			}
			setPadding(0, 0, 0, 0)
			contentDescription = "close"

			// There is no bounds check here, so an ACTION_UP ending a gesture that began on the
			// button calls onClose even if the finger slid away.
			setOnTouchListener(object : View.OnTouchListener {
				override fun onTouch(v: View, event: MotionEvent): Boolean {
					when (event.action) {
						MotionEvent.ACTION_UP -> {
							callbacks.onClose()
						}
					}
					return true
				}
			})
		}
		titleBarLayout.addView(closeBtn)

		// 如果需要显示取消按钮，则在右侧添加
		val cancelBtn = if (showCancelButton) {
			// The cancel button exists only when showCancelButton is true and starts GONE, so the
			// caller must keep the returned view to show it; otherwise the method returns null.
			ImageView(activity).apply {
				try {
					setImageResource(R.drawable.scan)
				} catch (e: Exception) {
					console.log("Failed to load cancel icon: ${e.message}")
				}
				layoutParams = RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT
				).apply {
					width = (28 * density).toInt()
					height = (28 * density).toInt()
					// ALIGN_PARENT_RIGHT puts it at the bar's right edge, opposite the close
					// button.
					addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
				}
				setPadding(0, 0, 0, 0)
				contentDescription = "cancel"
				visibility = View.GONE // 默认隐藏
				id = View.generateViewId() // 设置ID以便后续引用

				setOnTouchListener(object : View.OnTouchListener {
					override fun onTouch(v: View, event: MotionEvent): Boolean {
						when (event.action) {
							MotionEvent.ACTION_UP -> {
								// With a null onCancelClick the touch is still consumed, but
								// nothing happens.
								onCancelClick?.invoke()
							}
						}
						return true
					}
				})
			}.also { titleBarLayout.addView(it) }
		} else {
			null
		}

		// FrameLayout draws later children on top, so views added to containerView after this call
		// cover the bar.
		containerView.addView(titleBarLayout)
		return cancelBtn
	}

	/**
	 * 设置页脚
	 */
	fun setupFooter(
		activity: Activity,
		containerView: FrameLayout,
		density: Float,
		isFlashlightEnabled: Boolean,
		callbacks: ScanUICallbacks,
		hideGalleryButton: Boolean = false
	): ImageView {
		val footerContainer = RelativeLayout(activity).apply {
			layoutParams = FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT
			).apply {
				// A fixed 100 dp band at the container's bottom, 200 px tall at density 2.0.
				height = (100 * density).toInt()
				gravity = Gravity.BOTTOM
			}
		}

		// 相册按钮（左侧）- 根据配置决定是否显示
		if (!hideGalleryButton) {
			// A 56 dp translucent-white circle with a 28 dp icon, 16 dp from the left and centred
			// vertically; with hideGalleryButton true it is never created.
			createCircleButton(activity, R.drawable.photo,
				(56 * density).toInt(),
				(28 * density).toInt(),
				"#66FFFFFF") {
				// The tap only calls onGalleryClick; this method neither opens the gallery nor
				// asks for permission.
				callbacks.onGalleryClick()
			}.apply {
				// Replacing the LinearLayout params from createCircleButton with RelativeLayout
				// params is what makes the alignment rules work in footerContainer.
				layoutParams = RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT
				).apply {
					addRule(RelativeLayout.ALIGN_PARENT_LEFT)
					addRule(RelativeLayout.CENTER_VERTICAL)
					leftMargin = (16 * density).toInt()
				}
				footerContainer.addView(this)
			}
		}

		// 闪光灯按钮（居中）
		val flashlightBtnContainer = createCircleButton(
			activity,
			if (isFlashlightEnabled) R.drawable.light_open else R.drawable.light_close,
			(56 * density).toInt(),
			(56 * density).toInt(),
			"#00FFFFFF"
		) {
			// The requested state is the negation of isFlashlightEnabled as passed to setupFooter;
			// this lambda captures that value once instead of reading it on each tap.
			callbacks.onFlashlightToggle(!isFlashlightEnabled)
		}.apply {
			// The circle's alpha is 00, so only the 56 dp icon shows, yet the whole circle still
			// takes touches; CENTER_IN_PARENT centres it in the footer.
			layoutParams = RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT
			).apply {
				addRule(RelativeLayout.CENTER_IN_PARENT)
			}
			footerContainer.addView(this)
		}

		containerView.addView(footerContainer)

		// 获取闪光灯按钮的ImageView
		return flashlightBtnContainer.getChildAt(0)?.let { child ->
			if (child is RelativeLayout) {
				// getChildAt(0) is the RelativeLayout from createCircleButton, and id 1 is its
				// icon, the same ImageView the flashlight callback receives.
				child.findViewById<ImageView>(1)
			} else {
				// If that nesting changes, the fallback returns a new ImageView attached to
				// nothing, so changing it has no visible effect.
				null
			}
		} ?: ImageView(activity) // 如果找不到，返回一个默认的ImageView
	}

	/**
	 * 设置扫描线动画
	 */
	fun setupScanLineAnimation(
		activity: Activity,
		containerView: FrameLayout,
		density: Float,
		scanFrameRect: Rect,
		screenWidth: Int
	): ImageView {
		// The line is 10 dp tall and as wide as the container; it starts at the container's top
		// until the first layout moves it.
		val scanLineView = ImageView(activity).apply {
			try {
				setImageResource(R.drawable.icon_scan_line)
			} catch (e: Exception) {
				console.log("Failed to load scan line icon: ${e.message}")
			}

			// 设置布局参数
			layoutParams = FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				(10 * density).toInt()
			).apply {
				// 初始位置将在onLayoutChange中更新
			}

			// 居中裁剪缩放
			scaleType = ImageView.ScaleType.CENTER_CROP

			// 添加到容器
			containerView.addView(this)
		}

		// 监听容器布局完成事件，确保扫描框已经绘制完成
		containerView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
			// This runs on the container's first layout only: setting the top margin asks for
			// another layout, which would start the animation afresh every pass.
			override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int,
				oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
				v.removeOnLayoutChangeListener(this)
				// 更新扫描线位置到扫描框顶部
				val layoutParams = scanLineView.layoutParams as FrameLayout.LayoutParams
				// scanFrameRect is read only now, so its top must be in the container's pixel
				// coordinates; the margin puts the line's top edge on it.
				layoutParams.topMargin = scanFrameRect.top
				// Reassigning layoutParams requests the layout that applies the new margin.
				scanLineView.layoutParams = layoutParams

				// 创建动画，从扫描框顶部到底部
				val animSet = AnimationSet(true).apply {
					// ABSOLUTE values are pixel offsets from the view's laid-out position, which
					// the top margin already puts at the frame's top. For example, with top 400,
					// bottom 1300 and density 3.0, Y moves from 0 to 870.
					addAnimation(TranslateAnimation(
						Animation.ABSOLUTE, 0f,  // 从X轴的起始位置
						Animation.ABSOLUTE, 0f,  // 到X轴的结束位置
						Animation.ABSOLUTE, 0f,  // 从Y轴的起始位置（当前顶部）
						Animation.ABSOLUTE, (scanFrameRect.bottom - scanFrameRect.top - (10 * density).toFloat())  // 到Y轴的结束位置（扫描框底部减去扫描线高度）
					).apply {
						// One pass takes 1300 ms; with no repeats the set ends after one pass and
						// ScanLineAnimationListener restarts it, which gives the endless sweep.
						duration = 1300
						startOffset = 0
						repeatCount = 0
						// fillAfter keeps the line at the frame's bottom between the end of a pass
						// and the restart.
						fillAfter = true
					})

					// Opacity falls from 1.0 to 0.6 over the same 1300 ms, so the line dims near
					// the bottom and is fully opaque again after each restart.
					addAnimation(AlphaAnimation(1.0f, 0.6f).apply {
						duration = 1300
						repeatMode = Animation.REVERSE
						repeatCount = 0
						fillAfter = true
					})

					// 添加动画监听器，实现无限循环
					setAnimationListener(ScanLineAnimationListener(scanLineView, this))
				}

				// 启动动画
				scanLineView.startAnimation(animSet)
			}
		})

		// The view is returned before any animation runs; the sweep starts only after the
		// container's first layout.
		return scanLineView
	}

	/**
	 * 设置扫码结果容器
	 */
	fun setupScanResultContainer(activity: Activity, containerView: FrameLayout): RelativeLayout {
		// A full-size transparent layer; the marker and border helpers build RelativeLayout
		// params, so their margins take effect only in a parent like this.
		val scanResultContainer = RelativeLayout(activity).apply {
			layoutParams = FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT
			)
		}
		// Added after the layers already in the container, so markers placed here draw above them.
		containerView.addView(scanResultContainer)
		return scanResultContainer
	}

	/**
	 * 创建角标记
	 */
	fun createCornerMarker(activity: Activity, point: Point, density: Float): View {
		val cornerView = View(activity)
		// A 12 dp square centred on point: at density 3.0 it is 36 px, so point (500, 800) gives
		// margins 482 and 782.
		val pointSize = (12 * density).toInt()
		val params = RelativeLayout.LayoutParams(pointSize, pointSize).apply {
			leftMargin = point.x - pointSize / 2
			topMargin = point.y - pointSize / 2
		}
		cornerView.layoutParams = params
		cornerView.setBackgroundColor(Color.GREEN)

		// 添加出现动画
		val scaleAnim = ScaleAnimation(
			0.5f, 1.0f,
			0.5f, 1.0f,
			Animation.RELATIVE_TO_SELF, 0.5f,
			Animation.RELATIVE_TO_SELF, 0.5f
		).apply {
			duration = 300
		}

		val alphaAnim = AlphaAnimation(0f, 1f).apply {
			duration = 300
		}

		// Both parts last 300 ms with the pivot at the view's centre, so the marker grows in place
		// from half size while fading in, then stays.
		val animationSet = AnimationSet(true).apply {
			addAnimation(scaleAnim)
			addAnimation(alphaAnim)
		}

		// The animation is set before the view is attached and plays when the view is first drawn.
		cornerView.startAnimation(animationSet)
		return cornerView
	}

	/**
	 * 创建边框视图
	 */
	fun createBorderView(activity: Activity, rect: Rect, density: Float): View {
		val borderView = View(activity)
		// rect must already be in the parent's pixel coordinates, for example from
		// convertToScreenCoordinates; it sets both size and margins unchanged.
		val borderParams = RelativeLayout.LayoutParams(rect.width(), rect.height()).apply {
			leftMargin = rect.left
			topMargin = rect.top
		}
		borderView.layoutParams = borderParams

		val borderDrawable = GradientDrawable().apply {
			// Only a 2 dp green stroke is drawn over a transparent fill, so the scanned area stays
			// visible inside the border.
			setStroke((2 * density).toInt(), Color.GREEN)
			setColor(Color.TRANSPARENT)
		}
		borderView.background = borderDrawable

		return borderView
	}

	/**
	 * 创建中心点标记
	 */
	fun createCenterMarker(activity: Activity, point: Point, density: Float, fillColor: String = "#00FF00"): View {
		val centerView = View(activity)
		// At density 2.0 this is 32 px, and subtracting half of it, 16, from each coordinate
		// centres the oval on point.
		val pointSize = (16 * density).toInt()

		val params = RelativeLayout.LayoutParams(pointSize, pointSize).apply {
			leftMargin = point.x - pointSize / 2
			topMargin = point.y - pointSize / 2
		}
		centerView.layoutParams = params

		val markerDrawable = GradientDrawable().apply {
			shape = GradientDrawable.OVAL
			// fillColor goes through Color.parseColor and throws on a malformed string; the
			// default is opaque green.
			setColor(Color.parseColor(fillColor))
			setStroke((2 * density).toInt(), Color.WHITE)
		}
		centerView.background = markerDrawable

		val scaleAnim = ScaleAnimation(
			0.5f, 1.0f,
			0.5f, 1.0f,
			Animation.RELATIVE_TO_SELF, 0.5f,
			Animation.RELATIVE_TO_SELF, 0.5f
		).apply {
			duration = 300
		}

		val alphaAnim = AlphaAnimation(0f, 1f).apply {
			duration = 300
		}

		val animationSet = AnimationSet(true).apply {
			addAnimation(scaleAnim)
			addAnimation(alphaAnim)
		}

		// Same 300 ms pop-in as the corner marker.
		centerView.startAnimation(animationSet)

		return centerView
	}

	/**
	 * 计算扫码结果的中心点坐标
	 */
	fun calculateCenterPoint(scanResult: HmsScan, scanRect: Rect,
		screenWidth: Int, screenHeight: Int): Point? {
		// 使用HMS提供的borderRect计算中心点
		val rect = scanResult.borderRect
		// borderRect is treated as relative to a scan frame centred on the screen; a null
		// borderRect yields null.
		if (rect != null) {
			// Integer division truncates, so edges 100 and 301 give a centre of 200.
			val centerX = (rect.left + rect.right) / 2
			val centerY = (rect.top + rect.bottom) / 2

			// 计算扫描框在屏幕上的位置
			val left = (screenWidth - scanRect.width()) / 2
			// A 1080 x 2340 screen with a 900 x 900 scanRect puts the frame at (90, 720), so a
			// borderRect centre of (200, 300) becomes Point(290, 1020).
			val top = (screenHeight - scanRect.height()) / 2

			// 转换为屏幕坐标
			return Point(left + centerX, top + centerY)
		}
		return null
	}

	/**
	 * 将扫码结果坐标转换为屏幕坐标
	 */
	fun convertToScreenCoordinates(rect: Rect, scanRect: Rect,
		screenWidth: Int, screenHeight: Int): Rect {
		// The same centring offset is added to all four edges: with the frame at (90, 720), rect
		// (100, 200, 300, 400) becomes (190, 920, 390, 1120).
		val left = (screenWidth - scanRect.width()) / 2
		val top = (screenHeight - scanRect.height()) / 2

		return Rect(
			left + rect.left,
			top + rect.top,
			left + rect.right,
			top + rect.bottom
		)
	}

	/**
	 * 检查并请求相册相关权限
	 * @param activity 当前Activity
	 * @param requestCode 请求代码
	 * @param onPermissionsGranted 权限已授予时的回调
	 */
	fun checkAndRequestGalleryPermissions(
		activity: Activity,
		requestCode: Int,
		onPermissionsGranted: () -> Unit
	) {
		// 根据目标SDK版本选择需要的权限
		val permissions = mutableListOf<String>()
		// API level 33 replaced READ_EXTERNAL_STORAGE with READ_MEDIA_IMAGES for reading images;
		// older devices do not know the new permission.
		if (activity.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.TIRAMISU && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {  // 目标SDK为安卓13及以上
			// READ_MEDIA_IMAGES is chosen only when the app targets API 33 or higher and the
			// device runs it; if either is lower, READ_EXTERNAL_STORAGE is used.
			permissions.add(Manifest.permission.READ_MEDIA_IMAGES)
		} else {
			permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
		}

		// 检查权限
		val permissionsToRequest = permissions.filter {
			// Only permissions not yet granted are kept, so with everything granted the list is
			// empty.
			ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
		}

		if (permissionsToRequest.isNotEmpty()) {
			// onPermissionsGranted is not called on this path; the answer arrives in the
			// activity's onRequestPermissionsResult with this requestCode, which
			// handlePermissionsResult must receive as galleryRequestCode.
			ActivityCompat.requestPermissions(
				activity,
				permissionsToRequest.toTypedArray(),
				requestCode
			)
		} else {
			// 权限已授予，执行回调
			onPermissionsGranted()
		}
	}

	/**
	 * 打开相册
	 * @param activity 当前Activity
	 * @param requestCode 请求代码
	 */
	fun openGallery(activity: Activity, requestCode: Int) {
		// ACTION_PICK on the external image collection lets the user choose one picture, whose
		// content URI comes back in onActivityResult with requestCode.
		val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
		activity.startActivityForResult(intent, requestCode)
	}

	/**
	 * 处理权限请求结果
	 * @param requestCode 请求代码
	 * @param grantResults 授权结果
	 * @param galleryRequestCode 相册权限请求代码
	 * @param cameraRequestCode 相机权限请求代码
	 * @param onGalleryPermissionsGranted 相册权限已授予回调
	 * @param onCameraPermissionResult 相机权限结果回调
	 */
	fun handlePermissionsResult(
		requestCode: Int,
		grantResults: IntArray,
		galleryRequestCode: Int,
		cameraRequestCode: Int,
		onGalleryPermissionsGranted: () -> Unit,
		onCameraPermissionResult: (Boolean) -> Unit
	) {
		// A requestCode matching neither code is ignored; if both codes are equal, only the
		// gallery branch runs.
		if (requestCode == galleryRequestCode) {
			// 处理相册权限请求结果
			// An empty grantResults (a dismissed dialog) counts as not granted.
			var allPermissionsGranted = grantResults.isNotEmpty()
			// Stops at the first denial, so every entry must be PERMISSION_GRANTED.
			for (result in grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					allPermissionsGranted = false
					break
				}
			}

			if (allPermissionsGranted) {
				onGalleryPermissionsGranted()
			} else {
				// A denial is only logged; no callback tells the caller.
				console.log("Gallery permissions not granted")
			}
		} else if (requestCode == cameraRequestCode) {
			// 处理相机权限请求结果
			val isGranted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
			// For the camera only the first result counts, and an empty array gives false.
			onCameraPermissionResult(isGranted)
		}
	}

	/**
	 * 扫描UI配置类
	 */
	data class ScanUIConfig(
		val scanFrameSize: Int = SCAN_FRAME_SIZE,
		val screenWidth: Int = 0,
		val screenHeight: Int = 0,
		val density: Float = 0f,
		val scanFrameRect: Rect? = null
	)

	/**
	 * 扫描UI回调接口
	 */
	interface ScanUICallbacks {
		/**
		 * Called on ACTION_UP over the title bar's close button.
		 */
		fun onClose()
		/**
		 * Called when an ACTION_UP lands inside the gallery circle.
		 */
		fun onGalleryClick()
		/**
		 * enable is the requested new state, the negation of the value setupFooter was given.
		 */
		fun onFlashlightToggle(enable: Boolean)
		fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
		fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray)
	}
}
