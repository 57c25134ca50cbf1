/*
 * Runs a background Android looper thread that decodes u-blox binary UBX frames and UTM and
 * reverse-gear commands posted to its handler, then forwards the results to a single dispatcher
 * handler. UBX-NAV-PVT supplies ground speed, heading and fix quality, and UBX-NAV-HPPOSLLH
 * supplies high-precision latitude, longitude and altitude. Once a fix exists, that position is
 * projected to UTM and, every 20 seconds, wrapped into a GPGGA sentence for an NTRIP caster. PVT
 * and HPPOSLLH snapshots are paired by their iTOW and pushed to the shared TelemetryLocationStore.
 * Callers start() the thread, set the dispatcher handler and only then post work through
 * getHandler(), because every processing path sends to the dispatcher without a null check.
 */
package pl.dranotra.dranotra.threads;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import pl.dranotra.dranotra.core.Constants;
import pl.dranotra.dranotra.misc.FrontendManagerData;
import pl.dranotra.dranotra.misc.Vehicle;
import pl.dranotra.dranotra.misc.VehicleSettings;
import pl.dranotra.dranotra.nmea.GPGGAMessage;
import pl.dranotra.dranotra.nmea.builders.GPGGABuilder;
import pl.dranotra.dranotra.nmea.director.NMEADirector;
import pl.dranotra.dranotra.nmea.utils.AltitudeObject;
import pl.dranotra.dranotra.nmea.utils.LatitudeObject;
import pl.dranotra.dranotra.nmea.utils.LongitudeObject;
import pl.dranotra.dranotra.projection.UTM_Zone;
import pl.dranotra.dranotra.services.TelemetryLocationStore;
import pl.dranotra.dranotra.ubx.UBXFrame;
import pl.dranotra.dranotra.ubx.UBX_NAV_HPPOSLLH_Message;
import pl.dranotra.dranotra.ubx.UBX_NAV_PVT_Message;

public class UbloxDataHandlerThread extends HandlerThread {
    private static final String TAG = "UbloxDataHandlerThread";
    /**
     * Minimum interval between GPGGA sentences sent to the NTRIP caster.
     */
    private static final long NTRIPCASTER_FEED_PERIOD = 20000; // miliseconds

    // Class static constants. Just for better code readability
    private static final String GNSS__INVALID_DATA      = "invalid-data";
    private static final String GNSS__FIX               = "fix";
    private static final String GNSS__RTK_FLOAT         = "rtk-float";
    private static final String GNSS__RTK_FIXED         = "rtk-fixed";
    /**
     * gnssFixingStatus moves from FIRST_NOT_FIXED to FIRST_FIXING when a 2D/3D fix appears, then
     * to FIRST_FIXED on the next fixed HPPOSLLH. It returns to FIRST_NOT_FIXED only when PVT
     * reports an unlisted fix type.
     */
    private static final int FIRST_NOT_FIXED = 0;
    private static final int FIRST_FIXING = 1;
    private static final int FIRST_FIXED = 2;

    // A custom Handler for this thread to communicate with other components
    private CustomHandler mHandler;

    // receiver Handler
    private Handler dispatcherHandler;

    // Provides GNSS-derived speed, azimuth and antenna position
    private final Vehicle dummyVehicle;

    // Below fields are used to correct GNSS data errors
    private int gnssFixingStatus;
    /**
     * Set by PVT processing; HPPOSLLH positions are projected and published only while this is
     * true.
     */
    private boolean gnssIsInFixPosition;

    /**
     * Stays null until the first fixed HPPOSLLH position or a UTM_SET_METADATA command creates it;
     * after that every projection uses this same zone and origin.
     */
    private UTM_Zone utmZone;

    private final TelemetryLocationStore telemetryLocationStore;

    /**
     * Latest PVT and HPPOSLLH snapshots, kept so that whichever message of an epoch arrives second
     * can publish the pair.
     */
    private UbxTelemetryPvt ubxTelemetryPvt;
    private UbxTelemetryHpp ubxTelemetryHpp;

    private static final class UbxTelemetryPvt {
        private final Long itow;
        private final Double speedKmh;
        private final boolean fixValid;

        private UbxTelemetryPvt(Long itow, Double speedKmh, boolean fixValid) {
            this.itow = itow;
            this.speedKmh = speedKmh;
            this.fixValid = fixValid;
        }
    }

    private static final class UbxTelemetryHpp {
        private final Long itow;
        private final double lat;
        private final double lon;

        private UbxTelemetryHpp(Long itow, double lat, double lon) {
            this.itow = itow;
            this.lat = lat;
            this.lon = lon;
        }
    }

    /**
     * gpgga_t0 is the time of the last GPGGA feed, initialised at construction, so the first feed
     * happens at least 20 s after the thread object is built.
     */
    private long gpgga_t0;
    private long gpgga_t1;

    public UbloxDataHandlerThread() {
        super("UbloxDataHandlerThread", Process.THREAD_PRIORITY_DEFAULT);
        // All VehicleSettings values are zero; this vehicle only holds GNSS-derived speed,
        // azimuth, reverse flag and antenna position.
        dummyVehicle = new Vehicle(
                new VehicleSettings(0.0, 0.0, 0.0, 0.0)
        );
        gnssFixingStatus = FIRST_NOT_FIXED;
        gnssIsInFixPosition = false;
        utmZone = null;
        telemetryLocationStore = TelemetryLocationStore.getInstance();
        ubxTelemetryPvt = null;
        ubxTelemetryHpp = null;
        gpgga_t0 = System.currentTimeMillis();
        gpgga_t1 = gpgga_t0;
    }

    /**
     * Waits until onLooperPrepared has made the handler, so a caller right after start() does not
     * get null. Returns null only for a thread that is not running.
     */
    public synchronized Handler getHandler() {
        // The loop re-checks after each wakeup because wait() can return early; onLooperPrepared
        // calls notifyAll once the handler exists.
        while (mHandler == null && isAlive()) {
            try {
                wait();
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller and returns whatever mHandler holds,
                // which may still be null.
                Thread.currentThread().interrupt();
                break;
            }
        }
        return mHandler;
    }

    public void setDispatcherHandler(Handler dispatcherHandler) {
        this.dispatcherHandler = dispatcherHandler;
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        // Publishes the handler under the same monitor that getHandler waits on, so waiting
        // callers see it.
        synchronized (this) {
            mHandler = new CustomHandler(this);
            notifyAll();
        }
    }

    private void processUbxMsg(UBXFrame ubxFrame) {
        // A frame with class and id both zero is dropped before any payload parsing.
        if ((ubxFrame.getMsgClass() == 0) && (ubxFrame.getMsgId() == 0)) {
            // Invalid UBX frame? Don't even try to parse payload!
            return;
        }

        // Messages of "interest" are UBX-NAV-PVT and UBX-NAV-HPPOSLLH
        if (ubxFrame.getMsgClass() == 0x01) {
            switch (ubxFrame.getMsgId()) {
                case 0x07:
                    processUbxNavPvt(ubxFrame);
                    break;
                case 0x14:
                    processUbxHpposllh(ubxFrame);
                    break;
                default:
                    break;

            }
        }
    }

    /**
     * Order matters: speed is set before computeAzimuthAndReverse because that method decides
     * freezing and reversing from the new speed.
     */
    private void processUbxNavPvt(UBXFrame ubxFrame) {
        UBX_NAV_PVT_Message ubxMsgNavPvt;
        try {
            ubxMsgNavPvt = new UBX_NAV_PVT_Message(ubxFrame);
        } catch (IOException e) {
            Log.w(TAG, "processUbxMsgNAVPVT: " + e.getMessage());
            return;
        }

        // Compute current dummy vehicle speed (km/h) based on UBX-NAV-PVT message
        dummyVehicle.setGroundSpeed(
                ubxMsgNavPvt.getGSpeed() * 0.0036
        );

        // Compute current dummy vehicle azimuth based on U-Blox headMot parameter
        computeAzimuthAndReverse(
                ubxMsgNavPvt.getHeadMot().intValue() * Math.pow(10, -5)
        );

        String gnssStatus = GNSS__INVALID_DATA;
        boolean fixValid = false;
        // When gnssFixOK is false, gnssStatus stays invalid-data and fixValid stays false, but the
        // fix flags keep their previous values.
        if (ubxMsgNavPvt.isGnssFixOK()) {
            switch (ubxMsgNavPvt.getFixType()) {
                case "no-fix":
                case "dead-reckoning":
                    gnssStatus = GNSS__INVALID_DATA;
                    break;
                case "2d-fix":
                case "3d-fix":
                    fixValid = true;
                    gnssIsInFixPosition = true;
                    // Only the move out of FIRST_NOT_FIXED is made here, so an ongoing fix does
                    // not re-seed the antenna position.
                    if (gnssFixingStatus == FIRST_NOT_FIXED) {
                        gnssFixingStatus = FIRST_FIXING;
                    }
                    // An RTK status other than 0, 1 or 2 leaves gnssStatus as invalid-data even
                    // though fixValid is true.
                    if (ubxMsgNavPvt.getRtkStatus() == 0) {
                        gnssStatus = GNSS__FIX;
                    } else if (ubxMsgNavPvt.getRtkStatus() == 1) {
                        gnssStatus = GNSS__RTK_FLOAT;
                    } else if (ubxMsgNavPvt.getRtkStatus() == 2) {
                        gnssStatus = GNSS__RTK_FIXED;
                    }
                    break;
                default:
                    // Fix types not listed above clear both flags, so the next 2D/3D fix seeds the
                    // antenna position again.
                    gnssIsInFixPosition = false;
                    gnssFixingStatus = FIRST_NOT_FIXED;
                    gnssStatus = GNSS__INVALID_DATA;
                    break;
            }
        }
        // Speed is read back from the vehicle in km/h; the snapshot is matched with HPPOSLLH by
        // iTOW below.
        ubxTelemetryPvt = new UbxTelemetryPvt(ubxMsgNavPvt.getiTOW(), dummyVehicle.getGroundSpeed(), fixValid);
        updateTelemetryFromUbxIfReady();

        dispatcherHandler.obtainMessage(
                Constants.FRONTEND_MANAGER_THREAD.UBX_PVT_MSG,
                new FrontendManagerData.UbxPvt(
                        ubxMsgNavPvt.getiTOW(),
                        dummyVehicle.getGroundSpeed(),
                        gnssStatus,
                        ubxMsgNavPvt.getpDOP(),
                        dummyVehicle.getAzimuth()
                )
        ).sendToTarget();
    }

    private void processUbxHpposllh(UBXFrame ubxFrame) {
        UBX_NAV_HPPOSLLH_Message ubxMsgNavHpPosLLH;
        try {
            ubxMsgNavHpPosLLH = new UBX_NAV_HPPOSLLH_Message(ubxFrame);
        } catch (IOException e) {
            Log.w(TAG, "processUbxMsgHPPOSLLH: " + e.getMessage());
            return;
        }

        // extract current GNSS position in UBX-NAV-HPPOSLLH message. Calculate lat, lon and alt to mm accuracy
        double ubxDevicePosLon = (ubxMsgNavHpPosLLH.getLon() * Math.pow(10, -7)) +
                (ubxMsgNavHpPosLLH.getLonHp() * Math.pow(10, -9));
        double ubxDevicePosLat = (ubxMsgNavHpPosLLH.getLat() * Math.pow(10, -7)) +
                (ubxMsgNavHpPosLLH.getLatHp() * Math.pow(10, -9));
        // hMSL is in millimetres and hMSLHp in 0.1 mm; hMSL 120345 with hMSLHp 7 gives 120.3457 m.
        double ubxDevicePosAlt = (ubxMsgNavHpPosLLH.gethMSL() * Math.pow(10, -3)) +
                (ubxMsgNavHpPosLLH.gethMSLHp() * Math.pow(10, -4));

        // The telemetry store is updated before the fix check, so it still receives invalidation
        // while there is no fix.
        ubxTelemetryHpp = new UbxTelemetryHpp(ubxMsgNavHpPosLLH.getiTOW(), ubxDevicePosLat, ubxDevicePosLon);
        updateTelemetryFromUbxIfReady();

        if (gnssIsInFixPosition) {
            ArrayList<Double> utmPosition;
            if (utmZone == null) {
                Log.d(TAG, "processUbxMsg: calculating UTM zone");
                // The zone is derived from the first fixed longitude and then kept, so later
                // positions stay in one grid even across a zone boundary.
                utmZone = new UTM_Zone(ubxDevicePosLon);
                utmPosition = utmZone.deg2UTM(ubxDevicePosLat, ubxDevicePosLon);
                Log.d(TAG, "processUbxMsg: UTM zone = " + utmZone.getUtmZone() + ", UtmEastingZero = " + utmZone.getUtmEastingZero() +
                        ", UtmNorthingZero = " + utmZone.getUtmNorthingZero());
                // Reports the automatically chosen zone and origin over the streaming channel.
                sendUtmStatus(utmZone.getUtmZone(), utmZone.getUtmEastingZero(), utmZone.getUtmNorthingZero());
            } else {
                utmPosition = utmZone.deg2UTM(ubxDevicePosLat, ubxDevicePosLon);
            }
            // utmPosition.get(0) = easting, utmPosition.get(1) = northing

            // Feed NTRIP caster every 20 seconds with u-blox device GPGGA position
            gpgga_t1 = System.currentTimeMillis();
            // The caster is fed only while fixed, and the timer restarts only when a sentence is
            // actually sent.
            if (gpgga_t1 - gpgga_t0 >= NTRIPCASTER_FEED_PERIOD) {
                NMEADirector director = new NMEADirector();
                GPGGABuilder builder = new GPGGABuilder();
                director.constructGPGGAMessage(builder,
                        new LongitudeObject(ubxDevicePosLon),
                        new LatitudeObject(ubxDevicePosLat),
                        new AltitudeObject(String.valueOf(ubxDevicePosAlt))
                );
                GPGGAMessage message = builder.getResult();
                dispatcherHandler.obtainMessage(
                        Constants.NTRIP_CLIENT_THREAD.FEED_NTRIPCASTER_GPGGA,
                        message.getMessage()
                ).sendToTarget();
                gpgga_t0 = gpgga_t1;
            }

            // Filter out GNSS data errors: update the position right after the first fix
            // and afterwards only when Speed is > 1.0 (km / h)
            if (gnssFixingStatus == FIRST_FIXING) {
                gnssFixingStatus = FIRST_FIXED;
                dummyVehicle.setAntennaXGNSS(utmPosition.get(0));
                dummyVehicle.setAntennaYGNSS(utmPosition.get(1));
                dummyVehicle.setAntennaAltGNSS(ubxDevicePosAlt);
            }
            if (dummyVehicle.getGroundSpeed() > 1.0) {
                dummyVehicle.setAntennaXGNSS(utmPosition.get(0));
                dummyVehicle.setAntennaYGNSS(utmPosition.get(1));
                dummyVehicle.setAntennaAltGNSS(ubxDevicePosAlt);
            }

            // Sends the stored antenna coordinates, which may be older than this message's
            // position when the vehicle is slow.
            dispatcherHandler.obtainMessage(
                    Constants.FRONTEND_MANAGER_THREAD.UBX_HPPOSLLH_MSG,
                    new FrontendManagerData.UbxHpposllh(
                            ubxMsgNavHpPosLLH.getiTOW(),
                            dummyVehicle.getAntennaXGNSS(),
                            dummyVehicle.getAntennaYGNSS(),
                            dummyVehicle.getAntennaAltGNSS()
                    )
            ).sendToTarget();
        }
    }

    /**
     * Publishes only when both snapshots exist and share the same iTOW, meaning they come from one
     * navigation epoch, whichever arrives last.
     */
    private void updateTelemetryFromUbxIfReady() {
        if (ubxTelemetryPvt == null || ubxTelemetryHpp == null) return;
        if (!ubxTelemetryPvt.itow.equals(ubxTelemetryHpp.itow)) return;

        // A matched epoch without a valid 2D/3D fix clears the UBX location in the store instead
        // of updating it.
        if (!ubxTelemetryPvt.fixValid) {
            telemetryLocationStore.invalidateUbx();
            return;
        }

        telemetryLocationStore.updateUbx(
                ubxTelemetryHpp.lat,
                ubxTelemetryHpp.lon,
                ubxTelemetryPvt.speedKmh
        );
    }

    /**
     * Below 1 km/h the heading is not trusted: the azimuth is left unchanged and marked frozen.
     */
    private void computeAzimuthAndReverse(double ubxHeadMot) {
        // normalize the GNSS heading of motion to (0.0 - 360.0)
        double currentGpsDerivedAzimuth = roundAzimuth360(ubxHeadMot);
        // Speed here is the value just set from the same PVT message.
        if (dummyVehicle.getGroundSpeed() > 1.0) {
            // the first azimuth estimate is taken directly
            if (dummyVehicle.isEstimateFirstAzimuth()) {
                dummyVehicle.setAzimuth(currentGpsDerivedAzimuth);
                dummyVehicle.setEstimateFirstAzimuth(false);
            } else {
                // The first moving sample after a freeze decides the reverse flag by comparing the
                // new heading with the azimuth held during the stop, and reports the result.
                if (dummyVehicle.isAzimuthFreeze()) {
                    dummyVehicle.setAzimuthFreeze(false);

                    // check on reverse gear: angular distance between new and previous azimuth
                    double azimuthDeltaTmp = Math.abs(180.0
                            - Math.abs(Math.abs(currentGpsDerivedAzimuth - dummyVehicle.getAzimuth().doubleValue()) - 180.0));
                    // Difference of two "current" Azimuth > 90o is treated as reverse gear + 180
                    dummyVehicle.setReverse(azimuthDeltaTmp > 90);
                    dispatcherHandler.obtainMessage(
                            Constants.FRONTEND_MANAGER_THREAD.VEHICLE_SET_REVERSE_GEAR,
                            dummyVehicle.isReverse()
                    ).sendToTarget();
                }
                // While reversing, the heading of motion is flipped by 180 so the azimuth keeps
                // pointing forward; 200 becomes 380, wrapped to 20.
                if (dummyVehicle.isReverse()) {
                    currentGpsDerivedAzimuth = roundAzimuth360(currentGpsDerivedAzimuth + 180);
                }
                dummyVehicle.setAzimuth(currentGpsDerivedAzimuth);
            }
        } else {
            dummyVehicle.setAzimuthFreeze(true);
        }
    }

    /**
     * Handles REVERSE_GEAR_TOGGLE by always clearing the reverse flag, whatever its state. It then
     * sends the new flag to the frontend and an OK acknowledgement to the TCP stream.
     */
    private void reverseGearToggleOff() {
        dummyVehicle.setReverse(false);
        dispatcherHandler.obtainMessage(
                Constants.FRONTEND_MANAGER_THREAD.VEHICLE_SET_REVERSE_GEAR,
                dummyVehicle.isReverse()
        ).sendToTarget();
        JSONObject obj = new JSONObject();
        try {
            obj.put("ev", "ReverseGearToggle");
            obj.put("result", "OK");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        dispatcherHandler.obtainMessage(Constants.STREAMING_THREAD.STREAM_DATA_TCP, obj.toString()).sendToTarget();
    }

    /**
     * Expects JSON with numeric UtmZone, EZero and NZero; a missing key or a bad payload,
     * including the text "null" from a null message object, is logged and ignored.
     */
    private void utmSetMetadata(String payload) {
        Double utmZone;
        Double utmEastingZero;
        Double utmNorthingZero;
        try {
            JSONObject object = new JSONObject(payload);
            utmZone = object.getDouble("UtmZone");
            utmEastingZero = object.getDouble("EZero");
            utmNorthingZero = object.getDouble("NZero");
        } catch (JSONException e) {
            Log.w(TAG, "utmSetMetadata: wrong JSON: " + payload);
            return;
        }
        Log.d(TAG, "utmSetMetadata: received zone = " + utmZone + ", eZero = " + utmEastingZero + ", nZero = " + utmNorthingZero);
        // Creates the zone when none exists yet, otherwise overwrites it, so later HPPOSLLH
        // positions project onto the received origin.
        if (this.utmZone == null) {
            this.utmZone = new UTM_Zone(utmZone, utmEastingZero, utmNorthingZero);
        } else {
            this.utmZone.setUtmZone(utmZone);
            this.utmZone.setUtmEastingZero(utmEastingZero);
            this.utmZone.setUtmNorthingZero(utmNorthingZero);
        }
        sendUtmStatus(this.utmZone.getUtmZone(), this.utmZone.getUtmEastingZero(), this.utmZone.getUtmNorthingZero());
    }

    private void utmStatus() {
        if (utmZone != null) {
            sendUtmStatus(utmZone.getUtmZone(), utmZone.getUtmEastingZero(), utmZone.getUtmNorthingZero());
        } else {
            // With no zone yet, put with null values stores no keys, so the result object is
            // empty.
            sendUtmStatus(null, null, null);
        }
    }

    /**
     * Builds {"ev":"UtmStatus","result":{...}}; if building fails, whatever was built so far is
     * still sent.
     */
    private void sendUtmStatus(Double utmZone, Double utmEastingZero, Double utmNorthingZero) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("ev", "UtmStatus");
            JSONObject result = new JSONObject();
            result.put("UtmZone", utmZone);
            result.put("EZero", utmEastingZero);
            result.put("NZero", utmNorthingZero);
            obj.put("result", result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dispatcherHandler.obtainMessage(Constants.STREAMING_THREAD.STREAM_DATA_TCP, obj.toString()).sendToTarget();
    }

    private void processNmeaMsg(String nmeaSentence) {
    }

    // Round any azimuth to (0.0 - 360.0) boundary
    private double roundAzimuth360(double azimuth) {
        if (azimuth >= 360.0) {
            azimuth -= 360.0;
        } else if (azimuth < 0.0) {
            azimuth += 360.0;
        }
        return azimuth;
    }

    /**
     * Runs every command on this thread's looper, so the processing methods and their state are
     * not touched concurrently through this handler.
     */
    private static class CustomHandler extends Handler {

        /**
         * The handler holds the thread only weakly; once the thread object is gone, incoming
         * messages are dropped.
         */
        private final WeakReference<UbloxDataHandlerThread> ubloxDataHandlerThreadWeakReference;

        public CustomHandler(UbloxDataHandlerThread ubloxDataHandlerThread) {
            // Runs from onLooperPrepared on this thread, so myLooper is this thread's looper.
            // getHandler waits until then.
            super(Looper.myLooper());
            ubloxDataHandlerThreadWeakReference = new WeakReference<>(ubloxDataHandlerThread);
        }

        @Override
        public void handleMessage(Message msg) {
            UbloxDataHandlerThread ubloxDataHandlerThread = ubloxDataHandlerThreadWeakReference.get();
            if (ubloxDataHandlerThread == null) return;

            switch (msg.what) {

                // msg.obj must be a UBXFrame for this code; any other type throws
                // ClassCastException on this thread.
                case Constants.UBLOX_DATA_THREAD.PROCESS_UBX_MSG:
                    ubloxDataHandlerThread.processUbxMsg((UBXFrame) msg.obj);
                    break;
                case Constants.UBLOX_DATA_THREAD.PROCESS_NMEA_MSG:
                    ubloxDataHandlerThread.processNmeaMsg((String) msg.obj);
                    break;
                case Constants.UBLOX_DATA_THREAD.UTM_SET_METADATA:
                    ubloxDataHandlerThread.utmSetMetadata(String.valueOf(msg.obj));
                    break;
                case Constants.UBLOX_DATA_THREAD.UTM_STATUS:
                    ubloxDataHandlerThread.utmStatus();
                    break;
                case Constants.UBLOX_DATA_THREAD.REVERSE_GEAR_TOGGLE:
                    ubloxDataHandlerThread.reverseGearToggleOff();
                    break;
                default:
                    break;
            }
        }
    }
}
