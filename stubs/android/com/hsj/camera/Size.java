/*
 * Stand-in for the USB UVC camera library's preview size (the library is not served by any
 * registry here).
 */
package com.hsj.camera;

public class Size {
    public final int width;
    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
