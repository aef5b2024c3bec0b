/*
 * Carries the same scan options as ScanCodeOption as a UTSJSONObject, with the three callbacks
 * held as untyped UTSCallback values instead of typed functions.
 */
package uts.sdk.modules.limeScan

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * Every field starts as null until it is assigned.
 */
public open class ScanCodeOptionJSONObject : UTSJSONObject() {
	/**
	 * 接口调用结束的回调函数										
	 */
	public open var complete: UTSCallback? = null
	/**
	 * 接口调用失败的回调函数										
	 */
	public open var fail: UTSCallback? = null
	/**
	 * 是否只能从相机扫码，不允许从相册选择图片
	 */
	public open var onlyFromCamera: Boolean? = null
	/**
	 * 扫码类型  									
	 */
	public open var scanType: UTSArray<String>? = null
	/**
	 * 接口调用成功的回调函数										
	 */
	public open var success: UTSCallback? = null
	/**
	 * 扫码模式										
	 * - singleMode：单个模式，扫描到第一个二维码的时间返回结果
	 * - multiMode：组合模式， 扫描到二维码的中的数据
	 */
	public open var scanMode: String? = null
	/**
	 * 是否连续扫码
	 */
	public open var continuous: Boolean? = null
}
