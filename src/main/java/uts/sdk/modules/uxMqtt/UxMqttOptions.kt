package uts.sdk.modules.uxMqtt

import io.dcloud.uts.UTSObject

/**
 * Unset optional fields keep UxMqtt's defaults.
 */
open class UxMqttOptions (
	open var brokerUrl: String,
	open var clientId: String,
	open var username: String? = null,
	open var password: String? = null,
	open var cleanSession: Boolean? = null,
	open var automaticReconnect: Boolean? = null,
	open var connectionTimeout: Number? = null,
	open var keepAliveInterval: Number? = null,
	open var statusListener: ((status: Boolean, err: String) -> Unit)? = null,
	open var messageListener: ((topic: String, message: String) -> Unit)? = null,
) : UTSObject()
