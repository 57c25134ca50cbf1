/*
 * Keeps the last provisioning status and telemetryOnline flag in volatile fields and posts a JSON
 * snapshot of both to the streaming thread's handler whenever either changes or a resend is
 * requested. While no handler is set, nothing is sent, but the values are kept, so a later
 * emitCurrentStatus delivers the latest state.
 */
package pl.dranotra.dranotra.services;

import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import pl.dranotra.dranotra.core.Constants;

/**
 * Builds and posts TCP JSON (`ev=Telemetry` + provisioning + telemetryOnline) via StreamingHandlerThread.
 */
public final class TelemetryStreamStatusNotifier {

    private static final String TAG = "TelemetryStreamStatus";
    private static final String JSON_EV = "Telemetry";

    public static final String PROVISIONING_IN_PROGRESS = "in_progress";
    public static final String PROVISIONING_INACTIVE = "inactive";
    public static final String PROVISIONING_ACTIVE = "active";
    public static final String PROVISIONING_FAILED = "failed";

    /**
     * Written and read from different threads (main, streaming, provisioning), hence volatile.
     */
    private volatile Handler streamingHandler;
    /**
     * Before any emit, the snapshot is "inactive" with telemetryOnline=false.
     */
    private volatile String lastProvisioningStatus = PROVISIONING_INACTIVE;
    private volatile boolean lastTelemetryOnline;

    public void setStreamingHandler(@Nullable Handler streamingHandler) {
        this.streamingHandler = streamingHandler;
    }

    public void emitProvisioningAndTelemetry(@NonNull String provisioningStatus, boolean telemetryOnline) {
        lastProvisioningStatus = provisioningStatus;
        lastTelemetryOnline = telemetryOnline;
        postTcpPayload();
    }

    public void setTelemetryOnline(boolean telemetryOnline) {
        lastTelemetryOnline = telemetryOnline;
        postTcpPayload();
    }

    public void emitCurrentStatus() {
        postTcpPayload();
    }

    private void postTcpPayload() {
        // Read once into a local, so a concurrent setStreamingHandler(null) cannot change the
        // handler between the null check and the send.
        Handler h = streamingHandler;
        if (h == null) {
            return;
        }
        String json = buildPayloadJson();
        if (json == null) {
            return;
        }
        Log.d(TAG,"postTcpPayload: "+json);
        h.obtainMessage(Constants.STREAMING_THREAD.STREAM_DATA_TCP, json).sendToTarget();
    }

    /**
     * Produces, for example,
     * {"ev":"Telemetry","provisioningStatus":"active","telemetryOnline":false}; on a JSON error it
     * logs and returns null, so nothing is posted.
     */
    private String buildPayloadJson() {
        try {
            JSONObject root = new JSONObject();
            root.put("ev", JSON_EV);
            root.put("provisioningStatus", lastProvisioningStatus);
            root.put("telemetryOnline", lastTelemetryOnline);
            return root.toString();
        } catch (JSONException e) {
            Log.e(TAG, "buildPayloadJson", e);
            return null;
        }
    }
}
