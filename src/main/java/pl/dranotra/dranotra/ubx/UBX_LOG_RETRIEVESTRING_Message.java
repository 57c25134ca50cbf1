/*
 * Keeps the part of a frame payload after its first 16 bytes as a raw byte array.
 */
package pl.dranotra.dranotra.ubx;

import java.io.IOException;
import java.util.ArrayList;

public class UBX_LOG_RETRIEVESTRING_Message {
    private final static int BYTES_OFFSET = 16;
    private final byte[] bytes;

    public UBX_LOG_RETRIEVESTRING_Message(UBXFrame frame) throws IOException {
        ArrayList<Byte> payload = new ArrayList<>(frame.getPayload());
        // A payload of exactly 16 bytes gives an empty array; a shorter one makes the size
        // negative and throws NegativeArraySizeException.
        bytes = new byte[payload.size() - BYTES_OFFSET];

        for (int i = 0; i < payload.size()-BYTES_OFFSET; i++) {
            bytes[i] = payload.get(i + BYTES_OFFSET);
        }
    }

    public byte[] getBytesRaw() {
        return bytes;
    }
}
