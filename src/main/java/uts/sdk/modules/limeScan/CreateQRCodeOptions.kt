package uts.sdk.modules.limeScan

import io.dcloud.uts.UTSObject

/**
 * 创建二维码参数，宽高未设置时为 300
 */
open class CreateQRCodeOptions(
	open var content: String,
	open var height: Number? = null,
	open var width: Number? = null,
	open var complete: ((res: String) -> Unit)? = null,
	open var success: ((res: String) -> Unit)? = null,
	open var fail: ((res: String) -> Unit)? = null
) : UTSObject()
