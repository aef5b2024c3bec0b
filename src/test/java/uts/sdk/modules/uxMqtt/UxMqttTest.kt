/*
 * Robolectric tests of the UxMqttByJs client against a Moquette broker that Host starts before
 * each test and that stop() shuts down after it. An intercept handler records each connecting
 * username and each publish QoS in seen, so tests can check what actually reached the broker. The
 * helpers connected, subscribe and publish attach the client's listeners and success or fail hooks
 * to named Host callbacks, and tests read the results back with Host.await under those names.
 * connected blocks until the status listener reports [true, ""], so each test starts from a live
 * connection.
 */
package uts.sdk.modules.uxMqtt

import example.Host
import io.moquette.broker.Server
import io.moquette.interception.AbstractInterceptHandler
import io.moquette.interception.messages.InterceptConnectMessage
import io.moquette.interception.messages.InterceptPublishMessage
import java.util.concurrent.LinkedBlockingQueue
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UxMqttTest {
    private lateinit var broker: Server
    private lateinit var url: String
    /**
     * The broker's handler fills this queue from its own threads, so it must be thread-safe, and
     * poll with a timeout can wait for a record to arrive.
     */
    private val seen = LinkedBlockingQueue<Any?>()

    @Before
    fun host() {
        Host.start()
        val handler = object : AbstractInterceptHandler() {
            override fun getID() = "test"
            override fun onSessionLoopError(error: Throwable) {}
            override fun onConnect(msg: InterceptConnectMessage) {
                seen.add("user=" + msg.username)
            }
            override fun onPublish(msg: InterceptPublishMessage) {
                seen.add("qos=" + msg.qos.value())
            }
        }
        // startBroker yields the server and the URL clients should dial; url is kept so the
        // reconnect test can restart the broker on the same port.
        Host.startBroker(listOf(handler)).let { broker = it.first; url = it.second }
    }

    @After
    fun stop() = broker.stopServer()

    private fun connected(username: String? = null, password: String? = null, reconnect: Boolean = false): UxMqttByJs {
        val mqtt = UxMqttByJs(UxMqttOptionsJSONObject().also {
            it.brokerUrl = url
            it.clientId = "test"
            it.username = username
            it.password = password
            it.automaticReconnect = reconnect
        })
        mqtt.connectByJs(UxMqttConnectOptionsJSONObject().also {
            it.statusListener = Host.callback("status")
            it.messageListener = Host.callback("message")
        })
        // Status callbacks carry [connected, message], and a successful connect carries an empty
        // message.
        assertEquals(listOf(true, ""), Host.await("status")!!.second)
        return mqtt
    }

    private fun subscribe(mqtt: UxMqttByJs, topic: String) = mqtt.subscribeByJs(UxMqttSubscribeOptionsJSONObject().also {
        it.topic = topic
        it.success = Host.callback("subscribe.success")
        it.fail = Host.callback("subscribe.fail")
    })

    private fun publish(mqtt: UxMqttByJs, msg: String, payload: String? = null) = mqtt.publishByJs(UxMqttPublishOptionsJSONObject().also {
        it.topic = "t"
        it.msg = msg
        it.payload = payload
        it.success = Host.callback("publish.success")
        it.fail = Host.callback("publish.fail")
    })

    @Test
    fun connectsAndDisconnects() {
        val mqtt = connected()
        assertTrue(mqtt.isConnectedByJs())
        mqtt.disconnectByJs()
        // Disconnecting finishes asynchronously, so the test pauses before it checks that the
        // client reports itself offline.
        Thread.sleep(500)
        assertFalse(mqtt.isConnectedByJs())
    }

    @Test
    fun subscribedMessagesReachTheListener() {
        val mqtt = connected()
        subscribe(mqtt, "t")
        // Awaiting the prefix "subscribe." catches either the success or the fail callback, and
        // first names the one that fired.
        assertEquals("subscribe.success", Host.await("subscribe.")!!.first)
        publish(mqtt, "hello")
        assertEquals(listOf("t", "hello"), Host.await("message")!!.second)
        mqtt.unsubscribeByJs(io.dcloud.uts._uA("t"))
    }

    @Test
    fun publishesWithQos2AndPayloadReplacingMsg() {
        val mqtt = connected()
        subscribe(mqtt, "t")
        Host.await("subscribe.")
        publish(mqtt, "msg", "payload")
        assertEquals("publish.success", Host.await("publish.")!!.first)
        // The subscriber receives "payload", not "msg", so a payload takes the place of msg in the
        // published message.
        assertEquals(listOf("t", "payload"), Host.await("message")!!.second)
        // The first record in seen is user=null from connected(), which passes no username;
        // filtering it out leaves the first publish record, which must show QoS 2.
        assertEquals("qos=2", seen.filter { it != "user=null" }.firstOrNull())
    }

    @Test
    fun emptyCredentialsAreLeftOut() {
        connected("", "")
        // Empty strings must reach the broker as no username at all: the record is user=null, not
        // "user=".
        assertEquals("user=null", seen.poll(5, java.util.concurrent.TimeUnit.SECONDS))
    }

    @Test
    fun failuresReachFailAndTheStatusListener() {
        val mqtt = connected()
        broker.stopServer()
        // The broker going away must push a status of false through the status listener before the
        // subscribe and publish calls below are expected to fail.
        assertEquals(false, Host.await("status")!!.second[0])
        subscribe(mqtt, "t")
        assertNotNull(Host.await("subscribe.fail"))
        publish(mqtt, "x")
        assertNotNull(Host.await("publish.fail"))
        // A new broker is assigned so that stop() in @After has a running server to stop.
        broker = Host.startBroker().first
    }

    @Test
    fun automaticReconnectReportsOnlineAgain() {
        connected(reconnect = true)
        broker.stopServer()
        assertEquals(false, Host.await("status")!!.second[0])
        broker = Host.startBroker(port = url.substringAfterLast(':').toInt()).first
        // Passes 20 as the wait bound so the client has time to retry on its own and come back
        // online.
        assertEquals(listOf(true, ""), Host.await("status", 20)!!.second)
    }
}
