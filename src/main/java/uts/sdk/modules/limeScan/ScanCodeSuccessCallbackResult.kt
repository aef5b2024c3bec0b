/*
 * Scan success result as an interface plus a UTSObject implementation; both fields are non-null
 * and mutable.
 */
package uts.sdk.modules.limeScan

import io.dcloud.uts.UTSObject

/**
 * 扫码成功回调结果：码的内容和码制名称（如 "QR_CODE"）
 */
interface ScanCodeSuccessCallbackResult {
	var result: String
	var scanType: String
}

open class ScanCodeSuccessCallbackResultImpl(
	override var result: String,
	override var scanType: String
) : UTSObject(), ScanCodeSuccessCallbackResult
