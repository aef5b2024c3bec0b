/*
 * Byte helpers for the ESPTouch code: UTF-8 bytes of a string, colon-separated hex BSSID text, and
 * a bitwise CRC-8 over a slice.
 */
package tech.talvatec.iot.esptouch.util;

import java.nio.charset.StandardCharsets;

public class ByteUtil {
    public static byte[] getBytesByString(String string) {
        return string.getBytes(StandardCharsets.UTF_8);
    }

    // count bytes from offset as a BSSID such as "18:fe:34:a1:b2:c3".
    public static String parseBssid(byte[] bytes, int offset, int count) {
        StringBuilder bssid = new StringBuilder();
        for (int i = offset; i < offset + count; i++) {
            if (bssid.length() > 0) {
                bssid.append(':');
            }
            // The mask gives 0..255, so each byte prints as two lowercase hex digits; a count of 0
            // yields an empty string.
            bssid.append(String.format("%02x", bytes[i] & 0xFF));
        }
        return bssid.toString();
    }

    // CRC-8 of Dallas/Maxim (polynomial 0x31, reflected as 0x8C, initial value 0).
    public static int crc8(byte[] bytes, int offset, int count) {
        int crc = 0;
        for (int i = offset; i < offset + count; i++) {
            crc ^= bytes[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                // One bit per step, lowest first: for the single byte 0x01 the eight steps end at
                // 0x5E; the result stays in 0..255, and an empty range returns 0.
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8C : crc >>> 1;
            }
        }
        return crc;
    }
}
