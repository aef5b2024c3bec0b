/*
 * Wraps a Paho Android MQTT client that is built once from the broker URL and client id and then
 * used by every call. connect turns the stored options into connection settings, installs this
 * object as the client callback and starts an asynchronous connect. UxMqttListener reports the
 * connect result, and this class reports lost connections and automatic reconnects. Both write the
 * shared status string and call the same statusListener. subscribe and publish report each call's
 * outcome through a listener made from that call's own options.
 */
package uts.sdk.modules.uxMqtt

import info.mqtt.android.service.MqttAndroidClient

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.console
import io.dcloud.uts.toString

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage

@Suppress("UNCHECKED_CAST", "USELESS_CAST")
open class UxMqtt : MqttCallbackExtended {
	open lateinit var client : MqttAndroidClient;
	open lateinit var opts : UxMqttOptions;
	/**
	 * Holds only "online" or "offline", written here and by UxMqttListener.
	 */
	open var status : String = "offline";
	open var statusListener : ((status: Boolean, err: String) -> Unit)? = null;
	open var messageListener : ((topic: String, message: String) -> Unit)? = null;

  constructor(opts: UxMqttOptions) {
		this.opts = opts;
		client = MqttAndroidClient(UTSAndroid.getAppContext()!!, this.opts.brokerUrl, this.opts.clientId);
	}

	override fun connectionLost(err: Throwable?) {
		this.status = "offline";
		this.statusListener?.invoke(false, err.toString());
	}

	// An automatic reconnect after a lost connection reports online again; connect itself is
	// reported by UxMqttListener.
	override fun connectComplete(reconnect: Boolean, serverURI: String?) {
		if (reconnect) {
			this.status = "online";
			this.statusListener?.invoke(true, "");
		}
	}

	override fun messageArrived(topic: String, message: MqttMessage) {
		// Kotlin's String(ByteArray) decodes the payload as UTF-8.
		this.messageListener?.invoke(topic, String(message.payload));
	}

	override fun deliveryComplete(token: IMqttDeliveryToken) {}
	open fun connect(opts: UxMqttConnectOptions) {
		// Each connect replaces the listeners, so callbacks from an earlier connect stop firing.
		this.statusListener = opts.statusListener;
		this.messageListener = opts.messageListener;
		val mqttOptions = MqttConnectOptions();
		// A null clean-session or auto-reconnect option counts as true. A null timeout or
		// keep-alive leaves the library's default value in place.
		mqttOptions.setCleanSession(this.opts.cleanSession ?: true);
		mqttOptions.setAutomaticReconnect(this.opts.automaticReconnect ?: true);
		if (this.opts.connectionTimeout != null) {
			mqttOptions.setConnectionTimeout(this.opts.connectionTimeout!!.toInt());
		}
		if (this.opts.keepAliveInterval != null) {
			mqttOptions.setKeepAliveInterval(this.opts.keepAliveInterval!!.toInt());
		}
		// An empty username or password is treated as if none were given.
		if ((!(this.opts.username == null) && !(this.opts.username!!.length == 0))) {
			mqttOptions.setUserName(this.opts.username!!);
		}
		if ((!(this.opts.password == null) && !(this.opts.password!!.length == 0))) {
			mqttOptions.setPassword(this.opts.password!!.toCharArray());
		}
		try {
			// The callback is set before connecting, so lost-connection and message events are
			// caught from the start.
			this.client.setCallback(this);
			this.client.connect(mqttOptions, null, UxMqttListener(this));
		} catch (e: Throwable) {
			console.error(e);
			// A synchronous throw is reported the same way UxMqttListener reports an asynchronous
			// failure.
			this.status = "offline";
			this.statusListener?.invoke(false, e.toString());
		}
	}

	open fun disconnect() {
		this.client.disconnect();
	}

	@Throws(MqttException::class)
	open fun reconnect() {
		this.client.reconnect();
	}

	open fun close() {
		this.client.close();
	}

	open fun isConnected() : Boolean {
		return this.client.isConnected();
	}

	open fun subscribe(opts: UxMqttSubscribeOptions) {
		try {
			// QoS defaults to 2 when not given. Errors thrown at once go to fail, while later
			// results arrive through UxMqttSubscribeListener.
			this.client.subscribe(opts.topic, (opts.qos ?: 2).toInt(), UTSAndroid.getAppContext()!!, UxMqttSubscribeListener(opts));
		} catch (e: Throwable) {
			console.log(e);
			opts.fail?.invoke(e.toString());
		}
	}

	open fun unsubscribe(topics: UTSArray<String>) {
		this.client.unsubscribe(topics.toTypedArray());
	}

	open fun publish(opts: UxMqttPublishOptions) {
		try {
			// msg is encoded first. If payload is also given, it replaces those bytes, so msg "a"
			// with payload "b" sends "b".
			val pubMsg = MqttMessage(opts.msg.toByteArray());
			if (opts.id != null) {
				pubMsg.setId(opts.id!!.toInt());
			}
			// When they are absent, QoS defaults to 2 and retained defaults to false.
			pubMsg.setQos((opts.qos ?: 2).toInt());
			pubMsg.setRetained(opts.retained ?: false);
			if (opts.payload != null) {
				pubMsg.setPayload(opts.payload!!.toByteArray());
			}
			this.client.publish(opts.topic, pubMsg, null, UxMqttPublishListener(opts));
		} catch (e: Throwable) {
			console.log(e);
			opts.fail?.invoke(e.toString());
		}
	}
}
