/*
 * Stand-in for the USB UVC camera library's camera (the library is not served by any registry
 * here, and the camera is a device): a virtual camera that, once its preview has started, delivers
 * RGB565 frames (width x height x 2 bytes) to the frame callback on a thread of its own until
 * stopped or destroyed. Each frame is a solid colour that changes from frame to frame.
 */
package com.hsj.camera;

import java.nio.ByteBuffer;
import java.util.List;

public class UVCCamera {

    private static final int FRAME_INTERVAL_MS = 66;
    private static final List<Size> SUPPORTED = List.of(new Size(1280, 720), new Size(640, 480), new Size(320, 240));

    private USBMonitor.UsbControlBlock ctrlBlock;
    private volatile int width;
    private volatile int height;
    private IFrameCallback frameCallback;
    private Thread previewThread;

    public synchronized void open(USBMonitor.UsbControlBlock ctrlBlock) {
        if (ctrlBlock == null) throw new IllegalStateException("no control block");
        this.ctrlBlock = ctrlBlock;
    }

    public List<Size> getSupportedSizeList() {
        return SUPPORTED;
    }

    public void setPreviewSize(int width, int height) {
        setPreviewSize(width, height, 1);
    }

    /** Mode 0 is YUYV, 1 is MJPEG; the virtual camera gives every supported size in both. */
    public synchronized void setPreviewSize(int width, int height, int mode) {
        if (ctrlBlock == null) throw new IllegalStateException("camera not open");
        if (mode != 0 && mode != 1) throw new IllegalArgumentException("unknown mode " + mode);
        for (Size size : SUPPORTED) {
            if (size.width == width && size.height == height) {
                this.width = width;
                this.height = height;
                return;
            }
        }
        throw new IllegalArgumentException("unsupported size " + width + "x" + height);
    }

    /**
     * The pixel format is ignored, so frames are always RGB565, whereas the library converts each
     * frame to the format asked for.
     */
    public synchronized void setFrameCallback(IFrameCallback callback, int pixelFormat) {
        this.frameCallback = callback;
    }

    /**
     * The frames come from a daemon thread of this class every 66 ms; nothing is read from a
     * device.
     */
    public synchronized void startPreview() {
        if (ctrlBlock == null) throw new IllegalStateException("camera not open");
        if (previewThread != null) return;
        previewThread = new Thread(this::deliverFrames, "UVCCameraPreview");
        previewThread.setDaemon(true);
        previewThread.start();
    }

    public synchronized void destroy() {
        if (previewThread != null) previewThread.interrupt();
        previewThread = null;
        ctrlBlock = null;
    }

    private void deliverFrames() {
        short colour = 0;
        while (!Thread.currentThread().isInterrupted()) {
            IFrameCallback callback = frameCallback;
            if (callback != null && width > 0) {
                ByteBuffer frame = ByteBuffer.allocateDirect(width * height * 2);
                while (frame.hasRemaining()) frame.putShort(colour);
                frame.rewind();
                callback.onFrame(frame);
                colour += 0x0841;
            }
            try {
                Thread.sleep(FRAME_INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
