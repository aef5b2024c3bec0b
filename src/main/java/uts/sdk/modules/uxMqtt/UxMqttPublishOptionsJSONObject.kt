/*
 * UTSJSONObject form of the publish options; topic and msg are lateinit, so reading either before
 * it is set throws.
 */
package uts.sdk.modules.uxMqtt

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class UxMqttPublishOptionsJSONObject : UTSJSONObject() {
	lateinit var topic: String
	open var id: Number? = null
	lateinit var msg: String
	open var payload: String? = null
	open var qos: Number? = null
	open var retained: Boolean? = null
	open var success: UTSCallback? = null
	open var fail: UTSCallback? = null
}
