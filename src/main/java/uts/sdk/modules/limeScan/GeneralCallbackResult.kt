/*
 * Callback result that carries only errMsg, with GeneralCallbackResultImpl as its UTSObject form.
 */
package uts.sdk.modules.limeScan

import io.dcloud.uts.UTSObject

/**
 * 通用回调结果，errMsg 为 "ok" 或失败原因
 */
interface GeneralCallbackResult {
	var errMsg: String
}

open class GeneralCallbackResultImpl(
	override var errMsg: String
) : UTSObject(), GeneralCallbackResult
