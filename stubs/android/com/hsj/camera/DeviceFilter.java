/*
 * Stand-in for the USB UVC camera library's device filter (the library is not served by any
 * registry here). It matches a USB device on its vendor, product, class, subclass and protocol;
 * -1 matches any value.
 */
package com.hsj.camera;

import android.hardware.usb.UsbDevice;

public class DeviceFilter {
    public final int vendorId;
    public final int productId;
    public final int deviceClass;
    public final int deviceSubclass;
    public final int deviceProtocol;

    /**
     * The three name arguments are dropped, unlike the library's filter, which also matches
     * manufacturer, product and serial names when they are given.
     */
    public DeviceFilter(int vendorId, int productId, int deviceClass, int deviceSubclass, int deviceProtocol,
                        String manufacturerName, String productName, String serialName) {
        this.vendorId = vendorId;
        this.productId = productId;
        this.deviceClass = deviceClass;
        this.deviceSubclass = deviceSubclass;
        this.deviceProtocol = deviceProtocol;
    }

    public boolean matches(UsbDevice device) {
        return (vendorId == -1 || vendorId == device.getVendorId())
                && (productId == -1 || productId == device.getProductId())
                && (deviceClass == -1 || deviceClass == device.getDeviceClass())
                && (deviceSubclass == -1 || deviceSubclass == device.getDeviceSubclass())
                && (deviceProtocol == -1 || deviceProtocol == device.getDeviceProtocol());
    }
}
