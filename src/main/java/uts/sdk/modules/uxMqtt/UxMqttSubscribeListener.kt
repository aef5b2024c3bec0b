/*
 * Relays the result of one subscribe to the options it was made with. Success calls success, and
 * failure passes the error text to fail and logs it.
 */
package uts.sdk.modules.uxMqtt

import io.dcloud.uts.console

import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttToken

@Suppress("UNCHECKED_CAST", "USELESS_CAST")
open class UxMqttSubscribeListener : IMqttActionListener {

	constructor(options: UxMqttSubscribeOptions) {
		this.options = options;
	}

	override fun onSuccess(asyncActionToken: IMqttToken) {
		this.options.success?.invoke();
	}

	override fun onFailure(asyncActionToken: IMqttToken, err: Throwable) {
		this.options.fail?.invoke(err.toString());
		console.error(err);
	}
	open lateinit var options: UxMqttSubscribeOptions;
}
