// The host's part, shared by the example and the tests: builds the page's activity under
// Robolectric, hands it to the host stand-ins, sets the device shadows, feeds camera frames, taps
// views, answers pickers and prints every callback's result.
package example

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Looper
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.alibaba.fastjson.JSON
import com.huawei.hms.hmsscankit.ScanUtil
import com.huawei.hms.ml.scan.HmsScan
import com.taobao.weex.WXSDKInstance
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.moquette.broker.Server
import io.moquette.interception.InterceptHandler
import io.moquette.broker.config.MemoryConfig
import java.io.File
import java.io.FileOutputStream
import java.net.ServerSocket
import java.time.Duration
import java.util.Properties
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiInfo
import tech.talvatec.iot.GlWifiModule
import uts.sdk.modules.limeScan.ScanResultView

object Host {
    val PERMISSIONS = listOf(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES,
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.MANAGE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION)

    lateinit var activity: Activity
    val events = ConcurrentLinkedQueue<Pair<String, List<Any?>>>()

    /** Builds the page's activity and grants every permission but the denied short names (e.g. CAMERA). */
    fun start(denied: Collection<String> = emptyList()): Activity {
        events.clear()
        ExampleCamera.opened = null
        // Frames come every 16 ms of the looper's clock, as on a device, not at once and for ever.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        // The speaker plays any sound for 150 ms.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(150, 0) }
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.hostActivity = activity
        val (withheld, granted) = PERMISSIONS.partition { it.substringAfterLast('.') in denied }
        shadowOf(activity.application).grantPermissions(*granted.toTypedArray())
        shadowOf(activity.application).denyPermissions(*withheld.toTypedArray())
        return activity
    }

    fun show(name: String, values: List<Any?>) {
        println("$name: " + values.joinToString(", ") { JSON.toJSONString(it) })
        events.add(name to values)
    }

    fun callback(name: String) = UTSCallback { show(name, it) }

    fun jsCallback(name: String) = UniJSCallback { show(name, listOf(it)) }

    /** The first result whose name starts with prefix, taken out of the others, within the seconds given. */
    fun await(prefix: String, seconds: Long = 10): Pair<String, List<Any?>>? {
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
        while (System.nanoTime() < end) {
            idle(50)
            val event = events.firstOrNull { it.first.startsWith(prefix) }
            if (event != null && events.remove(event)) return event
            Thread.sleep(20)
        }
        return null
    }

    fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** An MQTT broker on a loopback port (a free one unless given), with the handlers given; its URL. */
    fun startBroker(handlers: List<InterceptHandler> = emptyList(), port: Int = ServerSocket(0).use { it.localPort }): Pair<Server, String> {
        val server = Server()
        server.startServer(MemoryConfig(Properties().apply {
            setProperty("host", "127.0.0.1")
            setProperty("port", "$port")
            setProperty("websocket_port", "disabled")
            setProperty("allow_anonymous", "true")
            setProperty("persistence_enabled", "false")
        }), handlers)
        return server to "tcp://127.0.0.1:$port"
    }

    /** The last frame fed to the camera. */
    lateinit var frame: Bitmap

    /** The picture, scaled into the camera's preview size on white, as one NV21 preview frame. */
    fun feedFrame(picture: String) {
        val camera = ExampleCamera.opened ?: return println("no camera is open")
        val size = camera.parameters.previewSize
        frame = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)
        val bitmap = BitmapFactory.decodeFile(picture)
        val scale = minOf(size.width.toFloat() / bitmap.width, size.height.toFloat() / bitmap.height)
        Canvas(frame).apply {
            drawColor(Color.WHITE)
            translate((size.width - bitmap.width * scale) / 2, (size.height - bitmap.height * scale) / 2)
            scale(scale, scale)
            drawBitmap(bitmap, 0f, 0f, null)
        }
        val nv21 = ByteArray(size.width * size.height * 3 / 2) { 128.toByte() }
        for (y in 0 until size.height) for (x in 0 until size.width) {
            val p = frame.getPixel(x, y)
            nv21[y * size.width + x] = (16 + 0.257 * Color.red(p) + 0.504 * Color.green(p) + 0.098 * Color.blue(p)).toInt().toByte()
        }
        shadowOf(camera).invokePreviewCallback(nv21)
    }

    fun views(root: View = activity.window.decorView): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    fun described(description: String) = views().firstOrNull { it.contentDescription == description }

    /** The footer's round buttons' icons, left to right: the gallery's (unless hidden), then the flashlight's. */
    fun footerIcons() = views().filter { it.id == 1 && it.contentDescription == null }

    /** A finger lifted off the view, or off the point of it. */
    fun tap(view: View?, x: Float = 0f, y: Float = 0f) {
        view ?: return println("nothing to tap")
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        }
        idle()
    }

    /** The scan-kit activity the plug-in started for a result, skipping the permission requests. */
    fun scanKitRequest() = generateSequence { shadowOf(activity).nextStartedActivityForResult }
        .firstOrNull { it.intent.component?.className == ScanUtil.SCAN_ACTIVITY }

    /**
     * The next activity that the plug-in started for a result. Permission requests on the way are
     * answered as the system does, granted or not, and their results handed to the host.
     */
    fun nextStarted(grant: Boolean): ShadowActivity.IntentForResult? {
        while (true) {
            val started = shadowOf(activity).nextStartedActivityForResult ?: return null
            if (started.intent.action != PackageManager.ACTION_REQUEST_PERMISSIONS) return started
            val permissions = shadowOf(activity).lastRequestedPermission.requestedPermissions
            println("permission request ${started.requestCode}: ${permissions.joinToString()}, ${if (grant) "granted" else "denied"}")
            if (grant) shadowOf(activity.application).grantPermissions(*permissions)
            UTSAndroid.dispatchRequestPermissionsResult(started.requestCode, permissions,
                IntArray(permissions.size) { if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED })
            idle()
        }
    }

    /** The codes in the last frame fed to the camera. */
    fun frameCodes(): Array<HmsScan> = ScanUtil.decodeWithBitmap(activity, frame, null)

    /** Taps the dot that the multi-code view draws over the code: the camera frame turned 90 degrees onto the view. */
    fun tapDot(scan: HmsScan) {
        val view = views().firstOrNull { it is ScanResultView } ?: return println("no scan view")
        val camera = ExampleCamera.opened!!.parameters.previewSize
        val rect = scan.borderRect
        val x = view.width - (rect.top + rect.bottom) / 2f * view.width / camera.height
        val y = (rect.left + rect.right) / 2f * view.height / camera.width
        println("tapping the dot of ${scan.originalValue} at ($x, $y)")
        tap(view, x, y)
    }

    /** Lays out the window and saves a PNG of it. */
    fun savePng(path: String) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        FileOutputStream(path).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved $path")
    }

    /** A content URI whose DATA column gives the picture's path, as the gallery answers. */
    fun pictureUri(path: String): Uri {
        Robolectric.setupContentProvider(Pictures::class.java, "example.pictures")
        return Uri.parse("content://example.pictures/image").buildUpon().appendQueryParameter("path", File(path).absolutePath).build()
    }

    class Pictures : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
            MatrixCursor(arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA)).apply { addRow(arrayOf(1, uri.getQueryParameter("path"))) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    /** The module as the host creates it for the page. */
    fun module() = GlWifiModule().apply {
        mUniSDKInstance = WXSDKInstance(activity)
        mWXSDKInstance = mUniSDKInstance
    }

    /** The device's Wi-Fi: joined to ssid (or not, when ssid is null), location on or off. */
    fun setWifi(ssid: String?, bssid: String = "aa:bb:cc:dd:ee:ff", frequency: Int = 2437, location: Boolean = true) {
        val wifi = activity.getSystemService(WifiManager::class.java)
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setSSID(ssid ?: "<unknown ssid>")
        shadowOf(info).setBSSID(bssid)
        shadowOf(info).setFrequency(frequency)
        shadowOf(info).setNetworkId(if (ssid == null) -1 else 1)
        shadowOf(wifi).setConnectionInfo(info)
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, if (ssid == null) ConnectivityManager.TYPE_MOBILE else ConnectivityManager.TYPE_WIFI,
            0, true, NetworkInfo.State.CONNECTED))
        val locations = activity.getSystemService(LocationManager::class.java)
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, location)
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, location)
    }
}
