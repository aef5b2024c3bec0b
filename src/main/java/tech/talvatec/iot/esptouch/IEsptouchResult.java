/*
 * Read-only view of one outcome that EsptouchTask returns.
 */
package tech.talvatec.iot.esptouch;

import java.net.InetAddress;

public interface IEsptouchResult {
    boolean isSuc();

    boolean isCancelled();

    String getBssid();

    InetAddress getInetAddress();
}
