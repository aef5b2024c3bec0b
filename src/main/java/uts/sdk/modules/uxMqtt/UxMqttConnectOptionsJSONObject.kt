/*
 * UTSJSONObject form of the connect options, with both listeners held as UTSCallback and null
 * until set.
 */
package uts.sdk.modules.uxMqtt

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class UxMqttConnectOptionsJSONObject : UTSJSONObject() {
	open var statusListener: UTSCallback? = null
	open var messageListener: UTSCallback? = null
}
