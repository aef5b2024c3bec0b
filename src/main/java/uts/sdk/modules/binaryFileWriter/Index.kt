/*
 * Decodes Base64 text and writes the bytes to a file under the app's private files directory, then
 * reports the outcome through an optional callback. writeDocFile checks both inputs and picks a
 * doc directory, which sits under the first entry of an apps folder when one exists. It resolves
 * the target path, rejects any path that isWithinDir places outside the allowed base, and
 * overwrites the file. Each exit reports a WriteDocFileResult that carries either an error text or
 * success, path and size. writeDocFileByJs adapts the JS-side options and UTSCallback to
 * writeDocFile.
 */
package uts.sdk.modules.binaryFileWriter

import android.util.Base64

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback

/**
 * Compares canonical paths, so "..", symlinks and extra separators are resolved before the prefix
 * test. The added separator stops a sibling such as /f/doc2 from matching /f/doc, and the base
 * itself is rejected. Example: with base /f, "doc/a.pdf" gives /f/doc/a.pdf and passes, while
 * "../x" gives /x and fails.
 */
private fun isWithinDir(baseDir: java.io.File, target: java.io.File): Boolean {
  val basePath = baseDir.getCanonicalPath()
  val targetPath = target.getCanonicalPath()
  return targetPath != basePath && targetPath.startsWith(basePath + java.io.File.separator)
}

val writeDocFile = fun(options: WriteDocFileOptions, callback: ((result: WriteDocFileResult) -> Unit)?) {
  val result = WriteDocFileResult()
  val fileName = options.fileName
  var data = options.data
  
  // Validation failures report through the callback and return before any decoding or file access.
  if (fileName.isEmpty()) {
    result.error = "fileName is required"
    callback?.invoke(result)
    return
  }
  
  if (data.isEmpty()) {
    result.error = "data is required"
    callback?.invoke(result)
    return
  }
  
  // Malformed Base64, canonical-path IOExceptions and write errors all end up in the catch below
  // as a "Write failed: " error.
  try {
    // Base64 解码
    val bytes = Base64.decode(data, Base64.DEFAULT)
    
    // 获取 Activity 上下文
    val activity = UTSAndroid.getUniActivity()
    if (activity == null) {
      result.error = "Cannot get activity context"
      callback?.invoke(result)
      return
    }
    
    // 获取应用私有目录
    val filesDir = activity.getFilesDir()
    // 尝试查找应用的标识符
    val appsDir = java.io.File(filesDir, "apps")
    // Default target when there is no apps folder or it is empty, for example <filesDir>/doc.
    var docDirPath = filesDir.getAbsolutePath() + "/doc"
    if (appsDir.exists() && appsDir.isDirectory()) {
      // File.list gives no ordering guarantee, so with several app directories the one used is
      // whichever is listed first.
      val appDirs = appsDir.list()
      if (appDirs != null && appDirs.size > 0) {
        // 使用第一个应用目录
        docDirPath = filesDir.getAbsolutePath() + "/apps/" + appDirs[0] + "/doc"
      }
    }
    
    // 确定文件路径
    var filePath: String
    var file: java.io.File
    // A slash switches to path mode. The name resolves against the parent of the doc directory, so
    // "doc/a/b.pdf" lands inside the doc directory and "x/y.pdf" lands beside it. An absolute name
    // is taken as given but must still fall under that parent.
    if (fileName.indexOf("/") >= 0) {
      // 支持相对目录（如 doc/结算/客户/文件名.pdf）
      filePath = fileName
      // docDirPath always ends in "/doc", so this parent exists: either filesDir or the chosen
      // apps subdirectory.
      val baseDir = java.io.File(docDirPath).getParentFile()
      file = if (java.io.File(filePath).isAbsolute()) java.io.File(filePath) else java.io.File(baseDir, filePath)
      if (!isWithinDir(baseDir, file)) {
        result.error = "Invalid fileName"
        callback?.invoke(result)
        return
      }
      // 确保父目录存在
      val parentDir = file.getParentFile()
      // The mkdirs result is not checked; if creation fails, the FileOutputStream below throws and
      // the failure is reported as a write error.
      if (!parentDir.exists()) {
        parentDir.mkdirs()
      }
    } else {
      // 仅文件名，保存到默认 doc 目录
      val dir = java.io.File(docDirPath)
      if (!dir.exists()) {
        dir.mkdirs()
      }
      file = java.io.File(dir, fileName)
      // A bare name such as ".." resolves to the doc directory's parent and is rejected here.
      if (!isWithinDir(dir, file)) {
        result.error = "Invalid fileName"
        callback?.invoke(result)
        return
      }
    }

    // 写入文件
    var fos: java.io.FileOutputStream? = null
    try {
      // false means truncate, so an existing file ends up holding exactly the new bytes.
      fos = java.io.FileOutputStream(file, false)
      fos.write(bytes)
      fos.flush()
    } finally {
      if (fos != null) {
        fos.close()
      }
    }
    
    // 返回成功结果
    result.success = true
    result.path = file.getAbsolutePath()
    // Size is the decoded byte count, not the text length; "AAAA" decodes to 3 bytes.
    result.size = bytes.size
  } catch (e: Throwable) {
    // A throwable without a message yields "Write failed: null".
    result.error = "Write failed: " + e.message
  }
  
  callback?.invoke(result)
}
/**
 * Wraps the UTSCallback in a Kotlin function and caches it in fnJS, so repeated calls with the
 * same callback reuse one function object. The cast assumes any value already in fnJS has this
 * function type.
 */
fun writeDocFileByJs(options: WriteDocFileOptionsJSONObject, callback: UTSCallback?) {
  val optionsKotlin = WriteDocFileOptions(fileName = options.fileName, data = options.data)
  writeDocFile(optionsKotlin, if (callback == null) { null } else {
    // 复用回调上缓存的函数对象
    (if (callback.fnJS != null) {
      callback.fnJS
    } else {
      callback.fnJS = fun(result: WriteDocFileResult) {
        callback.invoke(result)
      }
      callback.fnJS
    }) as (result: WriteDocFileResult) -> Unit
  })
}
