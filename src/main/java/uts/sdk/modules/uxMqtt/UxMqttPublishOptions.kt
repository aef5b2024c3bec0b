/*
 * Publish request: topic and msg must be given and the rest may stay null; success takes no
 * argument, while fail gets an error message.
 */
package uts.sdk.modules.uxMqtt

import io.dcloud.uts.UTSObject

open class UxMqttPublishOptions (
	open var topic: String,
	open var id: Number? = null,
	open var msg: String,
	open var payload: String? = null,
	open var qos: Number? = null,
	open var retained: Boolean? = null,
	open var success: (() -> Unit)? = null,
	open var fail: ((errMsg: String) -> Unit)? = null,
) : UTSObject()
