/*
 * Provides barcode scanning and QR-code image creation to UTS, JS and Kotlin callers on top of HMS
 * ScanKit. Scan requests all go to one shared LScanManager, and permission checks go to
 * PermissionHelper. createQRCode first checks the storage_write permission, then renders a bitmap
 * and writes it as a JPEG into the app cache, reporting through the complete callback followed by
 * success or fail. The ByJs functions copy JSON-object options into typed option objects and hand
 * them to the typed functions.
 */
package uts.sdk.modules.limeScan

import android.graphics.Bitmap
import com.huawei.hms.hmsscankit.ScanUtil
import com.huawei.hms.ml.scan.HmsScan
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSPromise
import io.dcloud.uts._uA
import io.dcloud.uts.console
import io.dcloud.uts.toDeferred
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Deferred

/**
 * Maps ScanKit type constants back to upper-case format names such as "QR_CODE".
 */
val reverseScanTypeMap = Map<Int,String>(
    _uA(
	    _uA(HmsScan.QRCODE_SCAN_TYPE,"QR_CODE"),//二维码
	    _uA(HmsScan.AZTEC_SCAN_TYPE,"AZTEC"),
	    _uA(HmsScan.CODABAR_SCAN_TYPE,"CODABAR"),
	    _uA(HmsScan.CODE39_SCAN_TYPE,"CODE_39"),
	    _uA(HmsScan.CODE93_SCAN_TYPE,"CODE_93"),
	    _uA(HmsScan.CODE128_SCAN_TYPE,"CODE_128"),
	    _uA(HmsScan.DATAMATRIX_SCAN_TYPE,"DATA_MATRIX"),//DataMatrix码
	    _uA(HmsScan.EAN8_SCAN_TYPE,"EAN_8"),//欧盟八位商品条码
	    _uA(HmsScan.EAN13_SCAN_TYPE,"EAN_13"),//欧盟十三位商品条码
	    _uA(HmsScan.ITF14_SCAN_TYPE,"ITF"),//14位ITF条码
	    _uA(HmsScan.UPCCODE_A_SCAN_TYPE,"UPC_A"),//A版UPC统一商品条码
	    _uA(HmsScan.UPCCODE_E_SCAN_TYPE,"UPC_E"),//E版UPC统一商品条码
	    _uA(HmsScan.PDF417_SCAN_TYPE,"PDF_417")//PDF417码
    )
)
/**
 * Maps caller-facing format names to ScanKit constants; both "datamatrix" and "dataMatrix" map to
 * the same constant. createQRCode reads "qrCode" with !!, so removing that key makes it throw.
 */
val scanTypeMap = Map<String,Int>(
  _uA(
    _uA("code128",HmsScan.CODE128_SCAN_TYPE),
    _uA("code39",HmsScan.CODE39_SCAN_TYPE),
    _uA("code93",HmsScan.CODE93_SCAN_TYPE),
    _uA("codabar",HmsScan.CODABAR_SCAN_TYPE),
    _uA("ean13",HmsScan.EAN13_SCAN_TYPE),
    _uA("ean8",HmsScan.EAN8_SCAN_TYPE),
    _uA("itf",HmsScan.ITF14_SCAN_TYPE),
    _uA("upcA",HmsScan.UPCCODE_A_SCAN_TYPE),
    _uA("upcE",HmsScan.UPCCODE_E_SCAN_TYPE),
    _uA("qrCode",HmsScan.QRCODE_SCAN_TYPE),
    _uA("pdf417",HmsScan.PDF417_SCAN_TYPE),
    _uA("aztec",HmsScan.AZTEC_SCAN_TYPE),
    _uA("datamatrix",HmsScan.DATAMATRIX_SCAN_TYPE),
    _uA("dataMatrix",HmsScan.DATAMATRIX_SCAN_TYPE)
  )
    )
/**
 * Holds only "jpeg"; the save step reads that key with !!, and a missing key ends in the inner
 * catch, which calls fail.
 */
val COMPRESS_FORMAT_MAP = Map<String, Bitmap.CompressFormat>(
        _uA(
            _uA("jpeg", Bitmap.CompressFormat.JPEG)
        )
    )

/**
 * Shared by every scanCode call, so any state inside the manager carries over from one call to the
 * next.
 */
var globalManager = LScanManager()

//用于uts调用扫码能力
fun scanCode(options: ScanCodeOption) {
    return globalManager.scanCode(options)
}
fun checkSelfPermission(types:UTSArray<String>):UTSPromise<Boolean>{
	return PermissionHelper.checkSelfPermission(types)
}

//创建二维码
fun createQRCode(options: CreateQRCodeOptions) {
  val content: String = options.content
  // Sizes default to 300 when they are absent; toInt drops any fraction, so 300.7 becomes 300.
  val width: Number = options.width ?:300
  val height: Number = options.height ?:300
  val h = height.toInt()
  val w = width.toInt()
  // Everything below runs later, when the promise settles, so createQRCode returns before any
  // callback fires.
  PermissionHelper.checkSelfPermission(_uA("storage_write")).then{

    if(it){
        try {
      //创建
      //生成的二维码结果
      val generateQRCodeBitmap = ScanUtil.buildBitmap(
        content,
        scanTypeMap["qrCode"]!!,
        w,
        h,
        null
      )
      // 首先保存图片
      val appCache: String? = UTSAndroid.getAppCachePath()
      if(appCache != null){
          // The file name is the content plus ".jpg", so the same content overwrites the earlier
          // image. Content "a/b" gives cache/a/b.jpg.
          val file: File = File(appCache, content + ".jpg");
          val dir: File = File(appCache)
          //判断文件是否存在若不存在则创建
          if(!dir.exists()){
              dir.mkdir()
          }
          // Content such as "../x" would resolve outside the cache; in that case complete gets ""
          // and then fail is called.
          if(!isInsideDir(dir, file)){
              options.complete?.invoke("")
              options.fail?.invoke("invalid file name")
          } else {
          try {
              // Content such as a URL names a file inside sub-folders of the cache.
              file.parentFile?.mkdirs()
              val fos: FileOutputStream = FileOutputStream(file)
              // The quality value 50 is on the 0–100 scale.
              generateQRCodeBitmap.compress(COMPRESS_FORMAT_MAP["jpeg"]!!, 50, fos)
              fos.flush()
              fos.close()
              //调用回调函数
              options.complete?.invoke(file.absolutePath)
              options.success?.invoke(file.absolutePath)
          }
          catch(e: Exception){
              options.fail?.invoke(e.message ?: e.toString())
          }
          }
      }

        }
        catch(e: Exception){
            console.log("二维码图像生成失败")
            options.complete?.invoke("")
            options.fail?.invoke(e.message ?: e.toString())
        }
    } else {
        // Without the permission nothing is written, and the caller is told so.
        options.complete?.invoke("")
        options.fail?.invoke("用户拒绝了存储权限")
    }

  }

}

/**
 * Canonical paths resolve ".." and symlinks. The separator is appended so that "/cache2/x" does
 * not count as being inside "/cache".
 */
private fun isInsideDir(dir: File, file: File): Boolean {
    val base = dir.canonicalPath
    val target = file.canonicalPath
    return target.startsWith(if (base.endsWith(File.separator)) base else base + File.separator)
}

//用于js或kotlin调用扫码能力
fun scanCodeByJs(options: ScanCodeOptionJSONObject) {
    // The arguments are positional: complete, fail, onlyFromCamera, scanType, success, scanMode,
    // continuous. This order must match the ScanCodeOption constructor.
    return scanCode(ScanCodeOption(
        {
            result -> options.complete?.invoke(result)
        },
        {
            result -> options.fail?.invoke(result)
        },
        options.onlyFromCamera,
        options.scanType,
        {
            result -> options.success?.invoke(result)
        },
        options.scanMode,
        options.continuous
    ))
}

/**
 * Suspending form that turns the permission promise into a Deferred for coroutine callers.
 */
suspend fun checkSelfPermissionByJs(types:UTSArray<String>):Deferred<Boolean>{
	return checkSelfPermission(types).toDeferred()
}

fun createQRCodeByJs(options: CreateQRCodeOptionsJSONObject) {
  // Height comes before width here; swapping them against the constructor order would silently
  // swap the image dimensions.
  return createQRCode(CreateQRCodeOptions(
    options.content,
    options.height,
    options.width,
      {
          s -> options.complete?.invoke(s)
      },
      {
          s -> options.success?.invoke(s)
      },
      {
          s -> options.fail?.invoke(s)
      }
  ))
}
