package tech.talvatec.iot.esptouch;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tech.talvatec.iot.esptouch.util.ByteUtil;

/**
 * ESPTouch: the data rides in the lengths of UDP packets sent to port 7001. Guide lengths 515,
 * 514, 513, 512 come first, then each data byte as three 9-bit values (CRC high nibble with data
 * high nibble, 0x100 | index, CRC low nibble with data low nibble), each sent as a length of value
 * plus DATA_OFFSET. The data: total length, password length, SSID CRC, BSSID CRC, total XOR, the
 * phone's IPv4 address, the password, the SSID and the BSSID. A device answers to port 18266 with
 * SSID length + password length, its BSSID and its IPv4 address.
 */
public class EsptouchTask implements IEsptouchTask {
    public static final int DEVICE_PORT = 7001;
    public static final int PHONE_PORT = 18266;
    public static final int DATA_OFFSET = 40;
    private static final int[] GUIDE = {515, 514, 513, 512};

    private final byte[] apSsid;
    private final byte[] apBssid;
    private final byte[] apPassword;
    private boolean broadcast = true;
    private IEsptouchListener listener;
    private volatile boolean interrupted;
    private volatile boolean finished;
    private DatagramSocket receiveSocket;

    public EsptouchTask(byte[] apSsid, byte[] apBssid, byte[] apPassword, Context context) {
        this.apSsid = apSsid;
        this.apBssid = apBssid;
        this.apPassword = apPassword == null ? new byte[0] : apPassword;
    }

    @Override
    public void setPackageBroadcast(boolean broadcast) {
        this.broadcast = broadcast;
    }

    @Override
    public void setEsptouchListener(IEsptouchListener listener) {
        this.listener = listener;
    }

    @Override
    public List<IEsptouchResult> executeForResults(int expectTaskResultCount) {
        List<IEsptouchResult> results = new ArrayList<>();
        List<String> bssids = new ArrayList<>();
        // The run lasts 58 s unless the system property esptouch.timeout gives other milliseconds.
        long deadline = System.currentTimeMillis() + Long.getLong("esptouch.timeout", 58000);
        try (DatagramSocket sendSocket = new DatagramSocket(); DatagramSocket socket = new DatagramSocket(null)) {
            receiveSocket = socket;
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(PHONE_PORT));
            socket.setSoTimeout(100);
            sendSocket.setBroadcast(true);
            InetAddress target = InetAddress.getByName(System.getProperty("esptouch.target",
                    broadcast ? "255.255.255.255" : "234.1.1.1"));
            sendSocket.connect(target, DEVICE_PORT);
            int[] lengths = encode(sendSocket.getLocalAddress().getAddress());
            Thread sender = new Thread(() -> send(sendSocket, lengths, deadline), "EsptouchSender");
            sender.start();

            byte[] buffer = new byte[64];
            int expectedFirst = apSsid.length + apPassword.length;
            while (!interrupted && results.size() < expectTaskResultCount && System.currentTimeMillis() < deadline) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                if (packet.getLength() < 11 || (buffer[0] & 0xFF) != expectedFirst) {
                    continue;
                }
                String bssid = ByteUtil.parseBssid(buffer, 1, 6);
                if (bssids.contains(bssid)) {
                    continue;
                }
                bssids.add(bssid);
                IEsptouchResult result = new EsptouchResult(true, false, bssid,
                        InetAddress.getByAddress(Arrays.copyOfRange(buffer, 7, 11)));
                results.add(result);
                if (listener != null) {
                    listener.onEsptouchResultAdded(result);
                }
            }
        } catch (Exception e) {
            // A closed socket after interrupt ends the run, as does a socket that cannot be opened.
        } finally {
            finished = true;
            receiveSocket = null;
        }
        if (results.isEmpty()) {
            results.add(new EsptouchResult(false, interrupted, null, null));
        }
        return results;
    }

    // Repeats the guide for a round, then the data once, until the run ends.
    private void send(DatagramSocket socket, int[] lengths, long deadline) {
        byte[] buffer = new byte[1500];
        try {
            while (!finished && !interrupted && System.currentTimeMillis() < deadline) {
                for (int round = 0; round < 10; round++) {
                    for (int length : GUIDE) {
                        socket.send(new DatagramPacket(buffer, length));
                        Thread.sleep(8);
                    }
                }
                for (int length : lengths) {
                    if (finished || interrupted) {
                        return;
                    }
                    socket.send(new DatagramPacket(buffer, length));
                    Thread.sleep(8);
                }
            }
        } catch (Exception e) {
            // The socket was closed when the run ended.
        }
    }

    private int[] encode(byte[] phoneIp) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int total = 9 + apPassword.length + apSsid.length + apBssid.length;
        data.write(total);
        data.write(apPassword.length);
        data.write(ByteUtil.crc8(apSsid, 0, apSsid.length));
        data.write(ByteUtil.crc8(apBssid, 0, apBssid.length));
        data.write(0);
        data.write(phoneIp, 0, 4);
        data.write(apPassword, 0, apPassword.length);
        data.write(apSsid, 0, apSsid.length);
        data.write(apBssid, 0, apBssid.length);
        byte[] bytes = data.toByteArray();
        int xor = 0;
        for (byte b : bytes) {
            xor ^= b & 0xFF;
        }
        bytes[4] = (byte) xor;

        int[] lengths = new int[bytes.length * 3];
        for (int i = 0; i < bytes.length; i++) {
            int value = bytes[i] & 0xFF;
            int crc = ByteUtil.crc8(new byte[] {bytes[i], (byte) i}, 0, 2);
            lengths[i * 3] = ((crc & 0xF0) | (value >> 4)) + DATA_OFFSET;
            lengths[i * 3 + 1] = (0x100 | i) + DATA_OFFSET;
            lengths[i * 3 + 2] = (((crc & 0x0F) << 4) | (value & 0x0F)) + DATA_OFFSET;
        }
        return lengths;
    }

    @Override
    public void interrupt() {
        interrupted = true;
        DatagramSocket socket = receiveSocket;
        if (socket != null) {
            socket.close();
        }
    }
}
