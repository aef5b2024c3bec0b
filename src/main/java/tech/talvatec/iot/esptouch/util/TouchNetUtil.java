/*
 * Parses colon-separated hex text into one byte per part.
 */
package tech.talvatec.iot.esptouch.util;

public class TouchNetUtil {
    // "18:fe:34:a1:b2:c3" to its six bytes.
    public static byte[] parseBssid2bytes(String bssid) {
        String[] parts = bssid.split(":");
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // The cast keeps the low eight bits, so "fe" becomes -2; a non-hex part throws
            // NumberFormatException.
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }
}
