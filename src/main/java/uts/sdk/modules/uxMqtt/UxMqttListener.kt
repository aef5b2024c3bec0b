/*
 * Reports the result of a UxMqtt connect call: success marks the owner online and failure marks it
 * offline. Both outcomes notify the owner's status listener, and failure passes the error text.
 */
package uts.sdk.modules.uxMqtt

import io.dcloud.uts.console

import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttToken

@Suppress("UNCHECKED_CAST", "USELESS_CAST")
open class UxMqttListener : IMqttActionListener {
	constructor(mqtt: UxMqtt) {
		this.mqtt = mqtt;
	}
	override fun onSuccess(asyncActionToken: IMqttToken) {
		this.mqtt.status = "online";
		this.mqtt.statusListener?.invoke(true, "");
	}

	override fun onFailure(asyncActionToken: IMqttToken, err: Throwable) {
		this.mqtt.status = "offline";
		this.mqtt.statusListener?.invoke(false, err.toString());
		console.error(err);
	}
	/**
	 * Assigned in the constructor, so it is set before any callback reads it.
	 */
	open lateinit var mqtt: UxMqtt;
}
