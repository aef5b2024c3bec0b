package uts.sdk.modules.limeScan

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * 权限检查的详细结果
 */
open class PermissionCheckResult(
	open var granted: Boolean,
	open var grantedList: UTSArray<String>,
	open var deniedList: UTSArray<String>
) : UTSObject()
