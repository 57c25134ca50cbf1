/*
 * Parses a 36-byte payload into a time-of-week value, four 32-bit position values and four
 * one-byte high-precision parts, all read little-endian at fixed offsets in the constructor. A
 * payload of any other size is rejected with IOException before anything is read. The fields are
 * set once and exposed only through getters; the copied payload list stays in a field but is not
 * read after construction.
 */
package pl.dranotra.dranotra.ubx;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class UBX_NAV_HPPOSLLH_Message {
    public final static int PAYLOAD_LENGTH = 36;
    /**
     * Offsets chain from 4, giving lon 8, lat 12, height 16, hMSL 20 and the single-byte parts at
     * 24 to 27.
     */
    private final static int ITOW_OFFSET = 4;
    private final static int LON_OFFSET = ITOW_OFFSET + 4;
    private final static int LAT_OFFSET = LON_OFFSET + 4;
    private final static int HEIGHT_OFFSET = LAT_OFFSET + 4;
    private final static int HMSL_OFFSET = HEIGHT_OFFSET + 4;
    private final static int LONHP_OFFSET = HMSL_OFFSET + 4;
    private final static int LATHP_OFFSET = LONHP_OFFSET + 1;
    private final static int HEIGHTHP_OFFSET = LATHP_OFFSET + 1;
    private final static int HMSLHP_OFFSET = HEIGHTHP_OFFSET + 1;

    public final static int ITOW_LENGTH = 4;

    private long iTOW;
    private int lon;
    private int lat;
    private int height;
    private int hMSL;
    private int lonHp;
    private int latHp;
    private int heightHp;
    private int hMSLHp;

    private ArrayList<Byte> payload;

    public UBX_NAV_HPPOSLLH_Message(UBXFrame frame) throws IOException {
        payload = new ArrayList<>(frame.getPayload());
        if (payload.size() != PAYLOAD_LENGTH) {
            throw new IOException("UBX frame length does not match NAV HPPOSLLH length");
        }

        byte[] rawPayload = new byte[PAYLOAD_LENGTH];
        for (int i = 0; i < PAYLOAD_LENGTH; i++) {
            rawPayload[i] = payload.get(i);
        }

        ByteBuffer rawPayloadBuf = ByteBuffer.wrap(rawPayload);
        rawPayloadBuf.order(ByteOrder.LITTLE_ENDIAN);

        // Copying the four time bytes into the low end of a zeroed 8-byte little-endian buffer
        // reads them as unsigned, so FF FF FF FF becomes 4294967295 rather than -1.
        byte[] itowArray = new byte[8];
        for (int i = 0; i < ITOW_LENGTH; i++) {
            itowArray[i] = payload.get(ITOW_OFFSET + i);
        }

        ByteBuffer itowBuf = ByteBuffer.wrap(itowArray);
        itowBuf.order(ByteOrder.LITTLE_ENDIAN);

        iTOW = itowBuf.getLong(0);
        lon = rawPayloadBuf.getInt(LON_OFFSET);
        lat = rawPayloadBuf.getInt(LAT_OFFSET);
        height = rawPayloadBuf.getInt(HEIGHT_OFFSET);
        hMSL = rawPayloadBuf.getInt(HMSL_OFFSET);

        // Each part is a signed byte widened to int, so its range is -128 to 127.
        lonHp = rawPayloadBuf.get(LONHP_OFFSET);
        latHp = rawPayloadBuf.get(LATHP_OFFSET);
        heightHp = rawPayloadBuf.get(HEIGHTHP_OFFSET);
        hMSLHp = rawPayloadBuf.get(HMSLHP_OFFSET);
    }

    public long getiTOW() {
        return iTOW;
    }

    public int getLon() {
        return lon;
    }

    public int getLat() {
        return lat;
    }

    public int getHeight() {
        return height;
    }

    public int gethMSL() {
        return hMSL;
    }

    public int getLonHp() {
        return lonHp;
    }

    public int getLatHp() {
        return latHp;
    }

    public int getHeightHp() {
        return heightHp;
    }

    public int gethMSLHp() {
        return hMSLHp;
    }
}
