package tech.talvatec.iot;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import tech.talvatec.iot.esptouch.util.ByteUtil;

/**
 * AirKiss: the data rides in the lengths of the broadcast packets. The sequence is the guide field
 * (1, 2, 3, 4), the magic field (total data length and SSID CRC-8, a nibble per packet), the
 * prefix field (password length and its CRC-8), then the data (password, one random byte, SSID) in
 * sequences of four bytes, each led by its CRC-8 and its index.
 */
public class AirKissEncoder {
    private static final int REPEAT = 5;
    private final int[] encodedData;
    private final char randomChar;

    public AirKissEncoder(String ssid, String pwd) {
        byte[] ssidBytes = ByteUtil.getBytesByString(ssid);
        byte[] pwdBytes = ByteUtil.getBytesByString(pwd);
        // The device answers with this byte; it is never 0, which an empty buffer holds.
        randomChar = (char) (1 + new Random().nextInt(127));

        byte[] data = new byte[pwdBytes.length + 1 + ssidBytes.length];
        System.arraycopy(pwdBytes, 0, data, 0, pwdBytes.length);
        data[pwdBytes.length] = (byte) randomChar;
        System.arraycopy(ssidBytes, 0, data, pwdBytes.length + 1, ssidBytes.length);

        List<Integer> lengths = new ArrayList<>();
        for (int i = 0; i < REPEAT; i++) {
            lengths.add(1);
            lengths.add(2);
            lengths.add(3);
            lengths.add(4);
        }
        int ssidCrc = ByteUtil.crc8(ssidBytes, 0, ssidBytes.length);
        int pwdLength = pwdBytes.length;
        int pwdLengthCrc = ByteUtil.crc8(new byte[] {(byte) pwdLength}, 0, 1);
        for (int i = 0; i < REPEAT; i++) {
            addNibbles(lengths, 0x00, data.length, 0x20, ssidCrc);
        }
        for (int i = 0; i < REPEAT; i++) {
            addNibbles(lengths, 0x40, pwdLength, 0x60, pwdLengthCrc);
        }
        for (int index = 0; index * 4 < data.length; index++) {
            int count = Math.min(4, data.length - index * 4);
            byte[] sequence = new byte[count + 1];
            sequence[0] = (byte) index;
            System.arraycopy(data, index * 4, sequence, 1, count);
            lengths.add(0x80 | (ByteUtil.crc8(sequence, 0, sequence.length) & 0x7F));
            lengths.add(0x80 | index);
            for (int i = 1; i <= count; i++) {
                lengths.add(0x100 | (sequence[i] & 0xFF));
            }
        }
        encodedData = new int[lengths.size()];
        for (int i = 0; i < encodedData.length; i++) {
            encodedData[i] = lengths.get(i);
        }
    }

    // Four lengths: first tag with the high and low nibble of first, then the same for second.
    private static void addNibbles(List<Integer> lengths, int firstTag, int first, int secondTag, int second) {
        lengths.add(firstTag | ((first >> 4) & 0xF));
        lengths.add(firstTag + 0x10 | (first & 0xF));
        lengths.add(secondTag | ((second >> 4) & 0xF));
        lengths.add(secondTag + 0x10 | (second & 0xF));
    }

    public int[] getEncodedData() {
        return encodedData;
    }

    public char getRandomChar() {
        return randomChar;
    }
}
