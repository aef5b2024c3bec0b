/*
 * Maps permission type names such as camera or photo to Android permission strings, then checks or
 * requests them through UTSAndroid and resolves the outcome in a UTSPromise. The storage-related
 * names depend on the device's SDK_INT. For media reading they also depend on the app's
 * targetSdkVersion, which the companion reads once from PackageManager and caches for all later
 * calls. checkSelfPermission resolves a Boolean and checkPermissionDetail a PermissionCheckResult.
 * Both skip the system dialog when everything is already granted, and the camera, photo and
 * storage helpers wrap checkSelfPermission with one name each.
 */
package uts.sdk.modules.limeScan

import android.Manifest
import android.os.Build

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.toString
import io.dcloud.uts._uA

  open class PermissionHelper {
    companion object {
      /**
       * Shared by every caller through the companion; null means the value has not been read yet.
       */
      private var cachedTargetSdkVersion: Number? = null

      private val targetSdkVersion: Number
      get() {
        // Any failure, or a missing applicationInfo, stores 0, so later reads don't retry and
        // getMediaReadPermission falls back to READ_EXTERNAL_STORAGE.
        if (cachedTargetSdkVersion == null) {
          try {
            val context = UTSAndroid.getAppContext()
            val packageInfo = context!!.getPackageManager().getPackageInfo(
              context.getPackageName(),
              0
            )
            val applicationInfo = packageInfo!!.applicationInfo
            if (applicationInfo != null) {
              cachedTargetSdkVersion = applicationInfo.targetSdkVersion
            } else {
              cachedTargetSdkVersion = 0
            }
          } catch (e: Throwable) {
            console.error("获取 targetSdkVersion 失败:", e.message)
            cachedTargetSdkVersion = 0
          }
        }
        return cachedTargetSdkVersion ?: 0
      }

      // 根据申请权限类型获取权限值
      fun getMediaReadPermission(): String {
        // READ_MEDIA_IMAGES needs both a target of 33 and up and a device on Android 13 or later;
        // older devices do not know it.
        return if (targetSdkVersion >= Build.VERSION_CODES.TIRAMISU && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          Manifest.permission.READ_MEDIA_IMAGES
        } else {
          Manifest.permission.READ_EXTERNAL_STORAGE
        }
      }

      fun getStorageWritePermission(): String {
        // This follows the device's SDK_INT. On Android 13 and later no runtime dialog grants
        // all-files access, so it maps to the media read permission.
        val sdkVersion = Build.VERSION.SDK_INT
        console.log("SDK版本: ${sdkVersion}")

        // A device on Android 13 with a target below 33 still gets READ_EXTERNAL_STORAGE here,
        // because getMediaReadPermission also checks the target.
        return if (sdkVersion >= Build.VERSION_CODES.TIRAMISU) {
          getMediaReadPermission()
        } else {
          Manifest.permission.WRITE_EXTERNAL_STORAGE
        }
      }

      // 将类型权限转换为系统权限
      fun getRequiredPermissions(types: UTSArray<String>): UTSArray<String> {
        // Example on an Android 13 device targeting 33: ["photo", "storage", "camera"] yields
        // READ_MEDIA_IMAGES twice plus CAMERA, and the set keeps only READ_MEDIA_IMAGES and
        // CAMERA, in that order.
        val permissionList = UTSArray<String>()

        // 映射权限类型到实际权限
        // 准备好需要申请的权限
        val permissions = mutableSetOf<String>()

        types.forEach { type -> when (type) {
          "camera" -> {
            permissions.add(Manifest.permission.CAMERA)
          }
          "photo" -> {
            permissions.add(getMediaReadPermission())
          }
          "media" -> {
            permissions.add(getMediaReadPermission())
          }
          "storage" -> {
            permissions.add(getStorageWritePermission())
          }
          "storage_read" -> {
            permissions.add(getMediaReadPermission())
          }
          "storage_write" -> {
            permissions.add(getStorageWritePermission())
          }
          else -> {
            permissions.add("")
          }
        }
        }


        // 去重
        permissions.forEach { permission ->
          permissionList.push(permission)
        }
        // mutableSetOf keeps insertion order, so the returned array lists permissions in the order
        // their types first appear.
        return permissionList
      }

      // 检查权限
      fun checkSelfPermission(types:UTSArray<String>): UTSPromise<Boolean> {
        // Logging runs on every check and also triggers the first read of targetSdkVersion.
        debugInfo()
        val permissions = getRequiredPermissions(types)
        console.log("申请了这些权限", permissions)
        // Every branch calls resolve and none calls reject: the first callback passes granted
        // through and the second resolves false.
        return UTSPromise<Boolean>(fun (resolve, reject){
          // 检查是否所有权限都已授予
          if (UTSAndroid.checkSystemPermissionGranted(UTSAndroid.getUniActivity()!!, permissions)) {
            // When everything is already granted, the promise resolves true at once without
            // showing a dialog.
            resolve(true)
          } else {
            // 需要申请权限，调用系统授权弹窗
            UTSAndroid.requestSystemPermission(
              UTSAndroid.getUniActivity()!!,
              permissions,
              { granted, doNotAskAgain ->
                // 授权成功回调
                resolve(granted)
              },
              { granted, doNotAskAgain ->
                // 授权失败回调
                resolve(false)
              }
            )
          }
        })
      }

      /**
      * 检查权限（返回详细结果）
      * @param types 权限类型数组
      */
      fun checkPermissionDetail(types:UTSArray<String>): UTSPromise<PermissionCheckResult> {
        val permissions = getRequiredPermissions(types)
        return UTSPromise<PermissionCheckResult>(fun (resolve, reject){
          // 检查是否所有权限都已授予
          if (UTSAndroid.checkSystemPermissionGranted(UTSAndroid.getUniActivity()!!, permissions )) {
            // When everything is already granted, the second field holds every requested
            // permission and the third is empty.
            resolve(PermissionCheckResult(true, permissions , UTSArray<String>()  ))
          } else {
            // 需要申请权限，调用系统授权弹窗
            UTSAndroid.requestSystemPermission(
              UTSAndroid.getUniActivity()!!,
              permissions ,
              { granted, doNotAskAgain ->
                // 授权成功回调
                val deniedPermissions = permissions.filter {  !doNotAskAgain.includes(it) 
                }
                // Both callbacks build the result the same way: granted, the callback's second
                // list, and the requested permissions that list does not contain.
                resolve(PermissionCheckResult(granted, doNotAskAgain, deniedPermissions ))
              },
              { granted, doNotAskAgain ->
                // 授权失败回调
                val deniedPermissions = permissions.filter { !doNotAskAgain.includes(it) }
                resolve(PermissionCheckResult(granted, doNotAskAgain, deniedPermissions))
              }
            )
          }
        })
      }

      /**
    * 检查相机权限
    */
      fun checkCameraPermission() = checkSelfPermission(_uA(
        "camera"
      ))

      /**
      * 检查照片权限
      */
      fun checkPhotoPermissions() = checkSelfPermission(_uA(
        "photo"
      ))

      /**
      * 检查文件权限
      */
      fun checkStoragePermission() = checkSelfPermission(_uA(
        "storage"
      ))

      // 调试信息方法
      fun debugInfo() {
        console.log("=== 权限调试信息 ===")
        console.log("Android版本: ${Build.VERSION.RELEASE}")
        console.log("TIRAMISU: ${Build.VERSION_CODES.TIRAMISU}")
        console.log("SDK_INT: ${Build.VERSION.SDK_INT}")
        // Reading targetSdkVersion here fills the cache if it is still empty.
        console.log("targetSdkVersion: ${targetSdkVersion.toString(10)}")
        console.log("媒体读取权限: ${getMediaReadPermission()}")
        console.log("====================")
      }
    }
  }
