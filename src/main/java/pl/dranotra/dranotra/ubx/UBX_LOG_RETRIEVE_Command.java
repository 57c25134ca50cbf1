/*
 * Builds a fixed 20-byte UBX command once at construction: header, class 0x21, id 0x09, a 12-byte
 * payload of zeros except byte 11 set to 1, then a two-byte checksum. getFrame returns that same
 * array.
 */
package pl.dranotra.dranotra.ubx;

import java.util.ArrayList;
import java.util.Arrays;

public class UBX_LOG_RETRIEVE_Command {
    public final static int CMD_LENGTH = 20;

    private final byte[] frame = new byte[CMD_LENGTH];

    public UBX_LOG_RETRIEVE_Command() {
        frame[0] = (byte)0xB5;
        frame[1] = (byte)0x62;
        frame[2] = (byte)0x21;
        frame[3] = (byte)0x09;
        // The length is little-endian, so 0x0C then 0x00 means 12 payload bytes at indexes 6 to
        // 17.
        frame[4] = (byte)0x0C;
        frame[5] = (byte)0x00;
        frame[9] = (byte)0x00;
        frame[8] = (byte)0x00;
        frame[7] = (byte)0x00;
        frame[6] = (byte)0x00;
        frame[10] = (byte)0x00;
        frame[11] = (byte)0x01;
        frame[12] = (byte)0x00;
        frame[13] = (byte)0x00;
        frame[14] = (byte)0x00;
        frame[17] = (byte)0x00;
        frame[16] = (byte)0x00;
        frame[15] = (byte)0x00;
        // The checksum covers indexes 2 to 17, class through last payload byte, so every byte set
        // above is included.
        ArrayList<Integer> crc = ubxCrc(Arrays.copyOfRange(frame, 2, CMD_LENGTH - 2));
        frame[18] = (byte) crc.get(0).intValue();
        frame[19] = (byte) crc.get(1).intValue();
    }

    public byte[] getFrame() {
        return frame;
    }

    /**
     * Keeps two running sums mod 256: ck_a adds each byte read as unsigned, and ck_b adds each new
     * ck_a. Example: bytes 0x21, 0x09 give ck_a 0x2A and ck_b 0x4B.
     */
    private ArrayList<Integer> ubxCrc(byte[] message) {
        int ck_a = 0;
        int ck_b = 0;
        for(byte b : message) {
            ck_a = (ck_a + (b & 0xFF)) & 0xFF;
            ck_b = (ck_b + ck_a) & 0xFF;
        }
        ArrayList<Integer> crc = new ArrayList<>();
        crc.add(ck_a);
        crc.add(ck_b);
        return crc;
    }
}
