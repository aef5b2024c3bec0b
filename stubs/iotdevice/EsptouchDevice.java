// Plain stand-in of an IoT device that is provisioned by ESPTouch: it listens for the phone's UDP
// packets on port 7001 of a loopback address, decodes the lengths as a device would, and answers
// the phone's address from the data on port 18266 with SSID length + password length, its BSSID
// and its IPv4 address.
package iotdevice;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import tech.talvatec.iot.esptouch.EsptouchTask;
import tech.talvatec.iot.esptouch.util.ByteUtil;

public class EsptouchDevice extends LoopbackDevice {
    public volatile String ssid;
    public volatile String pwd;
    public volatile String apBssid;
    public volatile InetAddress phone;

    private final Integer[] data = new Integer[256];
    private final int[] window = {-1, -1, -1};

    public EsptouchDevice(String address, byte[] bssid) throws Exception {
        super("EsptouchDevice", address, EsptouchTask.DEVICE_PORT, bssid);
    }

    @Override
    protected DatagramPacket answer(InetAddress sender) {
        byte[] answer = new byte[11];
        answer[0] = (byte) (ssid.getBytes(StandardCharsets.UTF_8).length + pwd.getBytes(StandardCharsets.UTF_8).length);
        System.arraycopy(bssid, 0, answer, 1, 6);
        System.arraycopy(socket.getLocalAddress().getAddress(), 0, answer, 7, 4);
        return new DatagramPacket(answer, answer.length, phone, EsptouchTask.PHONE_PORT);
    }

    @Override
    public boolean onLength(int length) {
        int value = length - EsptouchTask.DATA_OFFSET;
        if (value < 0 || value > 0x1FF) {
            return false;
        }
        System.arraycopy(window, 1, window, 0, 2);
        window[2] = value;
        if (window[0] < 0 || window[0] >= 0x100 || window[1] < 0x100 || window[2] >= 0x100) {
            return false;
        }
        int index = window[1] & 0xFF;
        int byteValue = (window[0] & 0x0F) << 4 | (window[2] & 0x0F);
        int crc = (window[0] & 0xF0) | (window[2] >> 4);
        if (ByteUtil.crc8(new byte[] {(byte) byteValue, (byte) index}, 0, 2) != crc) {
            return false;
        }
        data[index] = byteValue;
        return complete();
    }

    private boolean complete() {
        if (data[0] == null || data[1] == null || Arrays.asList(data).subList(0, data[0]).contains(null)) {
            return false;
        }
        int total = data[0];
        byte[] bytes = new byte[total];
        int xor = 0;
        for (int i = 0; i < total; i++) {
            bytes[i] = (byte) (int) data[i];
            xor ^= data[i];
        }
        int pwdLength = data[1];
        int ssidEnd = total - 6;
        if (9 + pwdLength > ssidEnd) {
            return false;
        }
        byte[] ssidBytes = Arrays.copyOfRange(bytes, 9 + pwdLength, ssidEnd);
        byte[] bssidBytes = Arrays.copyOfRange(bytes, ssidEnd, total);
        if (xor != 0 || ByteUtil.crc8(ssidBytes, 0, ssidBytes.length) != data[2]
                || ByteUtil.crc8(bssidBytes, 0, 6) != data[3]) {
            return false;
        }
        try {
            phone = InetAddress.getByAddress(Arrays.copyOfRange(bytes, 5, 9));
        } catch (Exception e) {
            return false;
        }
        pwd = new String(bytes, 9, pwdLength, StandardCharsets.UTF_8);
        ssid = new String(ssidBytes, StandardCharsets.UTF_8);
        apBssid = ByteUtil.parseBssid(bssidBytes, 0, 6);
        return true;
    }
}
