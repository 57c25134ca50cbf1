/*
 * Runs an NTRIP client on a looper thread driven by messages. NTRIP_CASTER_CREDENTIALS parses
 * caster settings from JSON, keeps them in private preferences, connects, and reports OK or ERR to
 * the dispatcher. CONNECT_TO_CASTER connects again with the kept settings. A successful connect
 * hands the stream to a separate reader thread, which forwards each chunk of corrections to the
 * dispatcher. FEED_NTRIPCASTER_GPGGA writes position sentences back over the same connection.
 * ntripCaster is the one live connection shared by the looper and reader threads, and replacing or
 * clearing it is what stops the old reader.
 */
package pl.dranotra.dranotra.threads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import pl.dranotra.dranotra.core.Constants;
import pl.dranotra.dranotra.misc.NtripCaster;
import pl.dranotra.dranotra.misc.NtripCasterSettings;

/**
 * NTRIP client: connects to the caster with the credentials from the front end (kept in the
 * app's private storage), passes every chunk of RTK corrections to the dispatcher for the GNSS
 * receiver and feeds the caster with the receiver's GPGGA position.
 */
public class NtripClientHandlerThread extends HandlerThread {

    private static final String TAG = "NtripClientHandlerThread";
    private static final String PREFS = "ntrip_caster";
    /**
     * Size of every read, so each chunk forwarded to the dispatcher is at most 4096 bytes.
     */
    private static final int BUF_SIZE = 4096;

    /**
     * Holds the application context, so the thread doesn't keep the creating component alive.
     */
    private final Context ctx;
    private CustomHandler mHandler;
    private Handler dispatcherHandler;

    /**
     * The current connection. The reader loop stops once this field no longer holds the caster
     * that reader was started with.
     */
    private NtripCaster ntripCaster;
    private Thread readerThread;

    public NtripClientHandlerThread(Context ctx) {
        super(TAG);
        this.ctx = ctx.getApplicationContext();
    }

    /**
     * Waits until onLooperPrepared has made the handler, so a caller right after start() does not
     * get null. Returns null only for a thread that is not running.
     */
    public synchronized Handler getHandler() {
        // Pairs with notifyAll in onLooperPrepared, and returns null at once if the thread is not
        // alive.
        while (mHandler == null && isAlive()) {
            try {
                wait();
            } catch (InterruptedException e) {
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
        synchronized (this) {
            mHandler = new CustomHandler(this);
            notifyAll();
        }
    }

    private void setCredentials(Object payload) {
        NtripCasterSettings settings;
        try {
            // Accepts a JSONObject or anything whose text is JSON. All five keys are required, so
            // a missing one gives ERR and nothing is stored.
            JSONObject json = payload instanceof JSONObject ? (JSONObject) payload : new JSONObject(String.valueOf(payload));
            settings = new NtripCasterSettings(json.getString("Address"), json.getString("Port"),
                    json.getString("User"), json.getString("Password"), json.getString("Mountpoint"));
        } catch (JSONException e) {
            Log.w(TAG, "setCredentials: wrong JSON");
            sendCredentialsResult(false);
            return;
        }
        // The settings are stored before connecting, so they are kept even if this connect fails,
        // and CONNECT_TO_CASTER can retry them later; apply writes in the background.
        prefs().edit()
                .putString("Address", settings.getAddress())
                .putString("Port", settings.getPort())
                .putString("User", settings.getUser())
                .putString("Password", settings.getPassword())
                .putString("Mountpoint", settings.getMountpoint())
                .apply();
        sendCredentialsResult(connect(settings));
    }

    private void connectWithStoredCredentials() {
        SharedPreferences p = prefs();
        // Address marks whether settings were ever stored. Without it nothing is attempted and no
        // result is sent.
        if (!p.contains("Address")) {
            Log.d(TAG, "connectWithStoredCredentials: no credentials kept");
            return;
        }
        connect(new NtripCasterSettings(p.getString("Address", ""), p.getString("Port", ""),
                p.getString("User", ""), p.getString("Password", ""), p.getString("Mountpoint", "")));
    }

    /** Returns true once the caster has accepted the mountpoint request. */
    private boolean connect(NtripCasterSettings settings) {
        // Drops any previous connection and its reader first, so at most one connection is live.
        disconnect();
        NtripCaster caster = new NtripCaster(settings);
        byte[] buff = new byte[BUF_SIZE];
        int n;
        try {
            caster.connect();
            caster.initMountpointCasually();
            // The first read holds the caster's answer, possibly followed in the same chunk by the
            // first corrections.
            n = caster.readStream(buff);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "connect: " + e.getMessage());
            caster.disconnect();
            return false;
        }
        // ISO-8859-1 maps each byte to exactly one char, so a char index in the answer is also a
        // byte index in buff.
        int dataStart = n > 0 ? acceptedDataStart(new String(buff, 0, n, StandardCharsets.ISO_8859_1)) : -1;
        if (dataStart < 0) {
            Log.w(TAG, "connect: the caster refused the mountpoint " + settings.getMountpoint());
            caster.disconnect();
            return false;
        }
        ntripCaster = caster;
        // Corrections that came in the first chunk after the header are forwarded now, before the
        // reader takes over.
        if (dataStart < n) forwardRtk(buff, dataStart, n);
        // The reader blocks on the stream, so it runs on its own thread and leaves the looper free
        // for GPGGA and disconnect messages.
        readerThread = new Thread(() -> readCorrections(caster), "NtripReader");
        readerThread.start();
        return true;
    }

    /**
     * Where the corrections start after an accepting answer (ICY 200 OK, or HTTP 200 and its
     * headers), or -1 when the caster refused.
     */
    private static int acceptedDataStart(String answer) {
        // The ICY form answers with one status line: for "ICY 200 OK\r\n" followed by data, the
        // data starts at index 10 + 2 = 12.
        if (answer.startsWith("ICY 200")) {
            return answer.indexOf("\r\n") + 2;
        }
        // The HTTP form needs a 200 status; (?s) lets .* run across line breaks so the whole
        // answer can match. Data starts after the blank line that ends the headers; if that line
        // is not in this first chunk, nothing from the chunk is forwarded.
        if (answer.startsWith("HTTP/") && answer.matches("(?s)HTTP/\\d\\.\\d 200.*")) {
            int end = answer.indexOf("\r\n\r\n");
            return end < 0 ? answer.length() : end + 4;
        }
        return -1;
    }

    private void readCorrections(NtripCaster caster) {
        byte[] buff = new byte[BUF_SIZE];
        // Ends when disconnect or a newer connect has replaced ntripCaster, or when the caster
        // reports it is no longer connected.
        while (caster == ntripCaster && caster.isConnected()) {
            // A read timeout only loops back to check the stop condition again. Any other
            // IOException, or end of stream (n < 0), ends the reader.
            try {
                int n = caster.readStream(buff);
                if (n < 0) break;
                forwardRtk(buff, 0, n);
            } catch (SocketTimeoutException ignored) {
            } catch (IOException e) {
                Log.w(TAG, "readCorrections: " + e.getMessage());
                break;
            }
        }
        Log.d(TAG, "readCorrections: stopped");
    }

    private void forwardRtk(byte[] buff, int from, int to) {
        Handler dispatcher = dispatcherHandler;
        if (dispatcher != null && to > from) {
            // Copies the bytes because buff is reused for the next read while the dispatcher
            // handles the message on its own thread.
            dispatcher.obtainMessage(Constants.BT_THREAD.FEED_RTK_TO_GNSS_RECEIVER, Arrays.copyOfRange(buff, from, to)).sendToTarget();
        }
    }

    private void feedGpgga(Object gpgga) {
        NtripCaster caster = ntripCaster;
        if (caster != null && gpgga != null) {
            // Each sentence is ended with CRLF as NMEA lines are; the obj is turned into text by
            // string concatenation.
            caster.writeStream(gpgga + "\r\n");
        }
    }

    private void disconnect() {
        NtripCaster caster = ntripCaster;
        // Clearing the field first makes the reader's loop condition false the next time it is
        // checked.
        ntripCaster = null;
        if (caster != null) caster.disconnect();
        if (readerThread != null) {
            readerThread.interrupt();
            readerThread = null;
        }
    }

    /**
     * Sent as STREAM_DATA_TCP with the JSON text {"ev":"NtripCasterCredentials","result":"OK"}, or
     * "ERR" in place of "OK".
     */
    private void sendCredentialsResult(boolean ok) {
        Handler dispatcher = dispatcherHandler;
        if (dispatcher == null) return;
        JSONObject obj = new JSONObject();
        try {
            obj.put("ev", "NtripCasterCredentials");
            obj.put("result", ok ? "OK" : "ERR");
        } catch (JSONException e) {
            return;
        }
        dispatcher.obtainMessage(Constants.STREAMING_THREAD.STREAM_DATA_TCP, obj.toString()).sendToTarget();
    }

    private SharedPreferences prefs() {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static class CustomHandler extends Handler {
        private final WeakReference<NtripClientHandlerThread> threadWeakReference;

        CustomHandler(NtripClientHandlerThread thread) {
            super(Looper.myLooper());
            this.threadWeakReference = new WeakReference<>(thread);
        }

        @Override
        public void handleMessage(Message msg) {
            NtripClientHandlerThread thread = threadWeakReference.get();
            if (thread == null) return;
            // DISCONNECT_FROM_CASTER and STOP_THIS both only close the connection; the looper
            // keeps running, and unknown codes are ignored.
            switch (msg.what) {
                case Constants.NTRIP_CLIENT_THREAD.CONNECT_TO_CASTER:
                    thread.connectWithStoredCredentials();
                    break;
                case Constants.NTRIP_CLIENT_THREAD.DISCONNECT_FROM_CASTER:
                case Constants.NTRIP_CLIENT_THREAD.STOP_THIS:
                    thread.disconnect();
                    break;
                case Constants.NTRIP_CLIENT_THREAD.FEED_NTRIPCASTER_GPGGA:
                    thread.feedGpgga(msg.obj);
                    break;
                case Constants.NTRIP_CLIENT_THREAD.NTRIP_CASTER_CREDENTIALS:
                    thread.setCredentials(msg.obj);
                    break;
            }
        }
    }
}
