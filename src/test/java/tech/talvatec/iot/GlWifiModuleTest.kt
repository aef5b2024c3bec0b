/*
 * Robolectric tests of GlWifiModule's Wi-Fi queries, settings pages and provisioning. Each test
 * starts Host, calls a module method with a named JS callback, waits for that answer and checks
 * its code and fields. Provisioning tests run a local AirKissDevice or EsptouchDevice on a
 * loopback address and point the module at it through the airkiss.target and esptouch.target
 * system properties. config destroys the module and closes the device however the wait ends, so
 * later tests can bind the same ports.
 */
package tech.talvatec.iot

import android.app.Activity
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import com.alibaba.fastjson.JSONObject
import example.Host
import iotdevice.AirKissDevice
import iotdevice.EsptouchDevice
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowScanResult
import tech.talvatec.iot.esptouch.util.ByteUtil
import tech.talvatec.iot.esptouch.util.TouchNetUtil

@RunWith(RobolectricTestRunner::class)
class GlWifiModuleTest {
    /**
     * Passed to the test devices as bytes; provisioning results must carry it back as text.
     */
    private val deviceBssid = "18:fe:34:a1:b2:c3"

    /**
     * Waits up to the given seconds for the callback recorded under name and returns its first
     * argument; the !! turns a missing answer into a NullPointerException that fails the test.
     */
    private fun answer(name: String, seconds: Long = 10) = Host.await(name, seconds)!!.second[0] as JSONObject

    private fun wifiName(module: GlWifiModule = Host.module()): JSONObject {
        module.getWiFiName(Host.jsCallback("name"))
        return answer("name")
    }

    // The user answers the module's location permission request.
    private fun grantRequest(module: GlWifiModule, code: Int) {
        // Asserts the request code first, so a request from another flow fails here; the grant
        // goes to the shadow application before the result is delivered, so the app's permission
        // state and the grant array agree.
        val request = shadowOf(Host.activity).lastRequestedPermission
        assertEquals(code, request.requestCode)
        shadowOf(Host.activity.application).grantPermissions(*request.requestedPermissions)
        module.onRequestPermissionsResult(code, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
    }

    /**
     * The 5180 MHz frequency makes is5G true, and code 1 marks success.
     */
    @Test
    fun wifiNameGivesSsidBssidAndBand() {
        Host.start()
        Host.setWifi("Home", "11:22:33:44:55:66", 5180)
        val result = wifiName()
        assertEquals(1, result["code"])
        assertEquals("Home", result["ssid"])
        assertEquals("11:22:33:44:55:66", result["bssid"])
        assertEquals(true, result["is5G"])
    }

    @Test
    fun wifiNameAfterThePermissionRequest() {
        // Fine location is withheld, so the call must first ask for it with code 1000 and answer
        // only after the grant.
        Host.start(listOf("ACCESS_FINE_LOCATION"))
        Host.setWifi("Home")
        var module = Host.module()
        module.getWiFiName(Host.jsCallback("name"))
        grantRequest(module, 1000)
        assertEquals("Home", answer("name")["ssid"])
        // A fresh start followed by a denied result with no permissions gives code 8 instead of a
        // name.
        Host.start(listOf("ACCESS_FINE_LOCATION"))
        module = Host.module()
        module.getWiFiName(Host.jsCallback("name"))
        module.onRequestPermissionsResult(1000, arrayOf(), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(8, answer("name")["code"])
    }

    @Test
    fun wifiNameCodesForNoWifiNoLocationAndNoName() {
        Host.start()
        // Codes: 7 with no Wi-Fi, 9 when location is off, and 2 when location is on but the SSID
        // stays unknown.
        Host.setWifi(null)
        assertEquals(7, wifiName()["code"])
        Host.setWifi("<unknown ssid>", location = false)
        assertEquals(9, wifiName()["code"])
        Host.setWifi("<unknown ssid>")
        assertEquals(2, wifiName()["code"])
    }

    @Test
    fun wifiListHasEachNamedNetworkOnce() {
        // Of four scan results, the empty SSID is dropped and the second Home is skipped, so the
        // list keeps the first BSSID of each name whatever the band; the permission request uses
        // code 1001.
        Host.start(listOf("ACCESS_FINE_LOCATION"))
        shadowOf(Host.activity.getSystemService(WifiManager::class.java)).setScanResults(listOf(
            ShadowScanResult.newInstance("Home", "aa:aa:aa:aa:aa:01", "", -40, 2437),
            ShadowScanResult.newInstance("", "aa:aa:aa:aa:aa:02", "", -40, 2437),
            ShadowScanResult.newInstance("Home", "aa:aa:aa:aa:aa:03", "", -40, 2437),
            ShadowScanResult.newInstance("Lab", "aa:aa:aa:aa:aa:04", "", -40, 5180)))
        val module = Host.module()
        module.getWiFiList(Host.jsCallback("list"))
        grantRequest(module, 1001)
        assertEquals("[{\"bssid\":\"aa:aa:aa:aa:aa:01\",\"ssid\":\"Home\"},{\"bssid\":\"aa:aa:aa:aa:aa:04\",\"ssid\":\"Lab\"}]",
            JSONObject.toJSONString(answer("list")["list"]))
    }

    @Test
    fun settingsPagesReportOnReturn() {
        // With location off, the location page (request 1000) returns code 2; once location is
        // granted, the app page (request 2000) returns code 1. Both returns are RESULT_CANCELED,
        // so the code follows the state on return, not the result code.
        Host.start(listOf("ACCESS_FINE_LOCATION"))
        Host.setWifi(null, location = false)
        val module = Host.module()
        module.goLocationSettingPage(Host.jsCallback("page"))
        assertEquals(1000, shadowOf(Host.activity).nextStartedActivityForResult.requestCode)
        module.onActivityResult(1000, Activity.RESULT_CANCELED, null)
        assertEquals(2, answer("page")["code"])
        module.goAppSettingPage(Host.jsCallback("page"))
        assertEquals(2000, shadowOf(Host.activity).nextStartedActivityForResult.requestCode)
        shadowOf(Host.activity.application).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        module.onActivityResult(2000, Activity.RESULT_CANCELED, null)
        assertEquals(1, answer("page")["code"])
    }

    @Test
    fun netUtilsRules() {
        // 4900 MHz is not counted as 5 GHz, while 5180 is.
        assertTrue(NetUtils.is5G(5180))
        assertFalse(NetUtils.is5G(2437))
        assertFalse(NetUtils.is5G(4900))
        // Quotes around an SSID are removed, a bare name passes as it is, and the placeholder
        // "<unknown ssid>" becomes null.
        assertEquals("Home", NetUtils.getSsidString("\"Home\""))
        assertEquals("Home", NetUtils.getSsidString("Home"))
        assertNull(NetUtils.getSsidString("<unknown ssid>"))
    }

    /**
     * Allows 20 s for a provisioning run; finally destroys the module and closes the device even
     * when answer throws.
     */
    private fun config(params: Map<String, Any>, device: AutoCloseable?): JSONObject {
        val module = Host.module()
        try {
            module.startConfig(JSONObject(params), Host.jsCallback("config"))
            return answer("config", 20)
        } finally {
            module.destroy()
            device?.close()
        }
    }

    @Test
    fun airkissProvisionsTheDevice() {
        Host.start()
        System.setProperty("airkiss.target", "127.0.0.2")
        val device = AirKissDevice("127.0.0.2", TouchNetUtil.parseBssid2bytes(deviceBssid)).apply { start() }
        val result = config(mapOf("ssid" to "Home", "pwd" to "secret"), device)
        assertEquals(1, result["code"])
        assertEquals(deviceBssid, result["bssid"])
        assertEquals("127.0.0.2", result["ip"])
        assertEquals("Home" to "secret", device.ssid to device.pwd)
    }

    @Test
    fun esptouchProvisionsTheDevice() {
        Host.start()
        System.setProperty("esptouch.target", "127.0.0.3")
        val device = EsptouchDevice("127.0.0.3", TouchNetUtil.parseBssid2bytes(deviceBssid)).apply { start() }
        val result = config(mapOf("type" to 2, "ssid" to "Home", "pwd" to "secret", "bssid" to "11:22:33:44:55:66", "broadcast" to 1), device)
        assertEquals(1, result["code"])
        assertEquals(deviceBssid, result["bssid"])
        assertEquals("127.0.0.3", result["ip"])
        assertEquals(listOf("Home", "secret", "11:22:33:44:55:66", "127.0.0.1"),
            listOf(device.ssid, device.pwd, device.apBssid, device.phone.hostAddress))
    }

    @Test
    fun airkissLengthsDecodeBackToTheirData() {
        // A non-ASCII SSID and password check the encoding end to end; any stops at the first
        // length for which onLength returns true, and by then the device must hold both strings
        // and the encoder's random character.
        val encoder = AirKissEncoder("网络-1", "pässwörd")
        val device = AirKissDevice("127.0.0.4", ByteArray(6))
        assertTrue(encoder.encodedData.any { device.onLength(it) })
        assertEquals(listOf("网络-1", "pässwörd", encoder.randomChar.code), listOf(device.ssid, device.pwd, device.randomByte))
        device.close()
    }

    @Test
    fun bssidBytesRoundTrip() {
        // Parsing and then formatting bytes 1 to 3 gives back the middle of the same BSSID.
        val bytes = TouchNetUtil.parseBssid2bytes("18:fe:34:a1:b2:c3")
        assertArrayEquals(byteArrayOf(0x18, 0xfe.toByte(), 0x34, 0xa1.toByte(), 0xb2.toByte(), 0xc3.toByte()), bytes)
        assertEquals("fe:34:a1", ByteUtil.parseBssid(bytes, 1, 3))
    }

    @Test
    fun missingParametersTimeoutAndCancel() {
        Host.start()
        // Without pwd, and for ESPTouch without bssid, startConfig answers code 2.
        assertEquals(2, config(mapOf("ssid" to "Home"), null)["code"])
        assertEquals(2, config(mapOf("type" to 2, "ssid" to "Home", "pwd" to "x"), null)["code"])
        System.setProperty("esptouch.target", "127.0.0.3")
        // A 1 s esptouch.timeout with no device listening gives code 3; the value is then set back
        // so the cancel runs below are not cut short.
        System.setProperty("esptouch.timeout", "1000")
        val esptouch = mapOf("type" to 2, "ssid" to "Home", "pwd" to "x", "bssid" to "11:22:33:44:55:66", "broadcast" to 0)
        assertEquals(3, config(esptouch, null)["code"])
        System.setProperty("esptouch.timeout", "58000")
        System.setProperty("airkiss.target", "127.0.0.2")
        // For AirKiss and then ESPTouch, cancelling after 500 ms answers 1 on the cancel callback
        // and 4 on the pending config callback.
        for (params in listOf(mapOf("ssid" to "Home", "pwd" to "x"), esptouch)) {
            val module = Host.module()
            module.startConfig(JSONObject(params), Host.jsCallback("config"))
            Thread.sleep(500)
            module.cancel(Host.jsCallback("cancel"))
            assertEquals(1, answer("cancel")["code"])
            assertEquals(4, answer("config")["code"])
        }
    }

    @Test
    fun airkissStopsSendingWhenItCannotListen() {
        Host.start()
        System.setProperty("airkiss.target", "127.0.0.2")
        // The test's socket holds AirKissDevice.PORT, so the module cannot listen and answers 2;
        // the same socket receives what is sent to that port.
        java.net.DatagramSocket(AirKissDevice.PORT).use { taken ->
            assertEquals(2, config(mapOf("ssid" to "Home", "pwd" to "x"), null)["code"])
            // Drains what has arrived, up to 1000 packets, until 50 ms pass in silence; a further
            // 500 ms with no packet shows that sending stopped.
            Thread.sleep(300)
            taken.soTimeout = 50
            val packet = java.net.DatagramPacket(ByteArray(1500), 1500)
            for (i in 0 until 1000) try { taken.receive(packet) } catch (e: java.net.SocketTimeoutException) { break }
            taken.soTimeout = 500
            assertThrows(java.net.SocketTimeoutException::class.java) { taken.receive(packet) }
        }
    }
}
