/*
 * UTSJSONObject form of the subscribe options; topic is lateinit and the rest start null.
 */
package uts.sdk.modules.uxMqtt

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class UxMqttSubscribeOptionsJSONObject : UTSJSONObject() {
	lateinit var topic: String
	open var qos: Number? = null
	open var success: UTSCallback? = null
	open var fail: UTSCallback? = null
}
