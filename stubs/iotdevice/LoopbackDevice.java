// Plain stand-in of an IoT device, the part both provisioning stand-ins share: a UDP socket on a
// loopback address whose packets' lengths go to the protocol decoder; once the phone's data is
// decoded, the device answers the phone five times.
package iotdevice;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public abstract class LoopbackDevice extends Thread implements AutoCloseable {
    protected final DatagramSocket socket;
    protected final byte[] bssid;

    protected LoopbackDevice(String name, String address, int port, byte[] bssid) throws Exception {
        super(name);
        this.bssid = bssid;
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getByName(address), port));
        setDaemon(true);
    }

    /** Takes one packet length; true once the phone's data is decoded and checks out. */
    public abstract boolean onLength(int length);

    /** The answer to the phone, which sent from the given address. */
    protected abstract DatagramPacket answer(InetAddress sender);

    @Override
    public void run() {
        byte[] buffer = new byte[1500];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                if (onLength(packet.getLength())) {
                    DatagramPacket answer = answer(packet.getAddress());
                    for (int i = 0; i < 5; i++) {
                        socket.send(answer);
                        Thread.sleep(10);
                    }
                    return;
                }
            }
        } catch (Exception e) {
            // closed
        }
    }

    @Override
    public void close() {
        socket.close();
    }
}
