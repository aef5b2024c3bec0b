/*
 * Resolves the image a user picked from the gallery to a file path, compresses it into a Bitmap
 * and decodes barcodes from it with the HMS scan kit. The single-result entry passes on only the
 * first hit of ScanUtil.decodeWithBitmap. The multi-result entry runs HmsScanAnalyzer either on
 * the calling thread or as an asynchronous task. A non-empty type list is split into the
 * first-plus-varargs form that setHmsScanTypes takes. No callback runs when no path can be
 * resolved.
 */
package uts.sdk.modules.limeScan

import android.app.Activity
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore

import com.huawei.hmf.tasks.OnFailureListener
import com.huawei.hmf.tasks.OnSuccessListener
import com.huawei.hms.hmsscankit.ScanUtil
import com.huawei.hms.ml.scan.HmsScan
import com.huawei.hms.ml.scan.HmsScanAnalyzer
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions
import com.huawei.hms.mlsdk.common.MLFrame

import io.dcloud.uts.console

/**
 * An empty list selects HmsScan.ALL_SCAN_TYPE. Otherwise the first element and the rest go as
 * separate arguments, so [1, 2, 4] becomes setHmsScanTypes(1, 2, 4) with rest [2, 4].
 */
fun setHmsScanTypes(creator: HmsScanAnalyzerOptions.Creator, types: List<Int>) {
    if (types.isEmpty()) {
        // 未指定类型时识别全部码制
        creator.setHmsScanTypes(HmsScan.ALL_SCAN_TYPE)
        return
    }

    if (types.size == 1) {
        creator.setHmsScanTypes(types[0].toInt())
    } else {
        // 确保至少有一个元素
        val firstElement = types[0].toInt()
        // 剩余元素作为可变参数
        val restElements = types.subList(1, types.size).toIntArray()
        creator.setHmsScanTypes(firstElement, *restElements)
    }
}

/**
 * 处理相册返回数据
 * @param activity 页面上下文
 * @param data 页面数据
 * @param scanTypes 扫码区域类型 
 */
fun handleGalleryActivityResult(activity: Activity, data: Intent, scanTypes: IntArray, onScanResult: (HmsScan) -> Unit) {
  //1. 获取选中图片的路径
  val path = getImagePath(activity, data)
  // If the Intent has no Uri, or its location can't be mapped to a path, nothing is decoded and
  // onScanResult is never called.
  if (!path.isNullOrEmpty()) {
    //3.将路径转化为Bitmap对象									
    val mBitmap = ScanUtil.compressBitmap(activity, path)
    val options = HmsScanAnalyzerOptions.Creator()
    // An empty scanTypes array makes no type call on the creator at all, unlike setHmsScanTypes
    // above, which sets ALL_SCAN_TYPE.
    if (scanTypes.isNotEmpty()) {
      if (scanTypes.size == 1) {
        options.setHmsScanTypes(scanTypes[0])
      } else {
        val first = scanTypes[0]
        val rest = scanTypes.sliceArray(1 until scanTypes.size)
        options.setHmsScanTypes(first, *rest)
      }
    }
    val hmsScans = ScanUtil.decodeWithBitmap(activity, mBitmap, options.setPhotoMode(false).create())
    //5.成功时，返回第一个识别结果
    if (hmsScans != null && hmsScans.isNotEmpty()) {
      // Any further results are dropped, and if nothing decodes the callback is not invoked.
      onScanResult(hmsScans[0])
    }
  }
}



/**
 * 处理相册返回数据
 * @param activity 页面上下文
 * @param data 页面数据
 * @param scanTypes 扫码区域类型 
 */
fun handleGalleryActivityResultMultiProcessor(activity: Activity, data: Intent, scanTypes: IntArray, asyncMode: Boolean, onScanResults: (Array<HmsScan>) -> Unit) {
  //1. 获取选中图片的路径
  val path = getImagePath(activity, data)
  if (!path.isNullOrEmpty()) {
    //3.将路径转化为Bitmap对象									
    val mBitmap = ScanUtil.compressBitmap(activity, path)
    if (asyncMode) {
      decodeMultiAsyn(activity,mBitmap,scanTypes){ scanResults ->
        onScanResults(scanResults)
      }
    } else {
      onScanResults(decodeMultiSyn(activity,mBitmap,scanTypes))
    }
  }
}

/**
 * Runs the analyzer on the calling thread and returns an empty array, not null, when nothing is
 * found.
 */
private fun decodeMultiSyn(activity: Activity,bitmap: Bitmap,scanTypes:IntArray): Array<HmsScan> {
	//多码解析
  val analyzerFrame = MLFrame.fromBitmap(bitmap)
  var options: HmsScanAnalyzerOptions?
  if (scanTypes.isEmpty()) {
    options = HmsScanAnalyzerOptions.Creator().create()
  } else {
    if (scanTypes.size == 1) {
      options = HmsScanAnalyzerOptions.Creator().setHmsScanTypes(scanTypes[0]).create()
    } else {
      val arr = scanTypes.sliceArray(1 until scanTypes.size)
      options = HmsScanAnalyzerOptions.Creator().setHmsScanTypes( scanTypes[0], *arr).create()
    }
  }
  // analyseFrame yields an indexed collection read by position through size() and valueAt into a
  // plain array; filterNotNull then turns Array<HmsScan?> into Array<HmsScan>.
  val hmsScans = HmsScanAnalyzer(options).analyseFrame(analyzerFrame)
  //5.判断是否成功
  if (hmsScans != null && hmsScans.size() > 0) {
     val tempScan = arrayOfNulls<HmsScan>(hmsScans.size())
      for (index in tempScan.indices) {
          tempScan[index] = hmsScans.valueAt(index)
      }
     return tempScan.filterNotNull().toTypedArray()
  }
  return emptyArray<HmsScan>()
}

/**
 * onComplete receives the decoded list, or an empty array when the list is null or empty or when
 * the task fails.
 */
private fun decodeMultiAsyn(activity: Activity,bitmap: Bitmap,scanTypes:IntArray,onComplete: (Array<HmsScan>) -> Unit) {
  val analyzerFrame = MLFrame.fromBitmap(bitmap)
  var options: HmsScanAnalyzerOptions?
  // 创建配置
  if (scanTypes.isEmpty()) {
    options = HmsScanAnalyzerOptions.Creator().create()
  } else {
    if (scanTypes.size == 1) {
      options = HmsScanAnalyzerOptions.Creator().setHmsScanTypes(scanTypes[0]).create()
    } else {
      val arr = scanTypes.sliceArray(1 until scanTypes.size)
      options = HmsScanAnalyzerOptions.Creator().setHmsScanTypes( scanTypes[0], *arr).create()
    }
  }

  
    val analyzer = HmsScanAnalyzer(options)
    analyzer.analyzInAsyn(analyzerFrame)
        .addOnSuccessListener(object : OnSuccessListener<List<HmsScan>?> {
            override fun onSuccess(hmsScans: List<HmsScan>?) {
                if (hmsScans != null && hmsScans.size > 0) {
                  onComplete(hmsScans.toTypedArray())
                     
                } else {
                  onComplete(emptyArray<HmsScan>())
                  //保证程序的健壮性
                }
                // In both listeners the bitmap is recycled only after onComplete returns, so it
                // must not be drawn from afterwards; the synchronous path leaves it unrecycled.
                bitmap.recycle()
            }
        })
        .addOnFailureListener(object : OnFailureListener {
            override fun onFailure(e: Exception) {
                console.log("decodeMultiAsyn error: " + e.message)
                onComplete(emptyArray<HmsScan>())
                bitmap.recycle()
            }
        })

}

/**
 * Returns null when the Intent carries no Uri, when a document comes from an authority other than
 * the media or downloads providers, or when the Uri is neither a document nor a content Uri.
 */
private fun getImagePath(context: Context, data: Intent): String? {
  var path: String? = null
  val imageUri: Uri = data.data ?: return null

  // 使用者选择了一个图像
  if (DocumentsContract.isDocumentUri(context, imageUri)) {
    val docId = DocumentsContract.getDocumentId(imageUri)
    if ("com.android.providers.media.documents" == imageUri.authority) {
      // A media document id has the form type:number, e.g. image:42, so index 1 gives 42 and the
      // query filters on _id=42.
      val image_id = docId.split(":")[1]
      val selection = MediaStore.Images.Media._ID + "=" + image_id
      path = getImagePathFromUri(
        context,
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection
      )
    } else if ("com.android.providers.downloads.documents" == imageUri.authority) {
      // Recent versions prefix the id: "raw:" with the file's path, "msf:" with its media store id.
      if (docId.startsWith("raw:")) {
        // Drops the four-character raw: prefix and uses the rest as the path without any query.
        path = docId.substring(4)
      } else {
        // After an msf: prefix the rest is parsed as a media-store id; in either branch toLong
        // throws NumberFormatException if the id is not numeric.
        val contentUri = if (docId.startsWith("msf:")) {
          ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), docId.substring(4).toLong())
        } else {
          ContentUris.withAppendedId(
            Uri.parse("content://downloads/public_downloads"),
            docId.toLong()
          )
        }
        path = getImagePathFromUri(context, contentUri, null)
      }
    }
  } else if (imageUri.scheme.equals("content", ignoreCase = true)) {
    // 如果是普通图像，则使用普通方法处理
    path = getImagePathFromUri(context, imageUri, null)
  }
  return path
}
/**
 * 通过uri带的选择条件来查询图片路径
 */
private fun getImagePathFromUri(context: Context,uri: Uri, selection: String?): String? {
  var path: String? = null
  val cursor = context.getContentResolver().query(uri, null, selection, null, null)
  if (cursor != null) {
    cursor.use {
      // Reads the DATA column of the first row only; an empty result or a null cursor yields null,
      // and use closes the cursor even if reading throws.
      path = if (it.moveToFirst()) it.getString(it.getColumnIndex(MediaStore.Images.Media.DATA)) else null
    }
  }
  return path
}
