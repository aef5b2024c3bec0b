// The example host: Robolectric plays the uni-app Android host. Each method runs one job the way a
// page would, with its input from the command line (-Dname=value), and prints every callback's
// result. It is not a test and asserts nothing; the README gives a command per job, e.g.
//   mvn -q test -Dtest=Example#writeDoc -DfileName=notes/a.txt -Ddata=aGVsbG8=
package example

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import com.alibaba.fastjson.JSONObject
import com.huawei.hms.hmsscankit.ScanUtil
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions
import example.Host.await
import example.Host.callback
import example.Host.idle
import example.Host.jsCallback
import example.Host.show
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uA
import iotdevice.AirKissDevice
import iotdevice.EsptouchDevice
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import tech.talvatec.iot.esptouch.util.TouchNetUtil
import uts.sdk.modules.binaryFileWriter.WriteDocFileOptionsJSONObject
import uts.sdk.modules.binaryFileWriter.writeDocFileByJs
import uts.sdk.modules.limeScan.CreateQRCodeOptionsJSONObject
import uts.sdk.modules.limeScan.PermissionHelper
import uts.sdk.modules.limeScan.R
import uts.sdk.modules.limeScan.ScanCodeOptionJSONObject
import uts.sdk.modules.limeScan.checkSelfPermissionByJs
import uts.sdk.modules.limeScan.createQRCodeByJs
import uts.sdk.modules.limeScan.scanCodeByJs
import uts.sdk.modules.uxMqtt.UxMqttByJs
import uts.sdk.modules.uxMqtt.UxMqttConnectOptionsJSONObject
import uts.sdk.modules.uxMqtt.UxMqttOptionsJSONObject
import uts.sdk.modules.uxMqtt.UxMqttPublishOptionsJSONObject
import uts.sdk.modules.uxMqtt.UxMqttSubscribeOptionsJSONObject

/**
 * Each test gets a fresh activity from host(). The shadows give Robolectric a JPEG-writing
 * YuvImage, a SurfaceView with a valid Surface, and a handle on the last camera given a preview
 * display. Native graphics mode makes Canvas and Bitmap pixels real, which feedFrame's getPixel
 * and savePng depend on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ExampleYuvImage::class, ExampleSurfaceView::class, ExampleCamera::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Example {
    /**
     * Lookup order is the system property, then the default, then an IllegalArgumentException. An
     * empty-string default counts as given, so arg("fileName", "") never throws. Without -Dsize,
     * arg("size", "300") gives "300", while arg("content") throws "give -Dcontent=...".
     */
    private fun arg(name: String, default: String? = null): String =
        System.getProperty(name) ?: default ?: throw IllegalArgumentException("give -D$name=...")

    /**
     * A missing property gives an empty list. -Ddeny="CAMERA, ,ACCESS_FINE_LOCATION" gives
     * [CAMERA, ACCESS_FINE_LOCATION], because blanks are trimmed and empty items dropped.
     */
    private fun list(name: String) = arg(name, "").split(",").map { it.trim() }.filter { it.isNotEmpty() }

    private lateinit var activity: Activity

    @Before
    fun host() {
        // Host.start clears earlier events and the remembered camera. It grants every permission
        // in Host.PERMISSIONS except those whose short name is listed, so -Ddeny=CAMERA denies
        // only android.permission.CAMERA.
        activity = Host.start(list("deny"))
    }

    /** -DfileName -Ddata (base64). */
    @Test
    fun writeDoc() {
        // Missing fileName or data become empty strings rather than an error, so the plug-in's own
        // reply to empty input is what gets printed.
        writeDocFileByJs(WriteDocFileOptionsJSONObject().apply {
            fileName = arg("fileName", "")
            data = arg("data", "")
        }, callback("writeDocFile"))
    }

    /** -Dtopic -Dmsg [-Dpayload -Dqos -Dretained]; -DbrokerUrl for another broker. */
    @Test
    fun mqtt() {
        val broker = if (System.getProperty("brokerUrl") == null) Host.startBroker() else null
        try {
            val mqtt = UxMqttByJs(UxMqttOptionsJSONObject().apply {
                // broker is null only when -DbrokerUrl is set, so the null default never reaches
                // the throw.
                brokerUrl = arg("brokerUrl", broker?.second)
                clientId = arg("clientId", "example")
                username = System.getProperty("username")
                password = System.getProperty("password")
                connectionTimeout = 3
                // With automatic reconnect off, the isConnected lines after disconnect reflect
                // only the explicit reconnectByJs call.
                automaticReconnect = false
            })
            mqtt.connectByJs(UxMqttConnectOptionsJSONObject().apply {
                statusListener = callback("status")
                messageListener = callback("message")
            })
            // Waits up to 10 seconds for the first status callback and removes it from the queue.
            // The connection state is then read back directly.
            await("status")
            show("isConnected", listOf(mqtt.isConnectedByJs()))
            // Returning here still runs the finally block, so a local broker is stopped.
            if (!mqtt.isConnectedByJs()) return
            val topic = arg("topic", "example/topic")
            mqtt.subscribeByJs(UxMqttSubscribeOptionsJSONObject().apply {
                this.topic = topic
                // qos stays null when not given. A non-numeric -Dqos throws NumberFormatException.
                qos = System.getProperty("qos")?.toInt()
                success = callback("subscribe.success")
                fail = callback("subscribe.fail")
            })
            // The prefix matches either subscribe.success or subscribe.fail, whichever arrives
            // first.
            await("subscribe.")
            mqtt.publishByJs(UxMqttPublishOptionsJSONObject().apply {
                this.topic = topic
                msg = arg("msg", "hello")
                payload = System.getProperty("payload")
                qos = System.getProperty("qos")?.toInt()
                retained = System.getProperty("retained")?.toBoolean()
                success = callback("publish.success")
                fail = callback("publish.fail")
            })
            // The client is subscribed to the topic it publishes on, so its own message listener
            // should see the message. If none comes within 10 seconds, the run goes on.
            await("message")
            mqtt.unsubscribeByJs(_uA(topic))
            mqtt.disconnectByJs()
            // These sleeps are wall-clock time for the client's threads, not looper time.
            Thread.sleep(500)
            show("isConnected after disconnect", listOf(mqtt.isConnectedByJs()))
            mqtt.reconnectByJs()
            Thread.sleep(1000)
            show("isConnected after reconnect", listOf(mqtt.isConnectedByJs()))
            mqtt.disconnectByJs()
            Thread.sleep(500)
            mqtt.closeByJs()
            show("closed", listOf())
        } finally {
            broker?.first?.stopServer()
        }
    }

    /** -Dcontent [-Dsize] [-Dout: where to copy the JPEG, out of the app's cache]. */
    @Test
    fun createQRCode() {
        createQRCodeByJs(CreateQRCodeOptionsJSONObject().apply {
            content = arg("content")
            // Without -Dsize the code is 300 by 300, since height copies width.
            width = arg("size", "300").toInt()
            height = width
            success = UTSCallback {
                show("success", it)
                // it[0] is taken as the path of the written JPEG. It is copied to -Dout,
                // overwriting any file already there.
                System.getProperty("out")?.let { out -> java.io.File(it[0] as String).copyTo(java.io.File(out), true) }
            }
            fail = callback("fail")
            complete = callback("complete")
        })
        // Runs the main looper for 100 ms of its clock, so callbacks posted to it get delivered.
        idle()
    }

    /** -Dtypes=camera,photo,... */
    @Test
    fun checkSelfPermission() {
        val types = _uA(*list("types").toTypedArray())
        // runBlocking holds the test thread until the promise settles, then prints its single
        // result.
        show("checkSelfPermission", listOf(runBlocking { checkSelfPermissionByJs(types).await() }))
        PermissionHelper.checkPermissionDetail(types).then { show("checkPermissionDetail", listOf(it)) }
    }

    /**
     * Shared by scanDefault (mode null) and scanView. continuous and onlyFromCamera default to
     * false, and scanType is an empty array without -DscanType.
     */
    private fun scanOptions(mode: String?) = ScanCodeOptionJSONObject().apply {
        scanMode = mode
        continuous = arg("continuous", "false").toBoolean()
        onlyFromCamera = arg("onlyFromCamera", "false").toBoolean()
        scanType = _uA(*list("scanType").toTypedArray())
        success = callback("success")
        fail = callback("fail")
        complete = callback("complete")
    }

    /** -Dpicture; the example plays the scan-kit activity by reading that picture. */
    @Test
    fun scanDefault() {
        scanCodeByJs(scanOptions(null))
        idle()
        // Other activities started for a result, such as permission requests, are skipped. The run
        // ends here if no scan-kit activity was started.
        val started = Host.scanKitRequest() ?: return println("no scan activity started")
        println("started ${started.intent.component?.className} for request ${started.requestCode}")
        // The scan types come from the extra the plug-in put in the intent. 8191 is used only when
        // that extra is absent.
        val types = HmsScanAnalyzerOptions.Creator().setHmsScanTypes(started.intent.getIntExtra(ScanUtil.SCAN_TYPES, 8191)).create()
        val scans = ScanUtil.decodeWithBitmap(activity, BitmapFactory.decodeFile(arg("picture")), types)
        // The result code comes from -DresultCode (default 0). RESULT is added only when the
        // picture held at least one code, and then only the first one.
        val result = Intent().putExtra(ScanUtil.RESULT_CODE, arg("resultCode", "0").toInt())
        if (scans.isNotEmpty()) result.putExtra(ScanUtil.RESULT, scans[0])
        // Dispatching through UTSAndroid reaches the plug-in's activity-result listener. idle then
        // lets its callbacks run.
        UTSAndroid.dispatchActivityResult(started.requestCode, Activity.RESULT_OK, result)
        idle()
    }

    /**
     * -Dmode=custom|multiProcessor|multiProcessorAsync -Dpicture and -Dactions, a
     * comma list run in order: frame (the picture as a camera frame), pick (tap the dot of code
     * -Dpick in selection mode), cancel, gallery (pick the picture from the gallery), flash, close,
     * png (save the window to -Dpng). -Danswer=grant|deny answers the permission requests on the way.
     */
    @Test
    fun scanView() {
        scanCodeByJs(scanOptions(arg("mode", "custom")))
        // 300 ms of looper time lets the scan view's posted work and several 16 ms choreographer
        // frames run before the first action.
        idle(300)
        for (action in list("actions")) {
            println("-- $action")
            when (action) {
                "frame" -> {
                    // feedFrame prints "no camera is open" and does nothing unless a camera was
                    // given a preview display first.
                    Host.feedFrame(arg("picture"))
                    await("complete", 3)
                    val cancel = Host.described("cancel")
                    // A visible cancel button is taken to mean several codes were found and the
                    // view waits for a choice.
                    if (cancel?.visibility == android.view.View.VISIBLE) println("selection mode: tap a code's dot, or cancel")
                }
                "pick" -> Host.tapDot(Host.frameCodes()[arg("pick", "0").toInt()])
                "cancel" -> Host.tap(Host.described("cancel")).also { println("cancel shown: ${Host.described("cancel")?.visibility == 0}") }
                "gallery" -> {
                    // The first footer icon is the gallery's; the tap goes to its parent's first
                    // child. If the gallery icon is hidden, the first icon found is the
                    // flashlight's.
                    val icon = Host.footerIcons().firstOrNull() ?: return println("no scan view")
                    Host.tap((icon.parent as android.view.ViewGroup).getChildAt(0))
                    // Permission requests met on the way are answered per -Danswer. The first
                    // non-permission activity started for a result is the picker.
                    val pick = Host.nextStarted(arg("answer", "deny") == "grant") ?: return println("no gallery opened")
                    println("started ${pick.intent.action} for request ${pick.requestCode}")
                    // The content URI's DATA column returns the picture's absolute path, as a
                    // gallery answer would.
                    UTSAndroid.dispatchActivityResult(pick.requestCode, Activity.RESULT_OK, Intent().setData(Host.pictureUri(arg("picture"))))
                    await("complete", 3)
                }
                "flash" -> {
                    val icon = Host.footerIcons().lastOrNull() as? android.widget.ImageView ?: return println("no scan view")
                    Host.tap((icon.parent as android.view.ViewGroup).getChildAt(0))
                    Host.nextStarted(arg("answer", "deny") == "grant")
                    // Comparing constant states tells whether the icon now shows the light_open
                    // drawable.
                    val on = icon.drawable.constantState == activity.getDrawable(R.drawable.light_open)!!.constantState
                    println("flashlight icon: ${if (on) "light_open" else "light_close"}, torch: ${ExampleCamera.opened?.parameters?.flashMode}")
                }
                "close" -> Host.tap(Host.described("close"))
                "png" -> Host.savePng(arg("png", "scan.png"))
            }
            // The close button's presence is used as the sign that the scan view is still shown.
            println("scan view open: ${Host.described("close") != null}")
        }
    }

    /** -Dssid (none: not on Wi-Fi) -Dbssid -Dfrequency -Dlocation=on|off -Dnetworks=ssid/bssid,... -Danswer=grant|deny. */
    @Test
    fun wifi() {
        // Without -Dssid the device is on mobile data with network id -1, that is, not joined to
        // Wi-Fi.
        Host.setWifi(System.getProperty("ssid"), arg("bssid", "aa:bb:cc:dd:ee:ff"), arg("frequency", "2437").toInt(), arg("location", "on") == "on")
        // An entry without a bssid gets 00:00:00:00:00:00. For example,
        // -Dnetworks=home/11:22:33:44:55:66,guest yields two results, both at -50 dBm and 2437
        // MHz.
        val networks = list("networks").map { it.split("/") }.map {
            org.robolectric.shadows.ShadowScanResult.newInstance(it[0], it.getOrElse(1) { "00:00:00:00:00:00" }, "", -50, 2437)
        }
        shadowOf(activity.getSystemService(android.net.wifi.WifiManager::class.java)).setScanResults(networks)
        val module = Host.module()
        if (arg("job", "name") == "name") module.getWiFiName(jsCallback("getWiFiName")) else module.getWiFiList(jsCallback("getWiFiList"))
        // No recorded permission request means the module answered without asking, so the run
        // ends.
        val request = shadowOf(activity).lastRequestedPermission ?: return
        println("permission request ${request.requestCode}: ${request.requestedPermissions.joinToString()}")
        val granted = arg("answer", "deny") == "grant"
        // Granting before the result is reported lets any re-check by the module see the granted
        // state.
        if (granted) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED))
    }

    /** -Dpage=location|app -Dlocation=on|off, and -Ddeny=ACCESS_FINE_LOCATION for the permission. */
    @Test
    fun settings() {
        // Wi-Fi stays off here; only the location providers follow -Dlocation.
        Host.setWifi(null, location = arg("location", "on") == "on")
        val module = Host.module()
        if (arg("page", "location") == "location") module.goLocationSettingPage(jsCallback("goLocationSettingPage"))
        else module.goAppSettingPage(jsCallback("goAppSettingPage"))
        val started = shadowOf(activity).nextStartedActivityForResult
        println("started ${started.intent.action} ${started.intent.data ?: ""} for request ${started.requestCode}")
        // A cancelled result with no data is what the host reports when the user returns from the
        // settings page.
        module.onActivityResult(started.requestCode, Activity.RESULT_CANCELED, null)
    }

    /**
     * -Dtype (1 or none: AirKiss; 2: ESPTouch) -Dssid -Dpwd -Dbssid -Dbroadcast, a
     * device stand-in on loopback unless -Ddevice=off, -Dcancel=ms to cancel after that long.
     */
    @Test
    fun provision() {
        val airkiss = arg("type", "1") == "1"
        val address = if (airkiss) "127.0.0.2" else "127.0.0.3"
        System.setProperty(if (airkiss) "airkiss.target" else "esptouch.target", address)
        val bssid = TouchNetUtil.parseBssid2bytes(arg("deviceBssid", "18:fe:34:a1:b2:c3"))
        val device = if (arg("device", "on") == "off") null else if (airkiss) AirKissDevice(address, bssid) else EsptouchDevice(address, bssid)
        device?.start()
        val module = Host.module()
        val params = JSONObject()
        // Only properties actually given are copied, so absent keys stay out of the parameters.
        for (key in listOf("type", "ssid", "pwd", "bssid", "broadcast")) System.getProperty(key)?.let { params[key] = it }
        module.startConfig(params, jsCallback("startConfig"))
        // The sleep blocks the test thread for that many wall-clock milliseconds before cancel is
        // called.
        System.getProperty("cancel")?.let {
            Thread.sleep(it.toLong())
            module.cancel(jsCallback("cancel"))
        }
        // Provisioning can take long, so up to 70 seconds are allowed. A timeout still falls
        // through to printing what the device decoded.
        await("startConfig", 70)
        when (device) {
            is AirKissDevice -> println("device decoded ssid=${device.ssid} pwd=${device.pwd} random=${device.randomByte}")
            is EsptouchDevice -> println("device decoded ssid=${device.ssid} pwd=${device.pwd} bssid=${device.apBssid} phone=${device.phone}")
        }
        module.destroy()
        (device as? AutoCloseable)?.close()
    }
}
