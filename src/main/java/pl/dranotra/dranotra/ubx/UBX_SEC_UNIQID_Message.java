/*
 * Extracts the 5 bytes at offsets 4 to 8 of a 9-byte payload and keeps them as a 10-character
 * lowercase hex string; a payload of any other size throws IOException.
 */
package pl.dranotra.dranotra.ubx;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class UBX_SEC_UNIQID_Message {
    private final static int UNIQUE_ID_OFFSET = 4;
    private final static int UNIQUE_ID_LENGTH = 5;

    public final static int PAYLOAD_LENGTH = 9;

    private final String uniqueId;
    /**
     * Holds the raw id bytes; the constructor fills it and nothing clears it afterwards.
     */
    byte[] uid_buf = new byte[UNIQUE_ID_LENGTH];

    public UBX_SEC_UNIQID_Message(UBXFrame frame) throws IOException {
        ArrayList<Byte> payload = new ArrayList<>(frame.getPayload());
        if (payload.size() != PAYLOAD_LENGTH) {
            throw new IOException("UBX frame length does not match SEC UNIQID length");
        }

        byte[] rawPayload = new byte[PAYLOAD_LENGTH];
        for (int i = 0; i < PAYLOAD_LENGTH; i++) {
            rawPayload[i] = payload.get(i);
        }

        ByteBuffer rawPayloadBuf = ByteBuffer.wrap(rawPayload);
        rawPayloadBuf.order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) rawPayloadBuf).position(UNIQUE_ID_OFFSET);
        rawPayloadBuf.get(uid_buf, 0, UNIQUE_ID_LENGTH);
        uniqueId = bytesToHex(uid_buf);
    }

    public String getUniqueId() {
        return uniqueId;
    }

    final private static char[] hexArray = "0123456789abcdef".toCharArray();
    /**
     * Each byte is masked to 0..255 and split into its high and low nibble, and each nibble
     * indexes the digit table. Example: bytes 0x0A and 0xFF give "0aff".
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}
