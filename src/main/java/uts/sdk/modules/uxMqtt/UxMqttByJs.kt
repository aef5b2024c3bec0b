/*
 * Exposes UxMqtt to callers that pass JSON-object option types. Each ByJs method copies the fields
 * into the matching typed options and calls the inherited method of the same name. Callbacks are
 * wrapped in lambdas that forward to the JSON object's optional callbacks. The class keeps no
 * state of its own.
 */
package uts.sdk.modules.uxMqtt

import io.dcloud.uts.UTSArray

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage

@Suppress("UNCHECKED_CAST", "USELESS_CAST")
open class UxMqttByJs: UxMqtt {

	/**
	 * The constructor arguments are passed by position, so their order must match the parameters
	 * of UxMqttOptions.
	 */
	constructor(opts: UxMqttOptionsJSONObject): super(
		UxMqttOptions(
			opts.brokerUrl,
			opts.clientId,
			opts.username,
			opts.password,
			opts.cleanSession,
			opts.automaticReconnect,
			opts.connectionTimeout,
			opts.keepAliveInterval,
			{ status: Boolean, err: String ->
				opts.statusListener?.invoke(status, err)	
			},
			{ topic: String, message: String ->
				opts.messageListener?.invoke(topic, message)
			}
		)
	) {
	}

	open fun connectionLostByJs(err: Throwable?){
		connectionLost(err)
	}

	open fun messageArrivedByJs(topic: String, message: MqttMessage){
		messageArrived(topic, message)
	}

	open fun deliveryCompleteByJs(token: IMqttDeliveryToken){
		deliveryComplete(token)
	}
	open fun connectByJs(opts: UxMqttConnectOptionsJSONObject){
		// These wrappers become the active status and message listeners, because connect installs
		// the listeners it is given.
		connect(UxMqttConnectOptions(
			{ status: Boolean, err: String ->
				opts.statusListener?.invoke(status, err)
			},
			{ topic: String, message: String ->
				opts.messageListener?.invoke(topic, message)
			}
		))
	}

	open fun disconnectByJs(){
		disconnect()
	}

	@Throws(MqttException::class)
	open fun reconnectByJs(){
		reconnect()
	}

	open fun closeByJs(){
		close()
	}

	open fun isConnectedByJs(): Boolean{
		return isConnected()
	}

	open fun subscribeByJs(opts: UxMqttSubscribeOptionsJSONObject){
		// Each lambda reads the callback from opts when it runs, and a missing callback is
		// skipped.
		subscribe(UxMqttSubscribeOptions(
			opts.topic,
			opts.qos,
			{ ->
				opts.success?.invoke()
			},
			{ errMsg: String ->
				opts.fail?.invoke(errMsg)
			}
		))
	}

	open fun unsubscribeByJs(topics: UTSArray<String>){
		unsubscribe(topics)
	}

	open fun publishByJs(opts: UxMqttPublishOptionsJSONObject){
		// The fields are passed by position, in the parameter order of UxMqttPublishOptions.
		publish(UxMqttPublishOptions(
			opts.topic,
			opts.id,
			opts.msg,
			opts.payload,
			opts.qos,
			opts.retained,
			{ ->
				opts.success?.invoke()
			},
			{ errMsg: String ->
				opts.fail?.invoke(errMsg)
			}
		))
	}
}
