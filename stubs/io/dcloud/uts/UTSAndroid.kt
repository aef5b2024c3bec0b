// Plain stand-in of the uni-app host's runtime (io.dcloud.uts): only what the plug-ins call, plus
// the hooks the host side uses to hand in its activity, its activity results and its permission results.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object UTSAndroid {
    /** Set by the host: the page's activity, whose application is the app context. */
    @JvmStatic
    var hostActivity: Activity? = null

    private var activityResultCallback: ((requestCode: Int, resultCode: Int, data: Intent?) -> Unit)? = null

    private var permissionsResultCallback: ((requestCode: Int, permissions: Array<out String>, grantResults: IntArray) -> Unit)? = null

    fun getUniActivity(): Activity? = hostActivity

    fun getAppContext(): Context? = hostActivity?.applicationContext

    fun getAppCachePath(): String? = hostActivity?.cacheDir?.absolutePath

    fun onAppActivityResult(callback: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) {
        activityResultCallback = callback
    }

    fun offAppActivityResult() {
        activityResultCallback = null
    }

    /** Called by the host when its activity receives a result. */
    @JvmStatic
    fun dispatchActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        activityResultCallback?.invoke(requestCode, resultCode, data)
    }

    fun onAppActivityRequestPermissionsResult(callback: (requestCode: Int, permissions: Array<out String>, grantResults: IntArray) -> Unit) {
        permissionsResultCallback = callback
    }

    /** Called by the host when its activity receives a permission result. */
    @JvmStatic
    fun dispatchRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        permissionsResultCallback?.invoke(requestCode, permissions, grantResults)
    }

    fun checkSystemPermissionGranted(context: Context, permissions: UTSArray<String>): Boolean =
        permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    /**
     * Asks the system for the permissions, then reports what it has granted: success with
     * whether all are granted when any is, fail otherwise.
     */
    fun requestSystemPermission(
        context: Activity,
        permissions: UTSArray<String>,
        success: (allRight: Boolean, grantedList: UTSArray<String>) -> Unit,
        fail: (doNotAskAgain: Boolean, grantedList: UTSArray<String>) -> Unit
    ) {
        ActivityCompat.requestPermissions(context, permissions.toTypedArray(), 0)
        val granted = permissions.filter { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
        if (granted.length > 0) success(granted.length == permissions.length, granted) else fail(false, granted)
    }
}
