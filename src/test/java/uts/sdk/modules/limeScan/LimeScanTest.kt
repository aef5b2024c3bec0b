/*
 * Robolectric tests of limeScan's JS entry points, permission helpers and scan views, run with
 * native graphics and the three Example shadows so camera frames can be fed in. qr saves a real QR
 * code as a PNG; scan calls scanCodeByJs with named success, fail and complete callbacks and then
 * idles Host for 300; result waits up to 5 s for a named callback. Each test then answers the
 * scan-kit activity, feeds frames or taps views through Host, and reads what the callbacks
 * received.
 */
package uts.sdk.modules.limeScan

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.provider.DocumentsContract
import android.view.SurfaceView
import android.view.View
import android.widget.ImageView
import com.huawei.hms.hmsscankit.ScanUtil
import com.huawei.hms.ml.scan.HmsScan
import example.ExampleCamera
import example.ExampleSurfaceView
import example.ExampleYuvImage
import example.Host
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts._uA
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ExampleYuvImage::class, ExampleSurfaceView::class, ExampleCamera::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LimeScanTest {
    private fun qr(content: String): String {
        // The 200 px code is drawn 20 px in from each edge of a white 240 px square, which leaves
        // a white border round it; its type argument 1 is the number that qrCode maps to in the
        // format test.
        val picture = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888)
        Canvas(picture).apply {
            drawColor(Color.WHITE)
            drawBitmap(ScanUtil.buildBitmap(content, 1, 200, 200, null), 20f, 20f, null)
        }
        val file = File.createTempFile("code", ".png")
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file.path
    }

    private fun scan(mode: String?, continuous: Boolean = false) = scanCodeByJs(ScanCodeOptionJSONObject().also {
        it.scanMode = mode
        it.continuous = continuous
        it.success = Host.callback("success")
        it.fail = Host.callback("fail")
        it.complete = Host.callback("complete")
    }).also { Host.idle(300) }

    /**
     * Returns null when the callback does not come within 5 s, so callers can also assert that no
     * answer came.
     */
    private fun result(name: String) = Host.await(name, 5)?.second?.get(0)

    /**
     * Joins content and format as content/format, for example "one/QR_CODE".
     */
    private fun success() = (result("success") as ScanCodeSuccessCallbackResult?)?.let { it.result + "/" + it.scanType }

    private fun failure() = (result("fail") as GeneralCallbackResult?)?.errMsg

    // Answers the scan-kit activity as the device's scan kit would.
    private fun answerScan(extras: Intent) {
        // scanKitRequest must find the started scan activity; the result arrives as RESULT_OK with
        // the given extras, and idling lets the callbacks run.
        val started = Host.scanKitRequest()!!
        UTSAndroid.dispatchActivityResult(started.requestCode, Activity.RESULT_OK, extras)
        Host.idle()
    }

    @Test
    fun createdQrCodeIsReadBackByTheDefaultScan() {
        Host.start()
        // A URL names a file in sub-folders of the cache.
        val url = "https://example.org/item/7"
        createQRCodeByJs(CreateQRCodeOptionsJSONObject().also {
            it.content = url
            it.success = Host.callback("created")
        })
        val path = result("created") as String
        // The created file is named by the content plus .jpg under cacheDir; decoding it back with
        // ScanUtil and returning the first hit must give the same text as a QR_CODE, and complete
        // gets "ok".
        assertEquals(File(Host.activity.cacheDir, "$url.jpg").absolutePath, path)
        scan(null)
        val scans = ScanUtil.decodeWithBitmap(Host.activity, BitmapFactory.decodeFile(path), null)
        answerScan(Intent().putExtra(ScanUtil.RESULT, scans[0]))
        assertEquals("$url/QR_CODE", success())
        assertEquals("ok", (result("complete") as GeneralCallbackResult).errMsg)
    }

    @Test
    fun createQRCodeRefusesNamesLeavingTheCacheAndWritesNothingWithoutPermission() {
        // complete, then fail, for the content given.
        fun failure(content: String): List<Any?> {
            createQRCodeByJs(CreateQRCodeOptionsJSONObject().also {
                it.content = content
                it.fail = Host.callback("fail")
                it.complete = Host.callback("complete")
            })
            return listOf(result("complete"), result("fail"))
        }
        Host.start()
        // In each case complete receives an empty string; a name with .. is refused before
        // anything is written.
        assertEquals(listOf("", "invalid file name"), failure("../x"))
        // Content that no QR code can hold fails too.
        assertEquals(listOf("", "Found empty contents"), failure(""))
        Host.start(listOf("READ_MEDIA_IMAGES"))
        // With READ_MEDIA_IMAGES withheld, the write fails with the storage refusal message and
        // leaves no y.jpg behind.
        assertEquals(listOf("", "用户拒绝了存储权限"), failure("y"))
        assertFalse(File(Host.activity.cacheDir, "y.jpg").exists())
    }

    @Test
    fun checkSelfPermissionResolvesWhatIsGranted() {
        Host.start(listOf("READ_MEDIA_IMAGES"))
        // Only camera is granted, so camera alone resolves true and camera with photo resolves
        // false; the detail lists photo as READ_MEDIA_IMAGES, denied.
        assertTrue(runBlocking { checkSelfPermissionByJs(_uA("camera")).await() })
        assertFalse(runBlocking { checkSelfPermissionByJs(_uA("camera", "photo")).await() })
        PermissionHelper.checkPermissionDetail(_uA("camera", "photo")).then { Host.show("detail", listOf(it)) }
        val detail = result("detail") as PermissionCheckResult
        assertEquals(listOf("android.permission.CAMERA"), detail.grantedList)
        assertEquals(listOf("android.permission.READ_MEDIA_IMAGES"), detail.deniedList)
    }

    @Test
    fun permissionTypesMapByTargetAndDeviceSdk() {
        Host.start(listOf("READ_MEDIA_IMAGES", "READ_EXTERNAL_STORAGE"))
        // Seven types yield three entries, so a repeated permission is listed once and the unknown
        // x and y share a single empty string.
        val types = _uA("camera", "photo", "storage_read", "storage", "storage_write", "x", "y")
        // On Android 13 and later, storage is asked for as the media permission that a dialog can grant.
        assertEquals(listOf("android.permission.CAMERA", "android.permission.READ_MEDIA_IMAGES", ""), PermissionHelper.getRequiredPermissions(types))
        // An older device knows no media permission, whatever the target.
        val sdk = Build.VERSION.SDK_INT
        // Faking SDK 32 brings back the read and write storage permissions, and the gallery
        // request asks only for read; finally restores the real value so later tests are
        // unaffected.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
        try {
            assertEquals(listOf("android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", ""),
                PermissionHelper.getRequiredPermissions(types))
            ScanUIComponents.checkAndRequestGalleryPermissions(Host.activity, 1002) {}
            assertEquals(listOf("android.permission.READ_EXTERNAL_STORAGE"), shadowOf(Host.activity).lastRequestedPermission.requestedPermissions.toList())
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun scanFormatTypesExpandBarCodeSkipUnknownAndDefaultToAll() {
        val manager = LScanManager()
        // barCode expands to nine format numbers and ean13 adds none beyond them; an unknown name
        // is skipped, and no scanType gives 8191 alone.
        assertEquals(listOf(64, 16, 32, 4096, 128, 256, 512, 1024, 2048), manager.getScanFormatType(ScanCodeOption(scanType = _uA("barCode", "ean13"))))
        assertEquals(listOf(1), manager.getScanFormatType(ScanCodeOption(scanType = _uA("nope", "qrCode"))))
        assertEquals(listOf(8191), manager.getScanFormatType(ScanCodeOption()))
    }

    @Test
    fun defaultScanFailsWithoutResultStoragePermissionOrCamera() {
        Host.start()
        scan(null)
        // An empty result intent fails with one message and a RESULT_CODE of 2 with another; with
        // CAMERA withheld the scan fails before any activity answers, with the storage refusal
        // message.
        answerScan(Intent())
        assertEquals("无效返回", failure())
        scan(null)
        answerScan(Intent().putExtra(ScanUtil.RESULT_CODE, 2))
        assertEquals("无文件权限，请求文件权限", failure())
        Host.start(listOf("CAMERA"))
        scan(null)
        assertEquals("用户拒绝了存储权限", failure())
    }

    @Test
    fun customViewReturnsTheCodeAndCloses() {
        Host.start()
        scan("custom")
        // The scan line's animation runs on across layouts.
        val line = Host.views().first { it.animation != null }
        val animation = line.animation
        repeat(3) { Host.idle() }
        // Three idle passes leave the same Animation object in place, so layouts do not restart
        // it.
        assertSame(animation, line.animation)
        // One frame with a code gives success, and afterwards no view described as close remains,
        // so the scan view has closed itself.
        Host.feedFrame(qr("one"))
        assertEquals("one/QR_CODE", success())
        Host.idle()
        assertNull(Host.described("close"))
    }

    @Test
    fun continuousCustomViewReportsEveryFrameUntilClosed() {
        Host.start()
        scan("custom", continuous = true)
        val picture = qr("again")
        // In continuous mode each of the two frames reports its own success; only tapping close
        // removes the view.
        Host.feedFrame(picture)
        Host.feedFrame(picture)
        assertEquals("again/QR_CODE", success())
        assertEquals("again/QR_CODE", success())
        Host.tap(Host.described("close"))
        assertNull(Host.described("close"))
    }

    @Test
    fun multiProcessorReturnsOneCodeAtOnce() {
        Host.start()
        scan("multiProcessor")
        // The window tells the view's surface callbacks that its surface is there.
        val surface = Host.views().first { it is SurfaceView } as SurfaceView
        (surface.holder as ShadowSurfaceView.FakeSurfaceHolder).callbacks.forEach { it.surfaceCreated(surface.holder) }
        Host.feedFrame(qr("single"))
        // A single code in the frame is returned at once, with no choice offered.
        assertEquals("single/QR_CODE", success())
    }

    @Test
    fun multiProcessorLetsTheUserPickOneOfSeveralCodesOrCancel() {
        Host.start()
        scan("multiProcessorAsync")
        // A camera frame whose two codes' finder patterns a whole-frame decode pairs up.
        val picture = javaClass.getResource("/two-codes-frame.png")!!.path
        // Waiting 2 s for an event that never comes gives the view time to decode; two codes show
        // the cancel button instead of a success.
        Host.feedFrame(picture)
        Host.await("nothing", 2)
        val cancel = Host.described("cancel")!!
        assertEquals(View.VISIBLE, cancel.visibility)
        // Cancel hides the button, a new frame shows it again, and tapping the dot of the code
        // lot-B7 returns just that code.
        Host.tap(cancel)
        assertEquals(View.GONE, cancel.visibility)
        Host.feedFrame(picture)
        Host.await("nothing", 2)
        assertEquals(View.VISIBLE, cancel.visibility)
        Host.tapDot(Host.frameCodes().first { it.originalValue == "lot-B7" })
        assertEquals("lot-B7/QR_CODE", success())
    }

    @Test
    fun galleryPicksAreDecodedInEitherViewAlsoAfterAGrantedRequest() {
        val downloads = "com.android.providers.downloads.documents"
        // Three runs: custom with both media permissions withheld, so the pick first needs a
        // granted request; multiProcessor with everything granted; and custom again with a
        // Downloads document URI.
        for ((mode, withheld) in listOf("custom" to listOf("READ_MEDIA_IMAGES", "READ_EXTERNAL_STORAGE"), "multiProcessor" to listOf(), "downloads" to listOf())) {
            Host.start(withheld)
            scan(if (mode == "downloads") "custom" else mode)
            // The first footer icon's container holds the gallery button as its first child.
            Host.tap((Host.footerIcons().first().parent as android.view.ViewGroup).getChildAt(0))
            val pick = Host.nextStarted(grant = true)!!
            assertEquals(Intent.ACTION_PICK, pick.intent.action)
            val picture = qr("pic-$mode")
            // The Downloads provider's document id carries the file's path.
            val uri = if (mode != "downloads") Host.pictureUri(picture) else {
                shadowOf(Host.activity.packageManager).addResolveInfoForIntent(Intent(DocumentsContract.PROVIDER_INTERFACE),
                    ResolveInfo().apply { providerInfo = ProviderInfo().apply { authority = downloads } })
                DocumentsContract.buildDocumentUri(downloads, "raw:$picture")
            }
            // The picked URI comes back as the result data, and the decoded text must match this
            // run's content.
            UTSAndroid.dispatchActivityResult(pick.requestCode, Activity.RESULT_OK, Intent().setData(uri))
            assertEquals("pic-$mode/QR_CODE", success())
        }
    }

    @Test
    fun flashlightSwitchesIconAndTorchInEitherView() {
        for (mode in listOf("custom", "multiProcessor")) {
            Host.start()
            scan(mode)
            // The last footer icon shows the torch state, and the first child of its container is
            // the switch.
            val icon = Host.footerIcons().last() as ImageView
            val open = Host.activity.getDrawable(R.drawable.light_open)!!.constantState
            for (on in listOf(true, false)) {
                Host.tap((icon.parent as android.view.ViewGroup).getChildAt(0))
                // Each tap flips both the icon, compared through its constant state, and the
                // opened camera's flash mode, between torch and off.
                assertEquals(on, icon.drawable.constantState == open)
                assertEquals(if (on) "torch" else "off", ExampleCamera.opened!!.parameters.flashMode)
            }
        }
    }

    @Test
    fun permissionResultsGoToTheirFlows() {
        val calls = mutableListOf<Any>()
        val granted = intArrayOf(PackageManager.PERMISSION_GRANTED)
        val denied = intArrayOf(PackageManager.PERMISSION_DENIED)
        for (grants in listOf(granted, denied, intArrayOf())) {
            // Codes 1002 and 1003 go to the gallery and camera flows. A grant runs the gallery
            // flow and passes true to the camera flow; denied and empty grants skip the gallery
            // flow and pass false, which gives the four recorded calls.
            ScanUIComponents.handlePermissionsResult(1002, grants, 1002, 1003, { calls.add("gallery") }, { calls.add(it) })
            ScanUIComponents.handlePermissionsResult(1003, grants, 1002, 1003, { calls.add("gallery") }, { calls.add(it) })
        }
        assertEquals(listOf("gallery", true, false, false), calls)
    }

    @Test
    fun dotHitTestMapsTheRotatedCameraFrame() {
        Host.start()
        val view = ScanResultView(Host.activity)
        // A 320 by 470 view, a 640 by 480 camera frame and a code box whose center is (200, 300).
        view.layout(0, 0, 320, 470)
        val graphic = HmsScanGraphic(HmsScan("x", 1, Rect(100, 200, 300, 400)), null, 1f)
        graphic.setCameraInfo(640, 480)
        // The hit point fits a quarter-turned frame: 120 = (480 - 300) × 320 / 480 and 147 ≈ 200 ×
        // 470 / 640; 16 px further right misses, and without setCameraInfo the same point misses
        // too.
        assertTrue(graphic.isPointInCenter(120f, 147f, view))
        assertFalse(graphic.isPointInCenter(136f, 147f, view))
        assertFalse(HmsScanGraphic(HmsScan("x", 1, Rect(100, 200, 300, 400)), null, 1f).isPointInCenter(120f, 147f, view))
    }
}
