/*
 * Subscribe request for one topic, with optional qos and success or fail callbacks.
 */
package uts.sdk.modules.uxMqtt

import io.dcloud.uts.UTSObject

open class UxMqttSubscribeOptions (
	open var topic: String,
	open var qos: Number? = null,
	open var success: (() -> Unit)? = null,
	open var fail: ((errMsg: String) -> Unit)? = null,
) : UTSObject()
