/*
 * Part of the host: Robolectric's BLE scanner shadow, each instance kept in a list, so that
 * BluetoothRadio answers the scans of every scanner the app holds (the app keeps the first one it
 * gets for as long as its classes live).
 */
package pl.dranotra.stubs;

import android.bluetooth.le.BluetoothLeScanner;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

@Implements(BluetoothLeScanner.class)
public class RegisteredBluetoothLeScanner extends ShadowBluetoothLeScanner {

    static final Set<ShadowBluetoothLeScanner> SCANNERS = ConcurrentHashMap.newKeySet();

    public RegisteredBluetoothLeScanner() {
        SCANNERS.add(this);
    }
}
