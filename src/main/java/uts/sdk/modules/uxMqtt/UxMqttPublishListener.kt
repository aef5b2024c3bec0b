package uts.sdk.modules.uxMqtt

import io.dcloud.uts.console

import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttToken

@Suppress("UNCHECKED_CAST", "USELESS_CAST")
open class UxMqttPublishListener : IMqttActionListener {

	constructor(options: UxMqttPublishOptions) {
		this.options = options;
	}
	override fun onSuccess(asyncActionToken: IMqttToken) {
		val success : (() -> Unit)? = this.options.success;
		if (success != null) success.invoke();
	}

	override fun onFailure(asyncActionToken: IMqttToken, err: Throwable) {
		val fail : ((errMsg: String) -> Unit)? = this.options.fail;
		if (fail != null) fail.invoke(err.toString());
		console.error(err);
	}
	open lateinit var options: UxMqttPublishOptions;
}
