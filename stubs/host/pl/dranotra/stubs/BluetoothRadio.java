/*
 * Stand-in for the air around the tablet, through Robolectric's Bluetooth shadows: while the app
 * runs a BLE scan, the BLE unit stand-ins in range answer it with their RSSI; while the app runs a
 * classic discovery, Android's broadcasts go out (ACTION_DISCOVERY_STARTED, ACTION_FOUND with
 * EXTRA_DEVICE and EXTRA_RSSI for each receiver in range, ACTION_DISCOVERY_FINISHED when the
 * discovery ends or is cancelled). Scan results and broadcasts are delivered on the main thread,
 * as Android delivers them. Bonded receivers are the adapter's bonded devices.
 */
package pl.dranotra.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

public class BluetoothRadio implements AutoCloseable {

    /** How long a classic discovery runs before it ends by itself. */
    public static final long DISCOVERY_MS = 1500;

    private final Context context;
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<BleUnit> bleUnits = new CopyOnWriteArrayList<>();
    private final List<GnssReceiverUnit> receivers = new CopyOnWriteArrayList<>();
    private final Set<ScanCallback> answered = new HashSet<>();
    private final Thread ticker;
    private volatile boolean running = true;
    private long discoveryStartedAt = -1;

    public BluetoothRadio(Context context) {
        this.context = context;
        // The tablet's Bluetooth is on.
        shadowOf(adapter).setEnabled(true);
        ticker = new Thread(this::run, "BluetoothRadio");
        ticker.setDaemon(true);
        ticker.start();
    }

    public BleUnit add(BleUnit unit) {
        bleUnits.add(unit);
        return unit;
    }

    public GnssReceiverUnit add(GnssReceiverUnit receiver) {
        receivers.add(receiver);
        Set<BluetoothDevice> bonded = new HashSet<>();
        for (GnssReceiverUnit r : receivers) if (r.bonded) bonded.add(r.device);
        shadowOf(adapter).setBondedDevices(bonded);
        return receiver;
    }

    private void run() {
        while (running) {
            try {
                answerScans();
                runDiscovery();
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                // the app's Bluetooth state changed under the tick; try again next tick
            }
        }
    }

    private void answerScans() {
        Set<ScanCallback> active = new HashSet<>();
        for (ShadowBluetoothLeScanner scanner : RegisteredBluetoothLeScanner.SCANNERS) {
            active.addAll(scanner.getScanCallbacks());
        }
        answered.retainAll(active);
        for (ScanCallback callback : active) {
            // Each scan callback gets each unit's result once for as long as it stays registered,
            // unlike Android, which keeps reporting every advertisement it hears under
            // CALLBACK_TYPE_ALL_MATCHES.
            if (!answered.add(callback)) continue;
            List<ScanResult> results = new ArrayList<>();
            for (BleUnit unit : bleUnits) {
                // The scan record is null here, so a result carries no advertised data, unlike
                // Android's results, which carry the parsed advertisement.
                results.add(new ScanResult(unit.device, null, unit.rssi, System.nanoTime()));
            }
            main.post(() -> {
                for (ScanResult result : results) callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            });
        }
    }

    private void runDiscovery() {
        long now = System.currentTimeMillis();
        if (discoveryStartedAt < 0 && adapter.isDiscovering()) {
            discoveryStartedAt = now;
            List<Intent> broadcasts = new ArrayList<>();
            broadcasts.add(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
            for (GnssReceiverUnit r : receivers) {
                broadcasts.add(new Intent(BluetoothDevice.ACTION_FOUND)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, r.device)
                        .putExtra(BluetoothDevice.EXTRA_NAME, r.device.getName())
                        .putExtra(BluetoothDevice.EXTRA_RSSI, r.rssi));
            }
            main.post(() -> broadcasts.forEach(context::sendBroadcast));
        } else if (discoveryStartedAt >= 0 && (!adapter.isDiscovering() || now - discoveryStartedAt > DISCOVERY_MS)) {
            discoveryStartedAt = -1;
            adapter.cancelDiscovery();
            main.post(() -> context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)));
        }
    }

    @Override
    public void close() {
        running = false;
        ticker.interrupt();
        for (GnssReceiverUnit r : receivers) RfcommBluetoothDevice.stopListening(r.device.getAddress());
    }
}
