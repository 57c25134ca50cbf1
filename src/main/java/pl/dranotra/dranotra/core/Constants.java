/*
 * Holds the integer and string codes for the app's inter-thread messages, plus a few fixed IDs.
 * Each nested interface belongs to one worker thread. Its ID has only the top hex digit set, and
 * every int message code in it shares that digit. InterMsgDispatcher finds the target by masking a
 * code with 0xF000 and looking the result up among the thread handlers. The low three hex digits
 * only need to be unique inside one group, which leaves room for 0xFFF codes per thread. The
 * dispatcher's routing reads only the int codes, never the strings.
 */
package pl.dranotra.dranotra.core;

public class Constants {

    public enum ServiceType {MAIN_SERVICE, CALIBRATION_SERVICE}


    public interface NOTIFICATION {
        String CHANNEL_ID = "M_CH_ID";
        int ID = 101;
    }

    // Inner main thread InterThreadMessageDispatcher
    public interface BT_THREAD {

        String GnssConnectByMac = "GnssConnectByMac";   // MsgChar
        String GnssConnectByRssi = "GnssConnectByRssi";
        String GnssDisconnect = "GnssDisconnect";
        String GnssStatus = "GnssStatus";

        String ImuConnectByMac = "ImuConnectByMac";
        String ImuConnectByRssi = "ImuConnectByRssi";
        String ImuDisconnect = "ImuDisconnect";
        String ImuStatus = "ImuStatus";
        String SteerConnectByMac = "SteerConnectByMac";
        String SteerConnectByRssi = "SteerConnectByRssi";
        String SteerDisconnect = "SteerDisconnect";
        String SteerStatus = "SteerStatus";
        String SwitchConnectByMac = "SwitchConnectByMac";
        String SwitchConnectByRssi = "SwitchConnectByRssi";
        String SwitchDisconnect = "SwitchDisconnect";
        String SwitchStatus = "SwitchStatus";

        String WheelConnectByMac = "WheelConnectByMac";
        String WheelConnectByRssi = "WheelConnectByRssi";
        String WheelDisconnect = "WheelDisconnect";
        String WheelStatus = "WheelStatus";

        /**
         * The ThreadId is the group's routing key. InterMsgDispatcher masks a message code with
         * 0xF000, expects the result to equal one of these IDs, and expects a handler to be
         * registered under it.
         */
        int ID = 0x2000;                                // ThreadId

        /**
         * The Bluetooth device codes follow a pattern. The second-lowest hex digit picks the
         * device (0 GNSS, 1 IMU, 2 steer, 3 switch, 4 wheel) and the lowest picks the action (1
         * connect by MAC, 2 by RSSI, 3 disconnect, 4 status), so 0x2023 is steer disconnect.
         */
        int GNSS_CONNECT_BY_MAC = 0x2001;               // MsgInt

        int GNSS_CONNECT_BY_RSSI = 0x2002;
        int GNSS_DISCONNECT = 0x2003;
        int GNSS_STATUS = 0x2004;
        /**
         * These codes carry the 0x2 prefix, so they are routed to the Bluetooth thread even though
         * their names refer to RTK, steering and switch data.
         */
        int FEED_RTK_TO_GNSS_RECEIVER = 0x200B;
        int AGRO_STEER_SET_POSITION = 0x200C;
        int AGRO_STEER_SET_SPEED = 0x200D;
        int AGRO_STEER_SET_STATUS = 0x200E;
        int AGRO_SWITCH_SET_RELAYS = 0x200F;

        int IMU_CONNECT_BY_MAC = 0x2011;
        int IMU_CONNECT_BY_RSSI = 0x2012;
        int IMU_DISCONNECT = 0x2013;
        int IMU_STATUS = 0x2014;

        int STEER_CONNECT_BY_MAC = 0x2021;
        int STEER_CONNECT_BY_RSSI = 0x2022;
        int STEER_DISCONNECT = 0x2023;
        int STEER_STATUS = 0x2024;

        int SWITCH_CONNECT_BY_MAC = 0x2031;
        int SWITCH_CONNECT_BY_RSSI = 0x2032;
        int SWITCH_DISCONNECT = 0x2033;
        int SWITCH_STATUS = 0x2034;

        int WHEEL_CONNECT_BY_MAC = 0x2041;
        int WHEEL_CONNECT_BY_RSSI = 0x2042;
        int WHEEL_DISCONNECT = 0x2043;
        int WHEEL_STATUS = 0x2044;

        // For stopping the thread
        int STOP_THIS = 0x2101;

        /**
         * Although it comes after the 0x20xx block, 0x2100 still masks to 0x2000 and reaches the
         * Bluetooth thread. Any new code here must keep the top digit 2 and must not reuse a value
         * in this group.
         */
        int UPDATE_BT_DEVICES_BY_RSSI_LIST = 0x2100;
    }

    // Inner main thread InterThreadMessageDispatcher
    public interface PERIODIC_STREAMER_THREAD {
        String StartStreaming = "StartStreaming";
        String StopStreaming = "StopStreaming";
        String VehicleSetDimensions = "VehicleSetDimensions";

        int ID = 0x6000;                                // ThreadId

        int START_STREAMING = 0x6001;                   // MsgInt
        int STOP_STREAMING = 0x6002;
        int STOP_THIS = 0x6003;

        /**
         * The third hex digit works as a sub-group (0x601x vehicle, 0x602x GNSS, 0x603x IMU and so
         * on), and all of these still mask to 0x6000.
         */
        int VEHICLE_SET_AZIMUTH = 0x6010;
        int VEHICLE_SET_GROUND_SPEED = 0x6011;
        int VEHICLE_SET_ANTENNA_X_GNSS = 0x6012;
        int VEHICLE_SET_ANTENNA_Y_GNSS = 0x6013;
        int VEHICLE_SET_ANTENNA_ALT_GNSS = 0x6014;
        int VEHICLE_SET_REVERSE_GEAR = 0x6015;

        int GNSS_SET_STATUS = 0x6020;
        int GNSS_SET_DOP = 0x6021;
        int GNSS_DISCONNECTED = 0x6022;

        int IMU_SET_XYZ = 0x6030;
        int IMU_SET_STATUS = 0x6031;

        int VEHICLE_SET_DIMENSIONS = 0x6040;

        int STEER_SET_STATUS = 0x6050;
        int STEER_SET_ENCODER = 0x6051;

        int SWITCH_SET_STATUS = 0x6060;

    }

    // Inner main thread InterThreadMessageDispatcher
    public interface STREAMING_THREAD {
        String GetTelemetry = "GetTelemetry";

        int ID = 0x3000;                                // ThreadId

        int START_TCP_SERVER = 0x3001;                  // MsgInt
        int STOP_TCP_SERVER = 0x3002;
        int STREAM_DATA_TCP = 0x3003;
        int STREAM_DATA_UDP = 0x3004;

        // Inner Msg
        int GET_TELEMETRY = 0x3005;
        int STOP_THIS = 0x3006;
    }

    // Ntrip Client Thread Msgs
    // Received by this thread messages
    public interface NTRIP_CLIENT_THREAD {
        String NtripCasterCredentials = "NtripCasterCredentials";

        int ID = 0x4000;                                // ThreadId
        int CONNECT_TO_CASTER = 0x4001;                 // MsgInt
        int DISCONNECT_FROM_CASTER = 0x4002;
        int FEED_NTRIPCASTER_GPGGA = 0x4003;
        int NTRIP_CASTER_CREDENTIALS = 0x4004;

        int STOP_THIS = 0x4005;
    }

    public interface UBLOX_DATA_THREAD {
        String ReverseGearToggle  = "ReverseGearToggle";
        String UtmSetMetadata     = "UtmSetMetadata";
        String UtmStatus          = "UtmStatus";

        int ID = 0x5000;                                // ThreadId
        int PROCESS_UBX_MSG = 0x5001;
        int PROCESS_NMEA_MSG = 0x5002;
        int UTM_SET_METADATA = 0x5003;
        int UTM_STATUS = 0x5004;

        int REVERSE_GEAR_TOGGLE = 0x5005;
        int STOP_THIS = 0x5006;
    }

    public interface SWITCH_THREAD {
        String SetRelays = "SetRelays";

        /**
         * A thread added later needs a top digit that is not yet taken (2 to 9, A and F are in
         * use) and a matching case in the dispatcher's switch, or its messages are dropped.
         */
        int ID = 0x9000;                                // ThreadId
        int SWITCH_SET_RELAYS = 0x9001;
    }

    public interface STEER_CALIBRATION_THREAD {
        String SteerMapCtrl = "SteerMapCtrl";

        int ID = 0x7000;                                // ThreadId
        int STEER_MAP_CTRL = 0x7001;
        int UPDATE_ENCODER_AND_ANGLE = 0x7002;
        int CLEAR_CURRENT_STEP = 0x7003;
    }

    public interface STEER_MOTOR_THREAD {
        String SteerMap = "SteerMap";
        String WheelMotorStatus = "WheelMotorStatus";
        String WheelAngle       = "WheelAngle";

        int ID = 0x8000;                                // ThreadId

        /**
         * These codes are not in numeric order. Only uniqueness within the 0x8000 range matters
         * for routing.
         */
        int STEER_MAP = 0x8002;
        int STEER_MOTOR_SET_WHEEL = 0x8001;
        int SET_ENCODER = 0x8003;
        int SET_ENCODER_OFFSET = 0x8004;
        int STEER_MOTOR_SET_STATUS = 0x8005;

    }

    // Inner main thread InterThreadMessageDispatcher
    public interface FRONTEND_MANAGER_THREAD {
        /**
         * These strings have the same values as those in PERIODIC_STREAMER_THREAD, so a value
         * alone does not tell which group it came from.
         */
        String StartStreaming   = "StartStreaming";
        String StopStreaming    = "StopStreaming";
        String VehicleSetDimensions = "VehicleSetDimensions";

        int ID = 0xF000;                                // ThreadId

        int START_STREAMING = 0xF001;                   // MsgInt
        int STOP_STREAMING = 0xF002;

        int IMU_MSG = 0xF003;
        int UBX_PVT_MSG     = 0xF004;
        int UBX_HPPOSLLH_MSG= 0xF005;
        int GNSS_DISCONNECTED = 0xF006;
        int IMU_SET_STATUS = 0xF007;
        int STEER_SET_STATUS = 0xF008;
        int SWITCH_SET_STATUS = 0xF009;
        int VEHICLE_SET_REVERSE_GEAR = 0xF00A;
        int VEHICLE_SET_DIMENSIONS = 0xF00B;
        int WHEEL_MSG = 0xF00C;
        int WHEEL_SET_STATUS = 0xF00D;
        int STEER_SET_ENCODER = 0xF00E;
        int LOG_AUTOSTEER_ANGLE = 0xF00F;
    }

    // Inner main thread InterThreadMessageDispatcher
    public interface IMU_CALIB_THREAD {
        /**
         * The IMU calibration thread uses top digit A, and its reading code 0xA001 masks to
         * 0xA000.
         */
        int ID = 0xA000;

        int IMU_READING = 0xA001;
    }
}
