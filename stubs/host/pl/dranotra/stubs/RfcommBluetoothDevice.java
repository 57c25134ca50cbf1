/*
 * Part of the host: Robolectric's BluetoothDevice shadow, with the RFCOMM sockets that the app
 * opens handed to the stand-in of the device at that address (GnssReceiverUnit), which then plays
 * the device's end of the link.
 */
package pl.dranotra.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class RfcommBluetoothDevice extends ShadowBluetoothDevice {

    private static final Map<String, Consumer<BluetoothSocket>> endpoints = new ConcurrentHashMap<>();

    @RealObject
    private BluetoothDevice realDevice;

    static void listen(String address, Consumer<BluetoothSocket> endpoint) {
        endpoints.put(address, endpoint);
    }

    static void stopListening(String address) {
        endpoints.remove(address);
    }

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        super.createRfcommSocketToServiceRecord(uuid); // Robolectric's checks
        // Robolectric hands out one socket for every device; each connection gets its own here.
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        Consumer<BluetoothSocket> endpoint = endpoints.get(realDevice.getAddress());
        if (endpoint != null) endpoint.accept(socket);
        return socket;
    }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        // The insecure request yields the same kind of socket as the secure one, unlike Android,
        // where it opens an unauthenticated, unencrypted link.
        return createRfcommSocketToServiceRecord(uuid);
    }
}
