/*
 * Connect listeners as Kotlin functions: the status listener gets a Boolean and error text, the
 * message listener gets topic and text.
 */
package uts.sdk.modules.uxMqtt

import io.dcloud.uts.UTSObject

open class UxMqttConnectOptions (
	open var statusListener: ((status: Boolean, err: String) -> Unit)? = null,
	open var messageListener: ((topic: String, message: String) -> Unit)? = null,
) : UTSObject()
