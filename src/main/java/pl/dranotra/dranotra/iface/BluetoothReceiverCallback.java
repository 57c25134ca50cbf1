package pl.dranotra.dranotra.iface;

import pl.dranotra.dranotra.ubx.UBXFrame;

/**
 * Results from Bluetooth drivers. SwitchReceiver posts its connect and disconnect results here
 * through a Handler.
 */
public interface BluetoothReceiverCallback {
    void onConnectResult(String command, String info, String mac, Boolean result);

    void onDisconnectResult(String command, String info, String mac, Boolean result);

    void onSteerDataUpdate();

    void onImuDataUpdate(String value);

    void onDataAvailable(String value);

    void onUbxDataAvailable(UBXFrame ubxFrame);

    void onSteerStatusUpdate();
}
