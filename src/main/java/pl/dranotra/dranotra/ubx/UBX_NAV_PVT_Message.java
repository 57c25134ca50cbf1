/*
 * Parses a 92-byte payload into a time-of-week value, a fix status, position, ground speed,
 * heading and a dilution value, all read little-endian at fixed offsets counted from offset 0. Any
 * other payload size throws IOException before decoding starts. The fix-type and flags bytes are
 * handed to PVT_GNSSFixStatus, and the three fix getters delegate to it. The other getters return
 * values decoded once in the constructor.
 */
package pl.dranotra.dranotra.ubx;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class UBX_NAV_PVT_Message {
    public final static int PAYLOAD_LENGTH = 92;
    private final static int ITOW_OFFSET = 0;
    private final static int FIXTYPE_OFFSET = ITOW_OFFSET + 20;
    /**
     * fixType is byte 20 and flags is byte 21; lon, lat and height sit at 24, 28 and 32, and the
     * bytes between the listed fields are not decoded.
     */
    private final static int FLAGS_OFFSET = ITOW_OFFSET + 21;
    private final static int LON_OFFSET = ITOW_OFFSET + 24;
    private final static int LAT_OFFSET = ITOW_OFFSET + 28;
    private final static int HEIGHT_OFFSET = ITOW_OFFSET + 32;
    private final static int GSPEED_OFFSET = ITOW_OFFSET + 60;
    private final static int HEADMOT_OFFSET = ITOW_OFFSET + 64;
    private final static int PDOP_OFFSET = ITOW_OFFSET + 76;

    public final static int ITOW_LENGTH = 4;

    private PVT_GNSSFixStatus fixStatus;
    private long iTOW;
    private int lon;
    private int lat;
    private int height;
    private int gSpeed;
    private int headMot;
    private double pDOP;

    private ArrayList<Byte> payload;

    public UBX_NAV_PVT_Message(UBXFrame frame) throws IOException {
        payload = new ArrayList<>(frame.getPayload());
        if (payload.size() != PAYLOAD_LENGTH) {
            throw new IOException("UBX frame length does not match NAV PVT length");
        }

        byte[] rawPayload = new byte[PAYLOAD_LENGTH];
        for (int i = 0; i < PAYLOAD_LENGTH; i++) {
            rawPayload[i] = payload.get(i);
        }

        ByteBuffer rawPayloadBuf = ByteBuffer.wrap(rawPayload);
        rawPayloadBuf.order(ByteOrder.LITTLE_ENDIAN);

        // The four time bytes go into the low end of a zeroed 8-byte little-endian buffer, so the
        // value comes out unsigned: FF FF FF FF gives 4294967295, not -1.
        byte[] itowArray = new byte[8];
        for (int i = 0; i < ITOW_LENGTH; i++) {
            itowArray[i] = payload.get(ITOW_OFFSET + i);
        }

        ByteBuffer itowBuf = ByteBuffer.wrap(itowArray);
        itowBuf.order(ByteOrder.LITTLE_ENDIAN);

        iTOW = itowBuf.getLong(0);
        fixStatus = new PVT_GNSSFixStatus(rawPayloadBuf.get(FIXTYPE_OFFSET), rawPayloadBuf.get(FLAGS_OFFSET));
        lon = rawPayloadBuf.getInt(LON_OFFSET);
        lat = rawPayloadBuf.getInt(LAT_OFFSET);
        height = rawPayloadBuf.getInt(HEIGHT_OFFSET);
        gSpeed = rawPayloadBuf.getInt(GSPEED_OFFSET);
        headMot = rawPayloadBuf.getInt(HEADMOT_OFFSET);
        // An unsigned 2-byte field scaled by 0.01 (the flags after it are not part of it). Example:
        // a raw 150 gives 1.5.
        pDOP = Short.toUnsignedInt(rawPayloadBuf.getShort(PDOP_OFFSET))*0.01;
    }

    public long getiTOW() {
        return iTOW;
    }

    public String getFixType() {
        return fixStatus.getFixType();
    }

    public boolean isGnssFixOK() {
        return fixStatus.isGnssFixOK();
    }

    /**
     * Returns one of NO_RTK, RTK_FLOAT or RTK_FIXED, as decoded from bits 6 and 7 of the flags
     * byte.
     */
    public int getRtkStatus() { return fixStatus.getRtkStatus(); }

    public Integer getHeight() {
        return height;
    }

    public Integer getLon() {
        return lon;
    }

    public Integer getLat() {
        return lat;
    }

    public int getGSpeed() {
        return gSpeed;
    }

    public Integer getHeadMot() {
        return headMot;
    }

    public double getpDOP() { return pDOP; }
}
