/*
 * Options for creating a QR code in UTSJSONObject form; content is lateinit and throws if read
 * before it is set.
 */
package uts.sdk.modules.limeScan

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * 创建二维码参数的 JSON 对象形式，回调为 UTSCallback
 */
open class CreateQRCodeOptionsJSONObject : UTSJSONObject() {
	lateinit var content: String
	open var height: Number? = null
	open var width: Number? = null
	open var complete: UTSCallback? = null
	open var success: UTSCallback? = null
	open var fail: UTSCallback? = null
}
