/*
 * Contract for starting a scan from a ScanCodeOption.
 */
package uts.sdk.modules.limeScan

/**
 * 扫码能力接口
 */
interface HMScanManager {
    fun scanCode(options: ScanCodeOption)
}
