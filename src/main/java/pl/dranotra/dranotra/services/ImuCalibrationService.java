/*
 * Foreground service for IMU calibration that starts streaming, IMU-calibration and Bluetooth
 * handler threads and links them through an InterMsgDispatcher. onCreate builds in two phases:
 * each thread's handler is first registered in a map keyed by thread ID, the dispatcher is built
 * from that map, and only then does each thread get the dispatcher's handler. onStartCommand stops
 * MainService, goes foreground with a calibration notification and asks the dispatcher to start
 * the TCP server. onDestroy queues stop messages to the Bluetooth and streaming threads before
 * quitting all four loopers.
 */
package pl.dranotra.dranotra.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import java.util.HashMap;

import pl.dranotra.dranotra.R;
import pl.dranotra.dranotra.core.Constants;
import pl.dranotra.dranotra.core.InterMsgDispatcher;
import pl.dranotra.dranotra.core.UnityBridgeActivity;
import pl.dranotra.dranotra.threads.BluetoothHandlerThread;
import pl.dranotra.dranotra.threads.ImuCalibHandlerThread;
import pl.dranotra.dranotra.threads.StreamingHandlerThread;

public class ImuCalibrationService extends Service {
    private static final String TAG = "ImuCalibrationService";
    private StreamingHandlerThread streamingHandlerThread;
    private ImuCalibHandlerThread imuCalibHandlerThread;
    private BluetoothHandlerThread bluetoothHandlerThread;
    private HashMap<Integer, Handler> threadsHandlers;
    private InterMsgDispatcher interMsgDispatcher;

    @Override
    public void onCreate() {
        super.onCreate();
        MainService.createNotificationChannel(this);

        threadsHandlers = new HashMap<>();
        streamingHandlerThread = new StreamingHandlerThread();
        streamingHandlerThread.setAcceptFrontendWorkCommands(true);

        imuCalibHandlerThread = new ImuCalibHandlerThread();
        bluetoothHandlerThread = new BluetoothHandlerThread(this,
                Constants.ServiceType.CALIBRATION_SERVICE);

        streamingHandlerThread.start();
        imuCalibHandlerThread.start();
        bluetoothHandlerThread.start();
        // The one-second pause gives the new threads time before their handlers are read below; it
        // blocks onCreate, which runs on the main thread.
        SystemClock.sleep(1000);

        // Register each thread's handler under its message tag for the dispatcher
        threadsHandlers.put(Constants.STREAMING_THREAD.ID, streamingHandlerThread.getHandler());
        threadsHandlers.put(Constants.IMU_CALIB_THREAD.ID, imuCalibHandlerThread.getHandler());
        threadsHandlers.put(Constants.BT_THREAD.ID, bluetoothHandlerThread.getHandler());
        interMsgDispatcher = new InterMsgDispatcher(threadsHandlers);
        interMsgDispatcher.start();
        // Same pause for the dispatcher before its handler is read and handed out.
        SystemClock.sleep(1000);

        // The dispatcher needed the threads' handlers first, so the threads receive its handler
        // only now, closing the loop.
        streamingHandlerThread.setDispatcherHandler(interMsgDispatcher.getHandler());
        imuCalibHandlerThread.setDispatcherHandler(interMsgDispatcher.getHandler());
        bluetoothHandlerThread.setDispatcherHandler(interMsgDispatcher.getHandler());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stop main service
        stopService(new Intent(this, MainService.class));

        Intent unityActIntent = new Intent(this, UnityBridgeActivity.class);
        // Tapping the notification opens UnityBridgeActivity; FLAG_IMMUTABLE is required for
        // PendingIntents on Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, unityActIntent, PendingIntent.FLAG_IMMUTABLE);

        // The channel is created in onCreate.
        Notification mainNotification =
                new NotificationCompat.Builder(this, Constants.NOTIFICATION.CHANNEL_ID)
                        .setContentTitle(getText(R.string.notificationContentTitle))
                        .setContentText(getText(R.string.notificationCalibrationContentText))
                        .setSmallIcon(R.drawable.ic_tractor_notif)
                        .setContentIntent(pendingIntent)
                        .build();

        // Run as a foreground service
        startForeground(Constants.NOTIFICATION.ID, mainNotification);
        // The request goes to the dispatcher, not straight to the streaming thread; each further
        // onStartCommand call sends another such request.
        interMsgDispatcher.getHandler().obtainMessage(Constants.STREAMING_THREAD.START_TCP_SERVER).sendToTarget();
        // If the system kills the service, it is not recreated with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stop imu streaming
        bluetoothHandlerThread.getHandler().obtainMessage(Constants.BT_THREAD.STOP_THIS).sendToTarget();
        // The stop messages are queued before quitSafely, which still delivers messages already
        // due, so both threads handle their stop before their loopers end.
        streamingHandlerThread.getHandler().obtainMessage(Constants.STREAMING_THREAD.STOP_THIS).sendToTarget();
        super.onDestroy();
        bluetoothHandlerThread.quitSafely();
        imuCalibHandlerThread.quitSafely();
        streamingHandlerThread.quitSafely();
        interMsgDispatcher.quitSafely();
        // Clearing the map drops its references to the old thread handlers, which were shared with
        // the dispatcher.
        threadsHandlers.clear();

        bluetoothHandlerThread = null;
        imuCalibHandlerThread = null;
        streamingHandlerThread = null;
        interMsgDispatcher = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service does not support binding and is driven only by start and stop intents.
        return null;
    }
}
