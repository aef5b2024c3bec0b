/*
 * UTSJSONObject form of the client options: brokerUrl and clientId are lateinit and throw if read
 * unset, while the other fields, including listeners as UTSCallback, start null.
 */
package uts.sdk.modules.uxMqtt

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class UxMqttOptionsJSONObject : UTSJSONObject() {
	lateinit var brokerUrl: String
	lateinit var clientId: String
	open var username: String? = null
	open var password: String? = null
	open var cleanSession: Boolean? = null
	open var automaticReconnect: Boolean? = null
	open var connectionTimeout: Number? = null
	open var keepAliveInterval: Number? = null
	open var statusListener: UTSCallback? = null
	open var messageListener: UTSCallback? = null
}
