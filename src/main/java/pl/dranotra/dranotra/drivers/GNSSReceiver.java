/*
 * Reads u-blox UBX frames and text lines from a GNSS receiver over the BtDevice serial link and
 * passes the results to a callback by posting them on the given Handler. After connecting, the
 * overridden connect methods open the streams, drop pending input and start a single-threaded
 * scheduler that writes a one-byte feed every two seconds when nothing else was written; close
 * stops that scheduler before releasing the streams and socket. getUbxFrame and
 * verifySignatureBlocking both find a frame with isUbxHeader and parse it with readAndProcessUBX,
 * which checks it with ubxCrc. The volatile isClosing flag, set by close and cleared by each
 * connect, keeps callbacks from being posted during shutdown.
 */
package pl.dranotra.dranotra.drivers;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import pl.dranotra.dranotra.iface.BluetoothReceiverCallback;
import pl.dranotra.dranotra.ubx.UBXFrame;
import pl.dranotra.dranotra.ubx.UBX_LOG_RETRIEVESTRING_Message;
import pl.dranotra.dranotra.ubx.UBX_LOG_RETRIEVE_Command;
import pl.dranotra.dranotra.ubx.UBX_SEC_UNIQID_Message;

public class GNSSReceiver extends BtDevice {

    private static final String TAG = "GNSSReceiver";

    /**
     * Receives every result, but only through safePost on resultHandler's thread and never
     * directly from the reading thread.
     */
    private final BluetoothReceiverCallback callback;
    private final Handler resultHandler;

    /**
     * Volatile because close sets it from one thread while reader and posting code check it on
     * others.
     */
    private volatile boolean isClosing = false;

    /* To prevent Bluetooth socket disconnection */
    private static final long ODIN_FEEDER_DELAY = 100;
    /**
     * With the 100 ms initial delay, the feeder first runs 100 ms after scheduling and then every
     * 2000 ms.
     */
    private static final long ODIN_FEEDER_PERIOD = 2000;
    /**
     * Set by a successful write through this class's write override and cleared by each feeder
     * run, so a feed byte is sent only if no such write happened in the last period.
     */
    private boolean odinInputWasFed = false;
    /**
     * Guards against scheduling a second feeder when connect is called again without close in
     * between.
     */
    private boolean odinFeedScheduled = false;

    /* Logging counter */
    private long ubxFrameCnt = 0;
    /**
     * Created without a Looper argument, so it binds to the constructing thread's Looper.
     */
    private final Handler handler = new Handler();


    /* Fix position flags */
    private boolean isInFixPosition = false;
    /**
     * Holds one of the three FIRST_* values below; this class only stores it for callers.
     */
    private int firstFixed = 0;
    public static final int FIRST_NOT_FIXED = 0;
    public static final int FIRST_FIXING = 1;
    public static final int FIRST_FIXED = 2;

    /**
     * Shut down by close; a connect after that makes a new one.
     */
    private ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);

    public GNSSReceiver(BluetoothDevice bluetoothDevice, BluetoothReceiverCallback bluetoothReceiverCallback, Handler resultHandler) {
        super(bluetoothDevice);
        // With this policy, shutdown discards the pending periodic task, so no feed runs after
        // close.
        this.scheduledThreadPoolExecutor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        this.resultHandler = resultHandler;
        this.callback = bluetoothReceiverCallback;
    }

    public GNSSReceiver(String mac, BluetoothReceiverCallback bluetoothReceiverCallback, Handler resultHandler) {
        super(mac);
        this.scheduledThreadPoolExecutor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        this.resultHandler = resultHandler;
        this.callback = bluetoothReceiverCallback;
    }

    @Override
    public int connectPaired() {
        // A receiver closed before posts its callbacks again once it connects anew.
        this.isClosing = false;
        // Unlike connect, this path reports both failure and success through notifyConnectResult.
        if(super.connectPaired() < 0) {
            notifyConnectResult(false);
            return -1;
        }
        if(!super.open()) {
            notifyConnectResult(false);
            return -1;
        }
        // Stale bytes received before the connection was ready are dropped so that frame parsing
        // starts on fresh data.
        super.purgeBuffer();
        notifyConnectResult(true);
        if (!odinFeedScheduled) {
            // Start periodic notification to ODIN-W2 module
            this.startFeedingOdin();
        }
        return 0;
    }

    @Override
    public int connect() {
        // connect reports nothing to the callback, neither on failure nor on success.
        this.isClosing = false;
        if(super.connect() < 0) {
            return -1;
        }
        if(!super.open()) {
            return -1;
        }
        super.purgeBuffer();
        if (!odinFeedScheduled) {
            // Start periodic notification to ODIN-W2 module
            this.startFeedingOdin();
        }
        return 0;
    }

    @Override
    public void close() {
        // Set first so that any frame or line finishing while the link closes is not posted.
        this.isClosing = true;
        if (odinFeedScheduled) {
            // Stop periodic notifications to ODIN-W2
            scheduledThreadPoolExecutor.shutdown();
            try {
                // The wait is short; a feeder run already in progress may still finish after it,
                // and close goes on either way.
                if(!scheduledThreadPoolExecutor.awaitTermination(50, TimeUnit.MILLISECONDS)) {
                    Log.w(TAG, "close: awaitTermination timeout elapsed");
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            odinFeedScheduled = false;
        }
        // Streams are dropped before the socket is closed; a late feeder write then finds no
        // output stream and fails quietly.
        super.close();
        super.disconnect();
    }

    @Override
    public int write(byte[] payload) {
        int written = super.write(payload);
        // A failed write (-1) clears the flag, so the feeder keeps sending until a write succeeds.
        odinInputWasFed = written > 0;
        return written;
    }

    @Override
    public boolean isConnected() {
        return super.isConnected();
    }

    public void setFixPositionFlag(boolean value){
        this.isInFixPosition = value;
    }

    public void setFirstFixed(int value){
        this.firstFixed = value;
    }

    public boolean isInFixPosition(){
        return this.isInFixPosition;
    }

    public int isFirstFixed() {
        return this.firstFixed;
    }

    /**
     * Sends a poll request with an empty payload. For class 0x27, id 0x03 the frame is B5 62 27 03
     * 00 00 2A A5.
     */
    public void pollUbxFrame(byte msgClass, byte msgId) {
        byte[] msg = new byte[8];
        msg[0] = (byte)0xb5;    // UBX header
        msg[1] = 0x62;          // UBX header
        msg[2] = msgClass;      // UBX class
        msg[3] = msgId;         // UBX msg id
        msg[4] = (byte)(0x00);  // Payload length
        msg[5] = (byte)(0x00);  // Payload length

        // 2 bytes of checksum at positions 6 and 7
        ArrayList<Integer> crc = ubxCrc(Arrays.copyOfRange(msg, 2,6));
        // Writes go through super.write, bypassing this class's write override, so a poll does not
        // set odinInputWasFed.
        msg[6] = crc.get(0).byteValue();
        msg[7] = crc.get(1).byteValue();

        super.write(msg);
    }

    /**
     * Sends both requests on each attempt and reads frames until it has one of each. Attempt n
     * ends at startTime + (n+1)·timeoutMs and the whole call ends at startTime +
     * retryCount·timeoutMs. With timeoutMs 1000 and retryCount 3, attempt 0 lasts until 1000 ms
     * and attempt 1 until 2000 ms, and past 3000 ms it returns false. It blocks the calling thread
     * throughout.
     */
    public boolean verifySignatureBlocking(long timeoutMs, int retryCount) {
        boolean secFound = false;
        boolean stringFound = false;
        UBXFrame frame = new UBXFrame();
        UBXFrame secFrame = new UBXFrame();
        UBXFrame stringFrame = new UBXFrame();

        Log.i(TAG, "verifySignatureBlocking: starting signature verification " +
                "procedure (timeout = " + timeoutMs + "ms, count = " + retryCount + ")");

        long startTime = System.currentTimeMillis();
        for(int retryNum = 0; retryNum < retryCount; retryNum++) {

            Log.d(TAG, "verifySignatureBlocking: iteration number " + retryNum);

            // Poll for UBX-SEC-UNIQID
            pollUbxFrame((byte)0x27,(byte)0x03);

            // Request signature extraction from log
            UBX_LOG_RETRIEVE_Command logRetrieve = new UBX_LOG_RETRIEVE_Command();
            super.write(logRetrieve.getFrame());

            // Wait for response from ZED-F9P
            try {
                do {
                    // Each loop pass consumes input even when no header is found, so the scan
                    // advances one or more bytes per pass.
                    if (isUbxHeader()) {
                        frame = readAndProcessUBX();
                        // Only the first frame of each kind is kept; later duplicates in the same
                        // attempt are ignored.
                        if (frame.getMsgClass() == 0x27 && frame.getMsgId() == 0x03 && !secFound) {
                            Log.d(TAG, "verifySignatureBlocking: UbxSEC received");
                            secFound = true;
                            secFrame = frame;
                        } else if (frame.getMsgClass() == 0x21 && frame.getMsgId() == 0x0d && !stringFound) {
                            Log.d(TAG, "verifySignatureBlocking: UbxSTRING received");
                            stringFound = true;
                            stringFrame = frame;
                        }
                    }
                    if (secFound && stringFound)
                        break;

                    long currentTime = System.currentTimeMillis();

                    // The overall deadline is tested first, so the last attempt ends by returning
                    // false rather than by leaving the loop.
                    if(currentTime - startTime > retryCount * timeoutMs) {
                        Log.w(TAG, "verifySignatureBlocking: timeout after the last signature " +
                                "verification attempt");
                        return false;
                    }
                    if ( currentTime > startTime + (retryNum+1) * timeoutMs ) {
                        Log.w(TAG, "verifySignatureBlocking: timeout after attempt number " +
                                retryNum + ", let's retry...");
                        // Both flags are reset so a retry must receive both messages again, and
                        // both requests are sent again.
                        secFound = false;
                        stringFound = false;
                        break;
                    }

                } while (true);
            } catch (IOException e) {
                Log.e(TAG, "verifySignatureBlocking: " + e.getMessage());
                // A null frame marks an I/O error or interrupt; the method then returns false
                // after the loop.
                frame = null;
            } catch (InterruptedException interruptedException) {
                Log.e(TAG, "verifySignatureBlocking: interrupt on sleep: " + interruptedException.getMessage());
                frame = null;
            }
            if(secFound && stringFound) {
                break;
            }

        }

        if (frame == null)
            return false;

        // Verify UBXSEC and UBXSTRING - use ZED-F9P Unique ID + public key
        // to verify UBXSTRING against UniqueId
        UBX_SEC_UNIQID_Message sec;
        UBX_LOG_RETRIEVESTRING_Message rs;
        try {
            // Parsing failures of either frame, thrown as RuntimeException or IOException, make
            // verification fail rather than propagate.
            sec = new UBX_SEC_UNIQID_Message(secFrame);
            rs = new UBX_LOG_RETRIEVESTRING_Message(stringFrame);
        } catch (RuntimeException | IOException e) {
            Log.w(TAG, "verifySignatureBlocking: " + e.getMessage());
            return false;
        }
        String zidUniqIdVal = sec.getUniqueId();
        Log.i(TAG, "verifySignatureBlocking: ZED-F9P UniqueId = 0x" + zidUniqIdVal);
        String keyBase64 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA2GNUywWjDOeSCq64DssR\nfL5KsIp/9ztoPOOhQyKO+9gEgF7PYiN3Z+t04fbwTwr05MtUH1Gz1ugApKRErlL1\nL+b3CunfTMPeZED6xBhqIaCV+pAWxQPLLpOU4BNGQmFF4b0ZhrR0cl1B63H9dDdV\ncvEZOVqf+m83BI0MQf6hP8xmTYrYB8pX9Xw5FUMERd6ZixLs5jKZ+olzGkHIcdjD\nh2DtxQAaAWldXXO8JgGCOdItn7JR4z9iQNyljOBEQHnEx4X7fXb/bMES7LqIcFst\nGRKuAXPrklwnLl5KvXd1vYXBZY6sSigUB+Lb95Z1l1ZM7Xhv22XP/DGYDCZ/la7F\nvwIDAQAB";

        // Initialize signature and public key (base64 encoded)
        Signature sig;
        KeyFactory kf;
        try {
            // Verification is SHA-256 with RSA against an X.509-encoded public key decoded from
            // the Base64 text above.
            sig = Signature.getInstance("SHA256withRSA");
            byte [] keyBytes = Base64.decode(keyBase64, Base64.DEFAULT);
            X509EncodedKeySpec pSpec = new X509EncodedKeySpec(keyBytes);
            kf = KeyFactory.getInstance("RSA");
            sig.initVerify(kf.generatePublic(pSpec));
        } catch (NoSuchAlgorithmException | InvalidKeySpecException | InvalidKeyException e) {
            Log.w(TAG, "verifySignatureBlocking: " + e.getMessage());
            return false;
        }

        // Update signature object with Unique ID
        try {
            // The signed data is the unique ID as a UTF-8 string, exactly as returned by
            // getUniqueId, not the raw ID bytes.
            sig.update(zidUniqIdVal.getBytes(StandardCharsets.UTF_8));
            // Verify received signature
            boolean verified = sig.verify(rs.getBytesRaw());
            Log.d(TAG, "verifySignatureBlocking: signature verification = " + verified);
            return verified;
        } catch (SignatureException e) {
            Log.w(TAG, "verifySignatureBlocking: " + e.getMessage());
        }
        return false;
    }


    /**
     * Blocks until one frame is parsed, an I/O error occurs or timeoutMs elapses; on timeout or
     * error it posts null, and a checksum or length failure posts an empty frame.
     */
    public void getUbxFrame(long timeoutMs) throws InterruptedException {
        UBXFrame result = null;
        long startTime = System.currentTimeMillis();

        do {
            try {
                if (isUbxHeader()) {
                    result = readAndProcessUBX();
                    // The counter is tested before it is incremented, so the log appears at frames
                    // 0, 500, 1000 and so on.
                    if(ubxFrameCnt % 500 == 0)
                        Log.d(TAG, "getUbxFrame: session frames =  " + ubxFrameCnt);

                    ubxFrameCnt++;
                    break;
                }
            } catch (IOException e) {
                Log.e(TAG, "getUbxFrame: " + e.getMessage());
                break;
            }

            long currentTime = System.currentTimeMillis();

            if ( (currentTime - startTime) > timeoutMs ) {
                Log.d(TAG, "getUbxFrame: timeout");
                break;
            }
        } while (true);

        if(!isClosing)
            notifyUbxResult(result);
    }

    /**
     * Expects the 0xB5 0x62 sync bytes to have been consumed already by isUbxHeader; every failure
     * returns an empty UBXFrame rather than null, and the bytes read so far are lost.
     */
    private UBXFrame readAndProcessUBX() throws IOException, InterruptedException {
        UBXFrame result = new UBXFrame();

        byte[] frame;
        int msgClass, msgId;
        int payloadLen = 0x0000;
        int payloadLenLower, payloadLenUpper, checkSum1, checkSum2;
        int bytesLeft, bytesRead;

        msgClass = this.read();
        msgId = this.read();
        payloadLenLower = this.read();
        payloadLenUpper = this.read();
        if (msgClass < 0 || msgId < 0 || payloadLenLower < 0 || payloadLenUpper < 0 ) {
            return result;
        }

        // The little-endian length is assembled as upper·256 + lower; bytes 0x10, 0x01 give 0x0110
        // = 272.
        payloadLen += payloadLenUpper;
        payloadLen = payloadLen << 8;
        payloadLen += payloadLenLower;

        byte[] payload = new byte[payloadLen];
        // One read with a 50 ms wait may return only part of a long payload, which is why a second
        // read follows.
        bytesRead = this.read(payload, payloadLen, 50);
        if(bytesRead == -1) {
            Log.w(TAG, "readAndProcessUBX: end of stream!");
            return result;
        } else if(bytesRead < payloadLen) {
            byte [] payloadIncomplete = new byte[bytesRead];
            System.arraycopy(payload, 0, payloadIncomplete, 0, bytesRead);

            bytesLeft = payloadLen - bytesRead;
            Log.d(TAG, "readAndProcessUBX: [" + msgClass + " " + msgId + "] bytes read = " + bytesRead +
                    ", bytes left = " + bytesLeft);
            // The second read reuses the start of payload as scratch space; the first part was
            // saved beforehand, and both parts are copied back in order below.
            bytesRead = this.read(payload, bytesLeft, 50);
            if(bytesRead == -1) {
                Log.w(TAG, "readAndProcessUBX: second attempt of read returned " + bytesRead);
                return result;
            } else if (bytesRead != bytesLeft){
                Log.w(TAG, "readAndProcessUBX: second read failed (left = " + bytesLeft + ", read = " + bytesRead);
                return result;
            }

            byte [] payloadLeft = new byte[bytesRead];
            System.arraycopy(payload, 0, payloadLeft, 0, bytesRead);
            // Copy both payload parts to the initial result[] array
            System.arraycopy(payloadIncomplete, 0, payload, 0, payloadIncomplete.length);
            System.arraycopy(payloadLeft, 0, payload, payloadIncomplete.length, bytesLeft);
        }

        frame = new byte[6 + payloadLen + 2];

        frame[0] = (byte) 0xb5;
        frame[1] = (byte) 0x62;
        frame[2] = (byte) msgClass;
        frame[3] = (byte) msgId;
        frame[4] = (byte) payloadLenLower;
        frame[5] = (byte) payloadLenUpper;

        try {
            System.arraycopy(payload, 0, frame, 6, payloadLen);
        } catch (Exception e) {
            Log.e(TAG, "readAndProcessUBX: " + e.getMessage());
            return result;
        }

        // Next frame parts are the checksum bytes;
        // Check if received checksum is correct
        checkSum1 = this.read();
        checkSum2 = this.read();
        // The checksum spans class, id, length and payload, which is everything after the two sync
        // bytes.
        ArrayList<Integer> crc = ubxCrc(Arrays.copyOfRange(frame, 2, 6 + payloadLen));
        // read returns 0..255, matching ubxCrc's masked values; -1 at end of stream never matches.
        if (checkSum1 != crc.get(0) || checkSum2 != crc.get(1)) {
            Log.w(TAG, "readAndProcessUBX: wrong UBX CRC");
            return result;
        }

        result.setMsgClass(msgClass);
        result.setMsgId(msgId);
        result.copyToPayload(payload);

        return result;
    }

    private ArrayList<Integer> ubxCrc(byte[] data){
        int crc1 = 0;
        int crc2 = 0;
        for (byte byteData: data) {
            // Java bytes are signed, but masking after each addition gives the same result as
            // unsigned addition modulo 256. For 27 03 00 00, crc1 goes 27, 2A, 2A, 2A and crc2
            // goes 27, 51, 7B, A5.
            crc1 = (crc1 + byteData) & 0xff;
            crc2 = (crc2 + crc1) & 0xff;
        }
        ArrayList<Integer> l = new ArrayList<>();
        l.add(crc1);
        l.add(crc2);
        return l;
    }

    /**
     * Blocks until a full line or end of stream; a null (error or end of stream) is still posted
     * unless closing.
     */
    public void getData() {
        String result = this.readLine();
        notifyResult(result);
    }

    /**
     * Short-circuit: if the first byte is not 0xB5, only that one byte is consumed. Further 0xB5
     * bytes are skipped, so a stray 0xB5 just before a header does not hide the header.
     */
    private boolean isUbxHeader() throws IOException {
        // First 2 bytes of UBX sentence are always 0xB5 0x62;
        // the second byte is read only if the first one matches
        if (0xb5 != this.read()) {
            // A -1 at end of stream also returns false here.
            return false;
        }
        int next;
        do {
            // In B5 B5 62 all three bytes are consumed and the result is true; in B5 41 both bytes
            // are consumed and the result is false.
            next = this.read();
        } while (next == 0xb5);
        return 0x62 == next;
    }

    public void startFeedingOdin() {
        // close shuts the executor down and a shut-down executor rejects new tasks, so a fresh one
        // is created before scheduling.
        if (scheduledThreadPoolExecutor.isShutdown()) {
            scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);
            scheduledThreadPoolExecutor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        }
        // Start periodic notification to ODIN-W2 module
        scheduledThreadPoolExecutor.scheduleAtFixedRate(new OdinFeeder(), ODIN_FEEDER_DELAY,
                ODIN_FEEDER_PERIOD, TimeUnit.MILLISECONDS);
        odinFeedScheduled = true;
    }

    private void notifyConnectResult(Boolean connectResult) {
        safePost(() -> callback.onConnectResult("GnssConnectByMac", "uBlox",
                this.mac, connectResult));
    }

    private void notifyNearConnectResult(Boolean connectResult) {
        safePost(() -> callback.onConnectResult("GnssConnectByRssi", "uBlox",
                this.mac, connectResult));
    }

    private void notifyResult(String result) { safePost(() -> callback.onDataAvailable(result)); }

    private void notifyUbxResult(UBXFrame result) { safePost( () -> callback.onUbxDataAvailable(result) ); }

    /**
     * Drops the task when closing, when the handler's Looper thread is no longer alive, or when
     * posting fails during shutdown, so callbacks are never delivered after close.
     */
    private void safePost(Runnable task) {
        if (isClosing) {
            return;
        }
        Looper looper = resultHandler.getLooper();
        if (looper == null || !looper.getThread().isAlive()) {
            return;
        }
        try {
            resultHandler.post(task);
        } catch (IllegalStateException e) {
            Log.d(TAG, "safePost: dropping callback during shutdown");
        }
    }

    /*
     * Runnable class that will feed the ODIN-W2 BT module.
     * If nothing was written to the receiver's BT socket since
     * the last run, one byte is sent to the module.
     */
    class OdinFeeder implements Runnable {

        @Override
        public void run() {
            // The feed byte goes through the superclass write, so it does not set odinInputWasFed;
            // the flag is cleared after every run, so the next run feeds again unless a write
            // happens in between.
            if(!GNSSReceiver.this.odinInputWasFed) {
                GNSSReceiver.super.write(new byte[1]);
                Log.d(TAG, "OdinFeeder: [write] feeding ODIN-W2 socket");
            }
            GNSSReceiver.this.odinInputWasFed = false;
        }
    }
}
