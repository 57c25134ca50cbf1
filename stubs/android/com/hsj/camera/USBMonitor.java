/*
 * Stand-in for the USB UVC camera library's USB monitor (the library is not served by any
 * registry here, and the camera is a device). It stands for one UVC camera plugged in: register()
 * attaches it through the listener when it matches the filter, hasPermission() answers whether
 * the user has granted access, and requestPermission() grants it and connects the camera.
 */
package com.hsj.camera;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbDevice;

import java.util.ArrayList;
import java.util.List;

public class USBMonitor {

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDetach(UsbDevice device);

        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        void onCancel(UsbDevice device);
    }

    public static final class UsbControlBlock {
        private final UsbDevice device;

        UsbControlBlock(UsbDevice device) {
            this.device = device;
        }

        public UsbDevice getDevice() {
            return device;
        }
    }

    /** The plugged-in camera: a UVC device (miscellaneous class, IAD). */
    static final UsbDevice CAMERA = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1d6b, 0x0102,
            239, 2, 1, "Virtual", "UVC Camera", "1.0", new UsbConfiguration[0], "0001",
            false, false, false, false, true).build(new IUsbSerialReader.Stub() {
                @Override
                public String getSerial(String packageName) {
                    return "0001";
                }
            });

    private final OnDeviceConnectListener listener;
    private final List<DeviceFilter> filters = new ArrayList<>();
    private boolean permissionGranted = false;
    private boolean registered = false;
    private UsbControlBlock ctrlBlock;

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        this.listener = listener;
    }

    public void setDeviceFilter(List<DeviceFilter> deviceFilters) {
        filters.clear();
        filters.addAll(deviceFilters);
    }

    /**
     * Attaches the one fixed CAMERA at once if any filter matches it, where the library watches
     * the system's USB devices; with no filters set, nothing is ever attached.
     */
    public synchronized void register() {
        if (registered) return;
        registered = true;
        for (DeviceFilter filter : filters) {
            if (filter.matches(CAMERA)) {
                listener.onAttach(CAMERA);
                return;
            }
        }
    }

    public synchronized void unregister() {
        if (!registered) return;
        registered = false;
        if (ctrlBlock != null) listener.onDisconnect(CAMERA, ctrlBlock);
        ctrlBlock = null;
    }

    public synchronized void destroy() {
        unregister();
    }

    public boolean hasPermission(UsbDevice device) {
        return permissionGranted && CAMERA.equals(device);
    }

    /**
     * Grants access at once and connects, where the library asks the user through Android's
     * permission dialog; an unregistered monitor or any other device gets onCancel instead.
     */
    public synchronized void requestPermission(UsbDevice device) {
        if (!registered || !CAMERA.equals(device)) {
            listener.onCancel(device);
            return;
        }
        permissionGranted = true;
        listener.onConnect(device, openDevice(device), true);
    }

    public synchronized UsbControlBlock openDevice(UsbDevice device) {
        if (!permissionGranted || !CAMERA.equals(device)) throw new SecurityException("no permission for " + device);
        ctrlBlock = new UsbControlBlock(device);
        return ctrlBlock;
    }
}
