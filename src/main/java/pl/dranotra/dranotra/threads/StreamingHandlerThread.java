/*
 * Runs a TCP server on the loopback address in a background worker thread, which reads
 * newline-ended JSON commands from the frontend; this HandlerThread's looper sends telemetry back
 * over the same TCP connection or over UDP. Each accepted client gets a new datagram socket. The
 * worker and the looper share the session state (socket, printWriter, udp_socket) through volatile
 * fields, and senders read each field once into a local. Each command's "ev" string is mapped to a
 * message code: GetTelemetry is posted back to this thread's own handler, and other commands go to
 * the dispatcher or wait in a queue until setDispatcherHandler supplies one. Callers start() the
 * thread, fetch getHandler(), then send START_TCP_SERVER; until then, streaming messages have no
 * effect.
 */
package pl.dranotra.dranotra.threads;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

import pl.dranotra.dranotra.core.Constants;

/**
 * Handles heavy streaming workload in a dedicated background thread.
 * <p>
 * The role of instances of this class is to read commands sent by the frontend on this device and
 * send telemetry data back. All data is transferred using sockets bound to the loopback address.
 * Work commands received from server are passed to the dispatcher.
 */
public class StreamingHandlerThread extends HandlerThread {

    private static final String TAG = "StreamingHandlerThread";

    /**
     * The server binds this port on the loopback address, and the frontend must connect to it.
     */
    private static final int TCP_PORT = 10200;
    /**
     * Destination port for outgoing datagrams; the local UDP socket itself binds to an ephemeral
     * port.
     */
    private static final int UDP_PORT = 10201;
    /**
     * Read timeout for both the TCP client socket and the UDP socket, so each pass of the read
     * loop blocks at most about this long per channel before checking the other channel and the
     * interrupt flag.
     */
    private static final int SOCKET_IO_POLL_TIMEOUT_MS = 50;
    /**
     * Receive buffer size for incoming datagrams; a longer datagram is cut to this many bytes.
     */
    private static final int BUF_DATAGRAM_SIZE = 1024;

    /**
     * Created on the looper thread in onLooperPrepared; getHandler blocks until it is set.
     */
    private CustomHandler mHandler;
    /**
     * Target for frontend work commands; while it is null, commands collect in pendingCommands.
     */
    private Handler dispatcherHandler;

    /**
     * Worker running StreamerRunnable; the worker clears this field itself when it exits.
     */
    private Thread streamingThread;
    private ServerSocket serverSocket;
    /**
     * Per-client session state, replaced on each accept and cleared by
     * closeStreamingClientSessionQuietly; the fields are volatile because the looper thread reads
     * them while the worker writes them.
     */
    private volatile Socket socket;
    private volatile PrintWriter printWriter;
    private volatile DatagramSocket udp_socket;
    /**
     * Run on the looper thread when the frontend sends GetTelemetry.
     */
    private Runnable onGetTelemetryRequest;

    /**
     * True from startStreamingThread until stopThis or the worker's finally block runs; it gates
     * all sends and prevents a second worker from starting.
     */
    private volatile boolean isTcpServerOn = false;
    private volatile boolean acceptFrontendWorkCommands = false;
    /**
     * Work commands received before a dispatcher exists, forwarded in arrival order by
     * flushPendingCommands.
     */
    private final ConcurrentLinkedQueue<PendingCommand> pendingCommands = new ConcurrentLinkedQueue<>();

    // Number of sent UDP packets, logged every 100 packets
    private long udp_cnt = 0;

    /**
     * The matchlist returns constant describing called event given string request from frontend.
     */
    private static final Map<String, Integer> eventsMatchlist = createEventsMatchlist();

    /**
     * Maps the frontend's "ev" string to the message code passed on; matching is case sensitive,
     * and a string that is not listed is logged and ignored by handleMessage.
     */
    private static Map<String, Integer> createEventsMatchlist() {
        final Map<String, Integer> result = new HashMap<>();

        // IMU controller
        result.put("ImuConnectByMac", Constants.BT_THREAD.IMU_CONNECT_BY_MAC);
        result.put("ImuConnectByRssi", Constants.BT_THREAD.IMU_CONNECT_BY_RSSI);
        result.put("WheelConnectByRssi", Constants.BT_THREAD.WHEEL_CONNECT_BY_RSSI);

        // GNSS controller
        result.put("GnssConnectByMac", Constants.BT_THREAD.GNSS_CONNECT_BY_MAC);
        result.put("GnssConnectByRssi", Constants.BT_THREAD.GNSS_CONNECT_BY_RSSI);

        // Steer motor controller
        result.put("SteerConnectByMac", Constants.BT_THREAD.STEER_CONNECT_BY_MAC);
        result.put("SteerConnectByRssi", Constants.BT_THREAD.STEER_CONNECT_BY_RSSI);

        // Switch motor controller
        result.put("SwitchConnectByMac", Constants.BT_THREAD.SWITCH_CONNECT_BY_MAC);
        result.put("SwitchConnectByRssi", Constants.BT_THREAD.SWITCH_CONNECT_BY_RSSI);

        // Disconnects
        result.put("ImuDisconnect", Constants.BT_THREAD.IMU_DISCONNECT);
        result.put("WheelDisconnect", Constants.BT_THREAD.WHEEL_DISCONNECT);
        result.put("GnssDisconnect", Constants.BT_THREAD.GNSS_DISCONNECT);
        result.put("SteerDisconnect", Constants.BT_THREAD.STEER_DISCONNECT);
        result.put("SwitchDisconnect", Constants.BT_THREAD.SWITCH_DISCONNECT);

        // Get statuses
        result.put("GnssStatus", Constants.BT_THREAD.GNSS_STATUS);
        result.put("ImuStatus", Constants.BT_THREAD.IMU_STATUS);
        result.put("WheelStatus", Constants.BT_THREAD.WHEEL_STATUS);
        result.put("SteerStatus", Constants.BT_THREAD.STEER_STATUS);
        result.put("SwitchStatus", Constants.BT_THREAD.SWITCH_STATUS);

        // NTRIP credentials
        result.put("NtripCasterCredentials", Constants.NTRIP_CLIENT_THREAD.NTRIP_CASTER_CREDENTIALS);

        // UTM
        result.put("UtmSetMetadata", Constants.UBLOX_DATA_THREAD.UTM_SET_METADATA);
        result.put("UtmStatus", Constants.UBLOX_DATA_THREAD.UTM_STATUS);

        // Vehicle
        result.put("ReverseGearToggle", Constants.UBLOX_DATA_THREAD.REVERSE_GEAR_TOGGLE);

        // Start/stop streaming
        result.put("StartStreaming", Constants.FRONTEND_MANAGER_THREAD.START_STREAMING);
        result.put("StopStreaming", Constants.FRONTEND_MANAGER_THREAD.STOP_STREAMING);

        // Vehicle dimensions
        result.put("VehicleSetDimensions", Constants.FRONTEND_MANAGER_THREAD.VEHICLE_SET_DIMENSIONS);

        // Steer map
        result.put("SteerMapCtrl", Constants.STEER_CALIBRATION_THREAD.STEER_MAP_CTRL);
        result.put("SteerMap", Constants.STEER_MOTOR_THREAD.STEER_MAP);

        // Sensors
        result.put("WheelAngle", Constants.STEER_MOTOR_THREAD.STEER_MOTOR_SET_WHEEL);
        result.put("WheelMotorStatus", Constants.STEER_MOTOR_THREAD.STEER_MOTOR_SET_STATUS);

        // Relays
        result.put("SetRelays", Constants.SWITCH_THREAD.SWITCH_SET_RELAYS);

        // Telemetry request
        result.put("GetTelemetry", Constants.STREAMING_THREAD.GET_TELEMETRY);

        return result;
    }

    public StreamingHandlerThread() {
        super("StreamingHandlerThread");
    }

    /**
     * Waits until onLooperPrepared has made the handler, so a caller right after start() does not
     * get null. Returns null only for a thread that is not running.
     */
    public synchronized Handler getHandler() {
        // The loop guards against spurious wakeups; isAlive ends the wait when the thread was
        // never started or has already finished.
        while (mHandler == null && isAlive()) {
            try {
                wait();
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller, then returns whatever handler
                // exists, possibly null.
                Thread.currentThread().interrupt();
                break;
            }
        }
        return mHandler;
    }

    public void setDispatcherHandler(Handler dispatcherHandler) {
        this.dispatcherHandler = dispatcherHandler;
        // Queued commands are forwarded at once, on the caller's thread; passing null leaves the
        // queue as it is.
        if (this.dispatcherHandler != null) {
            flushPendingCommands();
        }
    }

    public void setOnGetTelemetryRequest(Runnable onGetTelemetryRequest) {
        this.onGetTelemetryRequest = onGetTelemetryRequest;
    }

    /**
     * When enabled, work commands received from the frontend are passed to the dispatcher
     * (or queued until it is set). When disabled, only telemetry requests are handled and
     * work commands are dropped.
     */
    public void setAcceptFrontendWorkCommands(boolean acceptFrontendWorkCommands) {
        // The worker reads this on every command, so a change applies from the next message
        // received.
        this.acceptFrontendWorkCommands = acceptFrontendWorkCommands;
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        // Publishes the handler under the same monitor that getHandler waits on, then wakes every
        // waiting caller.
        synchronized (this) {
            mHandler = new CustomHandler(this);
            notifyAll();
        }
    }

    private void startStreamingThread()
    {
        // Starts a worker only when none is running, so a repeated START_TCP_SERVER has no effect
        // while one is active.
        if(!isTcpServerOn && (streamingThread == null || !streamingThread.isAlive()))
        {
            // Set before the worker starts, so streaming messages that arrive right after this
            // already see the server as on.
            isTcpServerOn = true;
            streamingThread = new Thread(new StreamerRunnable());
            streamingThread.start();
        }
    }

    private void stopThis()
    {
        if (!isTcpServerOn)
            return;

        // Interrupting only sets the flag that the worker loops check; closing the sockets below
        // is what makes a blocked accept or read throw and return.
        streamingThread.interrupt();
        isTcpServerOn = false;
        closeStreamingClientSessionQuietly();
        if(serverSocket != null)
        {
            try {
                serverSocket.close();
            } catch (IOException e) {
                Log.w(TAG, "handleMessage: error on closing socket, " + e.getMessage());
            }
        }
    }

    /**
     * Closes each per-client resource on its own and nulls it, so later senders see no client;
     * close errors are ignored because the resource is discarded either way. Both the worker and
     * the looper call this.
     */
    private void closeStreamingClientSessionQuietly() {
        if (printWriter != null) {
            try {
                printWriter.close();
            } catch (Exception ignored) {
            }
            printWriter = null;
        }

        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }

        if (udp_socket != null){
            try {
                udp_socket.close();
            } catch (Exception ignored) {
            }
            udp_socket = null;
        }
    }

    private void streamDataTcp(Object msgObj)
    {
        // Read once: the server thread nulls the field when the client goes.
        PrintWriter writer = printWriter;
        // With no running server or no connected client, the message is dropped without notice.
        if (!isTcpServerOn || writer == null)
            return;

        // String.valueOf turns a null payload into the text "null" instead of throwing.
        String msgString = String.valueOf(msgObj);
        Log.d(TAG, "TCP (B->F): " + msgString);
        // Each message is one line ending in CRLF; flush sends it now instead of leaving it in the
        // writer's buffer.
        writer.write(msgString + "\r\n");
        writer.flush();
    }

    private void streamDataUdp(Object msgObj)
    {
        // msgObj must be non-null here; each datagram carries one message ending in '\n'.
        String msgString = msgObj.toString() + "\n";
        if (!isTcpServerOn){
            return;
        }
        // Read once: the server thread nulls the fields when the client goes.
        Socket client = socket;
        DatagramSocket udp = udp_socket;
        // Datagrams go to the accepted TCP client's address on UDP_PORT, so nothing is sent before
        // a client connects.
        if (client == null || udp == null) {
            return;
        }
        byte[] msgBytes = msgString.getBytes();
        DatagramPacket packet = new DatagramPacket(msgBytes, msgBytes.length, client.getInetAddress(), UDP_PORT);

        try {
            udp.send(packet);

            // The check runs before the increment, so the counts logged are 0, 100, 200 and so on.
            if(udp_cnt % 100 == 0) {
                Log.d(TAG, "streamDataUdp: udp TxNum=" + udp_cnt);
            }
            udp_cnt+=1;
        }
        catch (IOException e) {
            Log.e(TAG, "UDP send error: " +e.getMessage());
        }
    }

    private void deliverGetTelemetryResponse() {
        // Runs on the looper thread through the GET_TELEMETRY message that handleMessage posts;
        // with no callback set, the request is ignored.
        if (onGetTelemetryRequest != null) {
            onGetTelemetryRequest.run();
        }
    }

    /**
     * Sends a Ping datagram to the frontend and waits up to SOCKET_IO_POLL_TIMEOUT_MS on
     * udp_socket for any reply; a missing reply is only logged and the session continues.
     */
    private void pingUdp() {
        byte [] data = new byte[BUF_DATAGRAM_SIZE];
        DatagramPacket packet = new DatagramPacket(data, data.length);

        if (udp_socket == null){
            Log.e(TAG, "pingUdp: udp_socket is null!");
            return;
        }

        // Called from the worker thread, so this send runs there and not on the looper.
        streamDataUdp("{\"ev\":\"Ping\"}");

        try {
            udp_socket.receive(packet);
            Log.i(TAG, "pingUdp: " + "Pong received");
        } catch (IOException e) {
            Log.w(TAG, "pingUdp: " + "Pong not received (timeout)!");
        }
    }

    private void flushPendingCommands() {
        if (dispatcherHandler == null) {
            return;
        }

        PendingCommand pendingCommand;
        // Forwards the queue in FIFO order, each command becoming a message whose obj is its
        // parsed JSON.
        while ((pendingCommand = pendingCommands.poll()) != null) {
            dispatcherHandler.obtainMessage(pendingCommand.what, pendingCommand.payload).sendToTarget();
        }
    }

    /**
     * Represents asynchronous server worker thread. The server runs on the port TCP_PORT and
     * handles incoming connections according to 'one after another' connection strategy.
     */
    class StreamerRunnable implements Runnable
    {
        @Override
        public void run() {
            BufferedReader bufferedReader;
            byte [] data;
            DatagramPacket packet;

            try
            {
                // SO_REUSEADDR must be set before bind, so the socket is made unbound first; the
                // option lets the port be bound again soon after an earlier server closed it.
                serverSocket = new ServerSocket();
                serverSocket.setReuseAddress(true);
                // The front end runs on this device, so only local clients can connect.
                serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), TCP_PORT));
                // Serves one client at a time: the previous session is closed before the next
                // accept.
                while (!Thread.interrupted()) {
                    closeStreamingClientSessionQuietly();
                    // Blocks until a client connects; when stopThis closes serverSocket this
                    // throws, which ends the worker through the outer catch and the finally block.
                    socket = serverSocket.accept();

                    // Port 0 picks an ephemeral local port; the frontend's replies, such as the
                    // Pong, must be sent to that port to be received here.
                    udp_socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
                    udp_socket.setSoTimeout(SOCKET_IO_POLL_TIMEOUT_MS);
                    data = new byte[BUF_DATAGRAM_SIZE];
                    packet = new DatagramPacket(data, data.length);


                    printWriter = new PrintWriter(socket.getOutputStream());
                    Log.d(TAG, "accepted communication on streaming socket");
                    // The short timeout turns blocking reads into polls, so an idle TCP channel
                    // does not stall the UDP check.
                    socket.setSoTimeout(SOCKET_IO_POLL_TIMEOUT_MS);
                    InputStreamReader inputStreamReader = new InputStreamReader(socket.getInputStream());
                    bufferedReader = new BufferedReader(inputStreamReader);
                    // Keeps the characters of an unfinished line across read timeouts.
                    StringBuilder partialLine = new StringBuilder();
                    pingUdp();
                    while (!Thread.interrupted()) {
                        try {
                            String message = readLine(bufferedReader, partialLine);
                            // null means the client closed the stream and no unfinished line was
                            // left.
                            if (message == null) {
                                Log.w(TAG, "socket closed, reconnecting...");
                                // Only printWriter is cleared here; the socket and UDP socket are
                                // closed at the top of the next outer pass.
                                printWriter = null;
                                break;
                            }
                            Log.d(TAG, "TCP (F->B): " + message);
                            handleMessage(message);
                        } catch (SocketTimeoutException ignored) {
                        } catch (IOException e) {
                            // A dropped client ends its session only; the server accepts the next one.
                            Log.w(TAG, "client connection lost, reconnecting... " + e.getMessage());
                            printWriter = null;
                            break;
                        }

                        try {
                            // Checks for one datagram per pass and parses its bytes, decoded as
                            // UTF-8, like a TCP line; an IO error other than a timeout is not
                            // caught in this loop and ends the worker through the outer catch.
                            udp_socket.receive(packet);
                            handleMessage(new String(packet.getData(), StandardCharsets.UTF_8));
                        } catch (SocketTimeoutException ignored) {
                        }
                    }
                }
            }
            catch (IOException e)
            {
                Log.e(TAG, "run: " + e.getMessage());
            }
            finally {
                // Runs on every exit, including after stopThis, so the state always returns to
                // "not running" and a later START_TCP_SERVER can start a new worker.
                isTcpServerOn = false;
                closeStreamingClientSessionQuietly();
                if(serverSocket != null)
                {
                    try {
                        serverSocket.close();
                    } catch (IOException ignored) {
                    }
                    serverSocket = null;
                }
                streamingThread = null;
            }
        }

        /**
         * Reads one line ending in '\n' (a '\r' before it is dropped). What arrived before a read
         * timeout stays in partialLine for the next call, so a line sent in pieces is not lost.
         * At the end of the stream it returns what is left of a last line, then null.
         */
        private String readLine(BufferedReader reader, StringBuilder partialLine) throws IOException {
            // Reads one char at a time; a timeout in the middle of a line throws out of this
            // method with the chars read so far kept in partialLine. For example, "ab", then a
            // timeout, then "c\r\n" gives "abc" on the second call.
            for (int c; (c = reader.read()) != -1; ) {
                if (c == '\n') {
                    String line = partialLine.toString();
                    partialLine.setLength(0);
                    return line;
                }
                if (c != '\r') partialLine.append((char) c);
            }
            // At end of stream, a last line without '\n' is returned once; the next call finds the
            // builder empty and returns null.
            String rest = partialLine.length() > 0 ? partialLine.toString() : null;
            partialLine.setLength(0);
            return rest;
        }

        /**
         * Extracts the meaning of string messages and passes them to dispatcher thread via handler
         * messaging system. Filters out invalid events and broken JSONs.
         */
        private void handleMessage(String msgStr)
        {
            JSONObject jsonObject;
            try {
                // Text that is not a JSON object throws JSONException and is only logged; a
                // missing "ev" gives an empty string, which matches no entry.
                jsonObject = new JSONObject(msgStr);
                String eventString = jsonObject.optString("ev");
                Integer eventFromString = eventsMatchlist.get(eventString);
                if (eventFromString != null) {
                    // Telemetry requests skip the work-command filter and go to this thread's own
                    // handler, so the callback runs on the looper and not on the worker.
                    if (eventFromString == Constants.STREAMING_THREAD.GET_TELEMETRY) {
                        if (mHandler != null) {
                            mHandler.obtainMessage(eventFromString).sendToTarget();
                        }
                        return;
                    }
                    // In telemetry-only mode every mapped command except GetTelemetry ends here.
                    if (!acceptFrontendWorkCommands) {
                        Log.d(TAG, "dropping work command in telemetry-only mode: " + eventString);
                        return;
                    }

                    if (dispatcherHandler != null) {
                        // The whole parsed JSONObject is sent as obj, and receivers read their own
                        // fields from it.
                        dispatcherHandler.obtainMessage(eventFromString, jsonObject).sendToTarget();
                    } else {
                        pendingCommands.offer(new PendingCommand(eventFromString, jsonObject));
                        Log.d(TAG, "queueing command until dispatcher is ready: " + eventString);
                    }
                }
                else
                {
                    Log.w(TAG, "unrecognized event request");
                }
            } catch (JSONException e) {
                Log.w(TAG, "wrong JSON");
            }
        }
    }

    /**
     * Holds the thread weakly and runs on the looper it was created on; messages that arrive after
     * the thread object has been collected are ignored.
     */
    private static class CustomHandler extends Handler
    {
        private final WeakReference<StreamingHandlerThread> streamingHandlerThreadWeakReference;

        public CustomHandler(StreamingHandlerThread streamingHandlerThread)
        {
            // Looper.myLooper returns this HandlerThread's looper here, because the constructor is
            // only called from onLooperPrepared.
            super(Looper.myLooper());
            this.streamingHandlerThreadWeakReference = new WeakReference<>(streamingHandlerThread);
        }

        @Override
        public void handleMessage(Message msg) {
            StreamingHandlerThread streamingHandlerThread = streamingHandlerThreadWeakReference.get();
            if (streamingHandlerThread == null)
                return;
            switch (msg.what)
            {
                case Constants.STREAMING_THREAD.START_TCP_SERVER:
                    streamingHandlerThread.startStreamingThread();
                    break;
                // Both codes stop the TCP server only; the looper keeps running and can start a
                // new server later.
                case Constants.STREAMING_THREAD.STOP_TCP_SERVER:
                case Constants.STREAMING_THREAD.STOP_THIS:
                    streamingHandlerThread.stopThis();
                    break;
                case Constants.STREAMING_THREAD.STREAM_DATA_TCP:
                    streamingHandlerThread.streamDataTcp(msg.obj);
                    break;
                case Constants.STREAMING_THREAD.STREAM_DATA_UDP:
                    streamingHandlerThread.streamDataUdp(msg.obj);
                    break;
                case Constants.STREAMING_THREAD.GET_TELEMETRY:
                    streamingHandlerThread.deliverGetTelemetryResponse();
                    break;
            }
        }
    }

    /**
     * Holds one work command, as its message code and parsed JSON, until a dispatcher is set.
     */
    private static final class PendingCommand {
        private final int what;
        private final JSONObject payload;

        private PendingCommand(int what, JSONObject payload) {
            this.what = what;
            this.payload = payload;
        }
    }
}
