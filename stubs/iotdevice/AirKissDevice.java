// Plain stand-in of an IoT device that is provisioned by AirKiss: it listens for the phone's UDP
// packets on port 10000 of a loopback address, decodes the lengths as a device would, and answers
// the phone on port 10000 with the random byte followed by its BSSID.
package iotdevice;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import tech.talvatec.iot.esptouch.util.ByteUtil;

public class AirKissDevice extends LoopbackDevice {
    public static final int PORT = 10000;
    public volatile String ssid;
    public volatile String pwd;
    public volatile int randomByte = -1;

    // Data from the magic and prefix fields, and the bytes of the sequences seen so far.
    private int total = -1;
    private int ssidCrc = -1;
    private int pwdLength = -1;
    private Integer[] data;
    private final int[] window = new int[4];
    private int header = -1;
    private int index = -1;
    private final int[] sequence = new int[4];
    private int sequenceCount;

    public AirKissDevice(String address, byte[] bssid) throws Exception {
        super("AirKissDevice", address, PORT, bssid);
    }

    @Override
    protected DatagramPacket answer(InetAddress sender) {
        byte[] answer = new byte[7];
        answer[0] = (byte) randomByte;
        System.arraycopy(bssid, 0, answer, 1, 6);
        return new DatagramPacket(answer, answer.length, sender, PORT);
    }

    @Override
    public boolean onLength(int value) {
        if (value >= 0x100) {
            if (index >= 0 && total >= 0) {
                sequence[sequenceCount++] = value & 0xFF;
                int count = Math.min(4, total - index * 4);
                if (sequenceCount == count) {
                    byte[] checked = new byte[count + 1];
                    checked[0] = (byte) index;
                    for (int i = 0; i < count; i++) {
                        checked[i + 1] = (byte) sequence[i];
                    }
                    if ((ByteUtil.crc8(checked, 0, checked.length) & 0x7F) == header) {
                        for (int i = 0; i < count; i++) {
                            data[index * 4 + i] = sequence[i];
                        }
                    }
                    header = -1;
                    index = -1;
                }
            }
            return complete();
        }
        if (value >= 0x80) {
            if (header >= 0 && index < 0) {
                index = value & 0x7F;
                sequenceCount = 0;
                if (total < 0 || index * 4 >= total) {
                    header = -1;
                    index = -1;
                }
            } else {
                header = value & 0x7F;
                index = -1;
            }
            return false;
        }
        header = -1;
        index = -1;
        System.arraycopy(window, 1, window, 0, 3);
        window[3] = value;
        int tags = (window[0] >> 4) << 12 | (window[1] >> 4) << 8 | (window[2] >> 4) << 4 | (window[3] >> 4);
        if (tags == 0x0123) {
            total = (window[0] & 0xF) << 4 | (window[1] & 0xF);
            ssidCrc = (window[2] & 0xF) << 4 | (window[3] & 0xF);
            if (data == null || data.length != total) {
                data = new Integer[total];
            }
        } else if (tags == 0x4567) {
            int length = (window[0] & 0xF) << 4 | (window[1] & 0xF);
            int crc = (window[2] & 0xF) << 4 | (window[3] & 0xF);
            if (ByteUtil.crc8(new byte[] {(byte) length}, 0, 1) == crc) {
                pwdLength = length;
            }
        }
        return false;
    }

    private boolean complete() {
        if (data == null || pwdLength < 0 || pwdLength >= total || Arrays.asList(data).contains(null)) {
            return false;
        }
        byte[] bytes = new byte[total];
        for (int i = 0; i < total; i++) {
            bytes[i] = (byte) (int) data[i];
        }
        byte[] ssidBytes = Arrays.copyOfRange(bytes, pwdLength + 1, total);
        if (ByteUtil.crc8(ssidBytes, 0, ssidBytes.length) != ssidCrc) {
            return false;
        }
        pwd = new String(bytes, 0, pwdLength, StandardCharsets.UTF_8);
        randomByte = bytes[pwdLength] & 0xFF;
        ssid = new String(ssidBytes, StandardCharsets.UTF_8);
        return true;
    }
}
