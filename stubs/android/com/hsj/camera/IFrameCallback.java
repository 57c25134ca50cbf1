/*
 * Stand-in for the USB UVC camera library's frame callback (the library is not served by any
 * registry here).
 */
package com.hsj.camera;

import java.nio.ByteBuffer;

public interface IFrameCallback {
    void onFrame(ByteBuffer frame);
}
