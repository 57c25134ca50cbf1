/*
 * Callback contract through which Bluetooth drivers report connect and disconnect results and new
 * steering, IMU, text and UBX data; SwitchReceiver posts its connection events through it.
 */
package pl.dranotra.dranotra.iface;

import pl.dranotra.dranotra.ubx.UBXFrame;

public interface BluetoothReceiverCallback {
    void onConnectResult(String eventName, String deviceName, String mac, Boolean result);

    void onDisconnectResult(String eventName, String deviceName, String mac, Boolean result);

    void onSteerDataUpdate();

    void onImuDataUpdate(String deviceName);

    void onDataAvailable(String data);

    void onUbxDataAvailable(UBXFrame ubxFrame);

    void onSteerStatusUpdate();
}
