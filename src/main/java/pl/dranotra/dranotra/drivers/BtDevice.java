/*
 * Wraps a Bluetooth RFCOMM serial link to one remote device, identified by its MAC address, for
 * subclasses to build protocols on. A caller first connects in one of two ways: connectPaired
 * looks the MAC up among bonded devices and opens a secure socket, while connect bonds the given
 * device and opens an insecure one. Both go through socketCreateAndConnect. open must then be
 * called to fetch the socket's streams, after which read, readLine, write and purgeBuffer work on
 * them. close only drops the stream references and disconnect closes the socket, so both are
 * needed to end a session; one default adapter is cached in a static field shared by every
 * instance.
 */
package pl.dranotra.dranotra.drivers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

public abstract class BtDevice {

    /**
     * Used by connectPaired to find the device among bonded ones, so it must match the adapter's
     * address format exactly (String.equals, case-sensitive).
     */
    protected final String mac;
    /**
     * Stays null when the instance is built from a MAC string, in which case connect fails and
     * only connectPaired can be used.
     */
    protected final BluetoothDevice dev;

    private static final String TAG = "BtDevice";
    private static final UUID BT_SERIAL_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Static, so the first successful lookup in setBluetoothAdapter is reused by all instances for
     * the life of the process.
     */
    private static BluetoothAdapter bluetoothAdapter;

    /**
     * Non-null from a successful socket creation until disconnect; every I/O method checks it and
     * its connected state before touching the streams.
     */
    private BluetoothSocket mSocket = null;
    private OutputStream mOutputStream = null;
    private InputStream mInputStream = null;

    /**
     * Wraps mInputStream, so readLine and the byte reads share one stream; bytes buffered here are
     * no longer seen by read or available.
     */
    private BufferedReader mBufferedReader = null;

    /*
     * CONSTRUCTORS
     */

    public BtDevice(BluetoothDevice btdev) {
        this.mac = btdev.getAddress();
        this.dev = btdev;
    }

    public BtDevice(String mac) {
        this.mac = mac;
        this.dev = null;
    }

    /*
     * PUBLIC METHODS
     */

    public int connectPaired() {
        // Returns 0 on success and -1 on any failure (no adapter, missing permission, MAC not
        // bonded, socket error), logging the reason instead of throwing.
        if(!setBluetoothAdapter())
            return -1;

        BluetoothDevice btDevice;

        try {
            btDevice = findBtDeviceByMac(bluetoothAdapter.getBondedDevices(), mac);
        } catch(SecurityException e) {
            Log.w(TAG, "connectPaired: Bluetooth permissions not granted");
            return -1;
        }

        if (btDevice == null) {
            Log.w(TAG, "connectPaired: Device with MAC: " + this.mac + " is not paired");
            return -1;
        }

        // As in connect, a socket left from an earlier connection is closed first.
        if (mSocket != null) {
            this.disconnect();
        }

        // true selects the secure (authenticated) RFCOMM socket, unlike connect, which passes
        // false.
        if(!socketCreateAndConnect(btDevice,true)) {
            Log.e(TAG, "connectPaired: Cannot create and connect to BT Socket");
            return -1;
        }

        return 0;
    }

    public int connect() {
        Log.d(TAG, "connect: called for BtDevice");
        if(!setBluetoothAdapter()) {
            return -1;
        }
        // Only the BluetoothDevice constructor sets dev, so a MAC-only instance always gets -1
        // here.
        if (dev == null) {
            return -1;
        }

        if (mSocket != null) {
            this.disconnect();
        }

        try {
            // A failed bonding request only logs; the insecure socket is still attempted below.
            dev.createBond();
        } catch (SecurityException e) {
            Log.w(TAG, "connect: failed to bond:" + e.getMessage());
        }

        // false selects the insecure RFCOMM socket, matching the bonding attempt made just before.
        if(!socketCreateAndConnect(dev,false)) {
            Log.e(TAG, "connect: Cannot create and connect to BT Socket");
            return -1;
        }
        return 0;
    }

    public void disconnect() {
        Log.d(TAG, "disconnect: called for BtDevice");
        // Safe to call repeatedly: a second call finds mSocket null and returns.
        if(mSocket == null)
            return;

        try {
            mSocket.close();
        } catch (IOException e) {
            Log.w(TAG, "Error while closing socket: " + e.getMessage());
        }

        // Cleared even when close threw, so isConnected reports false and a later connect starts
        // from scratch; the stream fields are left as they are, and close is what drops them.
        mSocket = null;
    }

    public boolean isConnected() {
        if(mSocket == null)
            return false;

        // Reflects the state the socket reports, without testing the link by sending anything.
        return mSocket.isConnected();
    }

    /**
     * Static and independent of the cached adapter; it returns an empty list both when the device
     * has no adapter and when permission is refused, so callers cannot tell these apart.
     */
    public static ArrayList<BluetoothDevice> getBondedDevices() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            // No Bluetooth on this device, so nothing is bonded.
            return new ArrayList<>();
        }
        try {
            return new ArrayList<>(adapter.getBondedDevices());
        } catch(SecurityException e) {
            Log.w(TAG, "getBondedDevices: Bluetooth permissions not granted");
            return new ArrayList<>();
        }
    }

    /**
     * Must follow a successful connect; fetches both streams and builds the line reader, returning
     * false if the socket is missing, not connected, or its streams fail.
     */
    public boolean open() {
        Log.d(TAG, "open: called for BtDevice");
        if(mSocket == null) {
            Log.e(TAG, "Socket not created");
            return false;
        }

        if(!mSocket.isConnected()) {
            Log.w(TAG, "Socket not connected");
            return false;
        }

        try {
            mOutputStream = mSocket.getOutputStream();
            mInputStream = mSocket.getInputStream();
            mBufferedReader = new BufferedReader(new InputStreamReader(mInputStream));
        } catch (IOException e) {
            Log.e(TAG, "Socket error with I/O stream: " + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Only forgets the stream references; the socket stays open until disconnect.
     */
    public void close() {
        Log.d(TAG, "close: called for BtDevice");
        mBufferedReader = null;
        mOutputStream = null;
        mInputStream = null;
    }

    /*
     * Read one byte from input stream
     */
    public int read() throws IOException {
        if (this.mInputStream == null) {
            throw new IOException("input stream is null");
        }
        // Returns the next byte as 0..255, or -1 at end of stream, blocking until data arrives.
        return this.mInputStream.read();
    }

    /*
     * Get defined number of bytes from the serial port
     */
    public int read(byte[] buffer, int bytesExpected, int timeoutMs) throws IOException,InterruptedException {
        if (this.mSocket == null || this.mInputStream == null) {
            throw new IOException("NULL BT Socket or input stream");
        } else if (!this.mSocket.isConnected()) {
            throw new IOException("BT Socket is disconnected");
        }

        // If the requested data hasn't arrived yet,
        // we'll sleep for some time to make sure it is available,
        // then retrieve the number of bytes that fit into buffer

        int bytesAvail = this.mInputStream.available();
        // Waits at most once: with bytesExpected 100, 40 bytes available and timeoutMs 50, it
        // sleeps 50 ms and re-checks; if 70 are then available it reads 70, so callers must handle
        // short reads, including 0 when nothing arrived.
        if (bytesAvail < bytesExpected && timeoutMs != 0) {
            Thread.sleep(timeoutMs);
            bytesAvail = this.mInputStream.available();
        }
        // Reading only what available reports keeps the read from blocking for the rest of the
        // message.
        int bytesToRead = Math.min(bytesAvail, bytesExpected);
        return this.mInputStream.read(buffer, 0, bytesToRead);
    }

    /*
     * Return mac field
     */
    public String getMac() {
        return mac;
    }


    /*
     * Get line from the serial port. This is
     * equivalent to get string until "\n" char
     */
    public String readLine() {
        // Returns null both on an unusable socket and on an I/O error; a null from the reader
        // itself means end of stream.
        if (this.mSocket == null || this.mInputStream == null || this.mBufferedReader == null) {
            Log.e(TAG, "NULL BT Socket, input stream or buffered reader");
            return null;
        } else if (!this.mSocket.isConnected()) {
            Log.e(TAG, "BT Socket is disconnected");
            return null;
        }
        try {
            if (null != this.mBufferedReader) {
                return this.mBufferedReader.readLine();
            }
            return "";
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /*
     * Write data to the serial port. Returns number of
     * bytes successfully written to port.
     */
    public int write(byte[] payload) {
        if (this.mSocket == null || this.mOutputStream == null) {
            Log.e(TAG, "NULL BT Socket or output stream");
            return -1;
        }
        if (!this.mSocket.isConnected()) {
            Log.e(TAG, "BT Socket is disconnected");
            return -1;
        }
        try {
            // On success the whole array is reported as written, since OutputStream.write either
            // writes everything or throws.
            this.mOutputStream.write(payload);
            return payload.length;
        } catch (IOException e) {
            Log.e(TAG, "Write error: " + e.getMessage());
        }
        return -1;
    }

    /**
     * Discards only the bytes already available at this moment; data still in transit arrives
     * afterwards.
     */
    public void purgeBuffer() {
        if (this.mSocket == null || this.mInputStream == null) {
            Log.e(TAG, "NULL BT Socket or input stream");
            return;
        } else if (!this.mSocket.isConnected()) {
            Log.e(TAG, "BT Socket is disconnected");
            return;
        }

        try {
            int availableBytes = this.mInputStream.available();
            // skip may discard fewer bytes than requested, and its return value is not checked.
            this.mInputStream.skip(availableBytes);
        } catch (IOException e) {
            Log.e(TAG, "Buffer purge error: " + e.getMessage());
        }
    }

    /*
     * PRIVATE METHODS
     */

    private BluetoothDevice findBtDeviceByMac(Set<BluetoothDevice> devices, String searchedMac) {
        // Linear scan returning the first bonded device whose address equals the searched MAC, or
        // null if none does.
        for (BluetoothDevice dev : devices) {
            if (dev.getAddress().equals(searchedMac)) {
                return dev;
            }
        }
        return null;
    }

    /**
     * Returns false only when the platform has no default adapter; once an adapter is found it is
     * kept and later calls return true at once.
     */
    private boolean setBluetoothAdapter() {
        if(bluetoothAdapter == null) {
            // get the default Bluetooth adapter
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                Log.e(TAG, "Can't get default Bluetooth adapter");
                return false;
            }
        }
        return true;
    }

    private boolean socketCreateAndConnect(BluetoothDevice btDevice, Boolean secure) {
        try {
            // Both branches open the socket to the same fixed service UUID; only the security
            // level differs.
            if(secure) {
                mSocket = btDevice.createRfcommSocketToServiceRecord(BT_SERIAL_UUID);
            } else {
                mSocket = btDevice.createInsecureRfcommSocketToServiceRecord(BT_SERIAL_UUID);
            }
        } catch (IOException e) {
            Log.e(TAG, "Error while creating Rfcomm Socket: " + e.getMessage());
            return false;
        } catch (SecurityException e) {
            Log.e(TAG, "socketCreateAndConnect: Bluetooth permissions not granted");
            return false;
        }

        try{
            // Discovery is cancelled before connecting because an ongoing scan can slow or break
            // the connection attempt.
            bluetoothAdapter.cancelDiscovery();
        } catch(SecurityException e) {
            // a failed discovery cancellation is ignored
        }
        try {
            // Blocking call; on failure mSocket keeps the unconnected socket, so isConnected
            // returns false until the next disconnect or connect.
            mSocket.connect();
        } catch (IOException e) {
            Log.e(TAG, "Error while connecting to Rfcomm Socket: " + e.getMessage());
            return false;
        }
        catch (SecurityException e) {
            Log.e(TAG, "socketCreateAndConnect: Bluetooth permissions not granted");
            return false;
        }
        return true;
    }
}
