/*
 * LScanManager runs a code scan for a ScanCodeOption. It registers app-wide activity-result and
 * permission-result listeners, asks for permissions through PermissionHelper, and then picks one
 * of three paths by scanMode: a MultiProcessorView, a DefinedView, or the HMS default scan
 * activity. Both views are added to the activity's content FrameLayout and kept in fields so the
 * shared listeners can forward gallery and permission results to whichever view is open. Each view
 * clears its field when it finishes or closes. Results are mapped back to format names through
 * reverseScanTypeMap and reported through success or fail, then complete.
 */
package uts.sdk.modules.limeScan

import android.app.Activity
import android.widget.FrameLayout

import com.huawei.hms.hmsscankit.ScanUtil
import com.huawei.hms.ml.scan.HmsScan
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSError
import io.dcloud.uts.console
import io.dcloud.uts._uA
import io.dcloud.uts.numberEquals
import io.dcloud.uts.setTimeout
import io.dcloud.uts.clearTimeout

class LScanManager(): HMScanManager {
    /**
     * Holds the pending setTimeout id. Each new activity result cancels the previous one, so
     * results arriving less than 50 ms apart are handled only once, for the last one.
     */
    private var timer: Number = -1
    /**
     * Set while a custom-mode view is on screen and reset to null when it is released, so
     * listeners never forward results to a released view.
     */
    private var definedViewInstance: DefinedView? = null
    private var multiProcessorViewInstance: MultiProcessorView? = null

    // 图库请求码
    private var REQUEST_CODE_GALLERY: Number = 1001

    /**
     * Turns scanType names into HMS format ints through scanTypeMap and drops unknown names.
     * "barCode" expands to nine one-dimensional formats, so ["barCode","code128"] gives nine
     * entries because the set removes duplicates.
     */
    fun getScanFormatType(options: ScanCodeOption):UTSArray<Int>{
        val barCodeType = mutableSetOf<Number>()
        val scanType = options.scanType
        scanType?.forEach {
            v -> if(v == "barCode"){
                _uA("code128", "code39", "code93", "codabar", "ean13", "ean8", "itf", "upcA", "upcE").forEach {
                    item -> if(scanTypeMap.has(item)) barCodeType.add(scanTypeMap.get(item)!!)
                }
            }else{
                if(scanTypeMap.has(v)) barCodeType.add(scanTypeMap.get(v)!!)
            }
        }
        val barCodeTypeArray = UTSArray<Int>()
        barCodeType.forEach{
            v -> barCodeTypeArray.push(v.toInt())
        }
        // 未匹配到任何格式时使用全部格式
        if(numberEquals(barCodeTypeArray.length, 0)) barCodeTypeArray.push(HmsScan.ALL_SCAN_TYPE)
        return barCodeTypeArray
    }

    /**
     * Opens a scanner that can decode several codes per frame. It runs asynchronously only when
     * scanMode is exactly "multiProcessorAsync".
     */
    fun multiProcessor(options: ScanCodeOption){
      try {

        // 创建扫码视图
        val activity = UTSAndroid.getUniActivity() as Activity
        val view = activity.window.decorView
        val container = view.findViewById<FrameLayout>(android.R.id.content)

        val barCodeTypeArray = getScanFormatType(options)

        val asyncMode = options.scanMode == "multiProcessorAsync"
        val onlyFromCamera = options.onlyFromCamera ?: false

        // 创建多处理器扫码视图
        val processorView = MultiProcessorView(activity, container, barCodeTypeArray.toIntArray(), asyncMode, "#00FF00", onlyFromCamera)
        multiProcessorViewInstance = processorView

        // A completion may carry several codes, but only the first mapped result is passed to
        // success. The view is then released and the field cleared, so the scan ends after one
        // callback.
        processorView.setScanCompletion { scanResults ->
          console.log("scanResults",scanResults.size)
          val scanBarcodeList = scanResults.map{
            it: HmsScan -> ScanCodeSuccessCallbackResultImpl(""+it.originalValue, ""+reverseScanTypeMap.get(it.scanType) as String)
          }

          val result = GeneralCallbackResultImpl("ok")
          options.success?.invoke(scanBarcodeList[0])
          options.complete?.invoke(result)
          processorView.removeAndRelease()
          multiProcessorViewInstance = null
        }

        processorView.setCloseCompletion {
          processorView.removeAndRelease()
          multiProcessorViewInstance = null
        }
        processorView.startScanning()

      } catch (e: Throwable) {
        console.error("创建多处理器扫码视图失败:", e)
        val result = GeneralCallbackResultImpl("创建多处理器扫码视图失败: " + e.message)
        options.fail?.invoke(result)
        options.complete?.invoke(result)
      }
    }

  /**
   * 通过指定扫码格式和扫码参数，构建扫码视图的定制模式，同时支持连续扫码模式
   */
    fun customized(options: ScanCodeOption){
      try {
        // 创建扫码视图
        val activity = UTSAndroid.getUniActivity() as Activity
        val view = activity.window.decorView
        val container = view.findViewById<FrameLayout>(android.R.id.content)

        val barCodeTypeArray = getScanFormatType(options)

        // In continuous mode the view stays open, and success and complete fire again for every
        // decoded code.
        val continuousMode = options.continuous ?: false
        val onlyFromCamera = options.onlyFromCamera ?: false

        // 使用本地 DefinedView
        val scanView = DefinedView(activity, container, barCodeTypeArray.toIntArray(), continuousMode, "#00FF00", onlyFromCamera)
        definedViewInstance = scanView

        scanView.scanCompletion = { scanResult ->
          if (!continuousMode) {
            scanView.removeAndRelease()
            definedViewInstance = null
          }
          val result = GeneralCallbackResultImpl("ok")
          val callbackResult = ScanCodeSuccessCallbackResultImpl(""+scanResult.originalValue, ""+reverseScanTypeMap.get(scanResult.scanType) as String)
          options.success?.invoke(callbackResult)
          options.complete?.invoke(result)
        }

        scanView.closeCompletion = {
          scanView.removeAndRelease()
          definedViewInstance = null
        }
        scanView.startScanning()

      } catch (e: Throwable) {
        console.error("创建扫码视图失败:", e)
        val result = GeneralCallbackResultImpl("创建扫码视图失败: " + e.message)
        options.fail?.invoke(result)
        options.complete?.invoke(result)
      }
    }

    /**
     * Listeners are registered before the permission check, so the HMS activity result and any
     * view's permission requests are already covered once scanning starts.
     */
    override fun scanCode(options: ScanCodeOption){

        try {

            UTSAndroid.onAppActivityResult{
                requestCode,resultCode,intent ->
                clearTimeout(timer)
                // The 50 ms delay collapses repeated results into one handler run. Only the result
                // captured by the last callback is processed.
                timer = setTimeout(fun(){
                    // Unregisters after the first handled result other than a gallery pick, so
                    // a later scan has to register again; a continuous scan view keeps it.
                    if (!numberEquals(requestCode, REQUEST_CODE_GALLERY)) UTSAndroid.offAppActivityResult()
                    if (resultCode == Activity.RESULT_OK && intent != null) {
                        // Gallery picks, code 1001, go to whichever view is open and skip
                        // SCAN_RESULT parsing. Because unregistering is skipped for this code, the
                        // listener stays active for the view's later results.
                        if (numberEquals(requestCode, REQUEST_CODE_GALLERY)) {
                          definedViewInstance?.onActivityResult(requestCode, resultCode, intent)
                          multiProcessorViewInstance?.onActivityResult(requestCode, resultCode, intent)
                          return
                        }

                        // A missing SCAN_RESULT_CODE reads as 0 and takes the success branch,
                        // where only a missing SCAN_RESULT parcel turns it into a fail.
                        var errorCode = intent.getIntExtra("SCAN_RESULT_CODE", 0)
                        if(errorCode == 0){
                            var hmsScan = intent.getParcelableExtra<HmsScan>("SCAN_RESULT")
                            if(hmsScan != null){
                                val result = GeneralCallbackResultImpl("ok")
                                val callbackResult = ScanCodeSuccessCallbackResultImpl(""+hmsScan.originalValue, ""+reverseScanTypeMap.get(hmsScan.scanType) as String)
                                options.success?.invoke(callbackResult)
                                options.complete?.invoke(result)
                            }else{
                                val result = GeneralCallbackResultImpl("无效返回")
                                options.fail?.invoke(result)
                                options.complete?.invoke(result)
                            }
                        }else if(errorCode == 2){
                            // The returned promise is not awaited. fail and complete are reported
                            // at once, while the storage permission prompt runs separately.
                            PermissionHelper.checkSelfPermission(_uA("storage"))

                            val result = GeneralCallbackResultImpl("无文件权限，请求文件权限")
                            options.fail?.invoke(result)
                            options.complete?.invoke(result)
                        }
                    }
                }, 50)
            }

            // The open scan view's gallery and flashlight permission requests are answered here.
            UTSAndroid.onAppActivityRequestPermissionsResult{
                requestCode,permissions,grantResults ->
                definedViewInstance?.onRequestPermissionsResult(requestCode, permissions, grantResults)
                multiProcessorViewInstance?.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }

            val scanMode = options.scanMode ?: "default"
            val onlyFromCamera = options.onlyFromCamera ?: false
            // A scan that is camera-only or not in default mode asks for the camera alone. For
            // example, a null scanMode with onlyFromCamera unset becomes "default" and false, so
            // both camera and storage_read are requested.
            val targetPermissionList = if (onlyFromCamera == true || scanMode != "default") _uA("camera")
                                       else _uA("camera", "storage_read")
            PermissionHelper.checkSelfPermission(targetPermissionList)
                .then { allowPermission ->
                    if (!allowPermission) {
                        val result = GeneralCallbackResultImpl("用户拒绝了存储权限")
                        options.fail?.invoke(result)
                        options.complete?.invoke(result)
                        console.log("用户拒绝了存储权限")
                    } else {
                      // Any other scanMode, including unknown values, takes the default HMS path.
                      if(options.scanMode == "multiProcessor" || options.scanMode == "multiProcessorAsync") {
                        multiProcessor(options)
                      } else if(options.scanMode == "custom") {
                        customized(options)
                      }
                      else{
                        val scanTypesArray = getScanFormatType(options)
                        // The formats from getScanFormatType are applied to the builder. The HMS
                        // activity starts with request code 100, and its result comes back through
                        // the listener above; because 100 is not 1001, that listener unregisters
                        // itself.
                        val creator = HmsScanAnalyzerOptions.Creator()
                        setHmsScanTypes(creator, scanTypesArray)
                        val analyzerOptions = creator
                          .setErrorCheck(true)
                          .setViewType(0)
                          .create()
                        ScanUtil.startScan(UTSAndroid.getUniActivity() as Activity, 100, analyzerOptions)
                      }
                    }
                }
                .catch{ error ->
                    val result = GeneralCallbackResultImpl((error as? Throwable)?.message ?: error.toString())
                    options.fail?.invoke(result)
                    options.complete?.invoke(result)
                }
        } catch (error: Throwable) {
            // Throwables that are not UTSError are wrapped, so GeneralCallbackResultImpl always
            // receives a message taken from a UTSError.
            val err = error as? UTSError ?: UTSError(error.toString())
            val result = GeneralCallbackResultImpl(err.message)
            options.fail?.invoke(result)
            options.complete?.invoke(result)
        }
    }
}
