/*
 * Holds a position, heading, speed and fix state that step() advances by dead reckoning. send()
 * encodes that state into two payloads at fixed byte offsets and posts them to the given handler,
 * PVT first. Tests may change fixType, flags or pDop between epochs.
 */
package pl.dranotra.dranotra;

import android.os.Handler;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import pl.dranotra.dranotra.core.Constants;
import pl.dranotra.dranotra.ubx.UBXFrame;

/**
 * A simulated drive seen by the GNSS receiver: each epoch gives a NAV-PVT and a NAV-HPPOSLLH of one
 * iTOW, handed to the u-blox thread as PROCESS_UBX_MSG, as the Bluetooth thread does after a passed
 * signature check.
 */
final class Drive {

    static final int FIX_3D = 3;
    /** flags: gnssFixOK, and carrier solution none, float or fixed. */
    static final int FIX_OK = 0x01;
    /**
     * Both include the gnssFixOK bit 0x01, and pvt() treats any flags other than FIX_OK as
     * corrections in use.
     */
    static final int RTK_FLOAT = 0x41;
    static final int RTK_FIXED = 0x81;

    double lat;
    double lon;
    /** Heading of motion, degrees clockwise from north. */
    double azimuth;
    double speedKmh;
    /**
     * Milliseconds, advanced by each step's dtMs and shared by both messages of an epoch.
     */
    long itow = 100_000;
    int fixType = FIX_3D;
    int flags = FIX_OK;
    double pDop = 1.5;

    Drive(double lat, double lon, double azimuth, double speedKmh) {
        this.lat = lat;
        this.lon = lon;
        this.azimuth = azimuth;
        this.speedKmh = speedKmh;
    }

    /** Sends the current epoch. */
    void send(Handler dispatcher) {
        dispatcher.obtainMessage(Constants.UBLOX_DATA_THREAD.PROCESS_UBX_MSG, frame(0x07, pvt())).sendToTarget();
        dispatcher.obtainMessage(Constants.UBLOX_DATA_THREAD.PROCESS_UBX_MSG, frame(0x14, hpposllh())).sendToTarget();
    }

    /** Moves on by dtMs at the current speed, turning by turnDeg over the step, and sends the new epoch. */
    void step(Handler dispatcher, long dtMs, double turnDeg) {
        // Example: 36 km/h over 500 ms gives 5 m. The move uses the heading halfway through the
        // turn, and one degree of latitude counts as 111 320 m. Azimuth 350 turned by 20 wraps to
        // (350 + 20 + 360) % 360 = 10.
        double metres = speedKmh / 3.6 * dtMs / 1000.0;
        double heading = Math.toRadians(azimuth + turnDeg / 2);
        lat += metres * Math.cos(heading) / 111_320.0;
        lon += metres * Math.sin(heading) / (111_320.0 * Math.cos(Math.toRadians(lat)));
        azimuth = (azimuth + turnDeg + 360) % 360;
        itow += dtMs;
        send(dispatcher);
    }

    private byte[] pvt() {
        ByteBuffer b = ByteBuffer.allocate(92).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0, (int) itow);
        b.put(20, (byte) fixType);
        b.put(21, (byte) flags);
        b.putInt(24, (int) Math.round(lon * 1e7));
        b.putInt(28, (int) Math.round(lat * 1e7));
        b.putInt(32, 150_000);
        b.putInt(36, 110_000);
        // Speed in mm/s, so 36 km/h writes 10 000. pDop 1.5 writes 150.
        b.putInt(60, (int) Math.round(speedKmh / 3.6 * 1000));
        b.putInt(64, (int) Math.round(azimuth * 1e5));
        b.putShort(76, (short) Math.round(pDop * 100));
        // flags3 after pDOP: lastCorrectionAge 1 (under 1 s) once corrections are in use.
        if (flags != FIX_OK) b.putShort(78, (short) 0x0002);
        return b.array();
    }

    private byte[] hpposllh() {
        ByteBuffer b = ByteBuffer.allocate(36).order(ByteOrder.LITTLE_ENDIAN);
        long lon9 = Math.round(lon * 1e9);
        long lat9 = Math.round(lat * 1e9);
        b.putInt(4, (int) itow);
        // Splits the position into a 1e-7° part and a 0..99 remainder in 1e-9°. Example: lon9 = 21
        // 123 456 789 gives 211 234 567 and 89. floorDiv and floorMod keep the remainder
        // non-negative: lon9 = -1 gives -1 and 99.
        b.putInt(8, (int) Math.floorDiv(lon9, 100));
        b.putInt(12, (int) Math.floorDiv(lat9, 100));
        b.putInt(16, 150_000);
        b.putInt(20, 110_000);
        b.put(24, (byte) Math.floorMod(lon9, 100));
        b.put(25, (byte) Math.floorMod(lat9, 100));
        return b.array();
    }

    private static UBXFrame frame(int id, byte[] payload) {
        UBXFrame frame = new UBXFrame();
        frame.setMsgClass(0x01);
        frame.setMsgId(id);
        frame.copyToPayload(payload);
        return frame;
    }
}
