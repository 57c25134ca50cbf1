/*
 * Watches for USB video devices, opens a matching camera, keeps its latest frame for readers and
 * records frames into rotating video files. All state is static: the constructor only stores the
 * Context, which create() needs to check the camera permission and register the USB monitor. When
 * a device attaches or connects, the listener opens the camera, sets the preview size and frame
 * callback, and starts recording. Each frame is copied under a lock and, while recording,
 * converted, time-stamped and written; files rotate every ten minutes, and the oldest entry is
 * removed before a new file once the directory reaches its size limit.
 */
package pl.dranotra.dranotra.misc;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.icu.text.SimpleDateFormat;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.hsj.camera.DeviceFilter;
import com.hsj.camera.IFrameCallback;
import com.hsj.camera.USBMonitor;
import com.hsj.camera.UVCCamera;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.videoio.VideoWriter;
import org.opencv.videoio.Videoio;

public class UsbCamManager {
    private static final String TAG = "UsbCamManager";

    private static Context mContext;
    private static final int DEFAULT_WIDTH = 1280;
    private static final int DEFAULT_HEIGHT = 720;
    /**
     * Width and height used for every preview-size request, each new writer and the bitmap built
     * per frame; setSupportedResolution changes them.
     */
    private static int mFrameHeight = DEFAULT_HEIGHT;
    private static int mFrameWidth = DEFAULT_WIDTH;

    private static final String VIDEO_SUBDIR = "AppUsbVideo";
    /**
     * Directory under the external storage root that holds the recordings; generateFilepath
     * creates it when needed and the size check walks it.
     */
    private static File mVideoDirPath = new File(Environment.getExternalStorageDirectory(), VIDEO_SUBDIR);
    private static final String VIDEO_EXTENSION = ".mp4";
    /**
     * 20 * 1024^3 = 21,474,836,480 bytes; the long suffixes keep the product from overflowing int.
     */
    private static final long VIDEO_DIR_LIMIT = 20L * 1024L * 1024L * 1024L;
    /**
     * Limit in seconds, 10 * 60 = 600, compared against elapsed milliseconds divided by 1000.
     */
    private static final long VIDEO_TIME_LIMIT = 10 * 60L;

    private static VideoWriter mVideoWriter;
    /**
     * Checked by the frame callback before writing each frame; set by startRecording and cleared
     * by stopRecording.
     */
    static boolean recording = false;
    /**
     * Wall-clock milliseconds when the current file was opened, used by keepVideoMaxTime to decide
     * when to rotate.
     */
    static long recordingStartTs = 0;

    static boolean mFlipHorizontally = false;
    static boolean mFlipVertically = false;

    private static UVCCamera uvcCamera;
    private static USBMonitor usbMonitor;
    private static final List<DeviceFilter> deviceFilters = List.of(
            new DeviceFilter(-1, -1, 239, 2, 1, "", "", ""));
    // Latest frame delivered by the camera callback
    private static byte[] mCameraFrame = new byte[]{};
    private static final Object mFrameLock = new Object();
    private static final IFrameCallback mIFrameCallback = new IFrameCallback() {
        @Override
        public void onFrame(ByteBuffer frame) {
            int len = frame.capacity();
            synchronized (mFrameLock) {
                // A new array is allocated per frame instead of overwriting the old one, so an
                // array already returned by getCameraFrame never changes under its reader.
                mCameraFrame = new byte[len];
                frame.get(mCameraFrame);
            }

            // Writing happens after the lock is released, and keepVideoMaxTime may close this file
            // and open the next within the same callback.
            if(recording) {
                recordFrame();
                keepVideoMaxTime();
            }
        }
    };

    private static boolean checkPermissionGranted() {
        return ContextCompat.checkSelfPermission(mContext,Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    static USBMonitor.OnDeviceConnectListener onDeviceConnectListener = new USBMonitor.OnDeviceConnectListener() {

        @Override
        public void onAttach(UsbDevice usbDevice) {
            Log.d(TAG, "USB camera: ATTACH");
            if ((usbMonitor == null) || (usbDevice == null)) {
                return;
            }
            // Without permission only a request is made; this method opens nothing further for the
            // device.
            if (usbMonitor.hasPermission(usbDevice)) {
                try {
                    USBMonitor.UsbControlBlock ctrlBlock = usbMonitor.openDevice(usbDevice);
                    UVCCamera camera = new UVCCamera();
                    camera.open(ctrlBlock);
                    try {
                        // Tries mode 1 first, then 0. If both are rejected, the camera is destroyed,
                        // uvcCamera keeps its previous value and no frame callback is set.
                        camera.setPreviewSize(mFrameWidth, mFrameHeight, 1);
                    }
                    catch(IllegalArgumentException e1) {
                        try {
                            camera.setPreviewSize(mFrameWidth, mFrameHeight, 0);
                        }
                        catch(IllegalArgumentException e2) {
                            camera.destroy();
                            return;
                        }
                    }
                    // Assigned only after a preview size was accepted, so a failed setup never
                    // replaces the current camera.
                    uvcCamera = camera;
                    uvcCamera.setFrameCallback(mIFrameCallback, 2);
                    uvcCamera.startPreview();
                    startRecording();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                usbMonitor.requestPermission(usbDevice);
            }
        }

        @Override
        public void onDetach(UsbDevice usbDevice) {
            Log.d(TAG, "USB camera: DETACH");
            if (uvcCamera != null) {
                uvcCamera.destroy();
                uvcCamera = null;
            }
            // Cleared so readers get an empty array rather than the last image of the removed
            // camera.
            mCameraFrame = new byte[]{};
        }

        @Override
        public void onConnect(UsbDevice usbDevice, USBMonitor.UsbControlBlock usbControlBlock, boolean b) {
            try {
                UVCCamera camera = new UVCCamera();
                camera.open(usbControlBlock);
                try {
                    camera.setPreviewSize(mFrameWidth, mFrameHeight, 1);
                }
                catch(IllegalArgumentException e1) {
                    try {
                        camera.setPreviewSize(mFrameWidth, mFrameHeight, 0);
                    }
                    catch(IllegalArgumentException e2) {
                        camera.destroy();

                        return;
                    }
                }
                uvcCamera = camera;

                uvcCamera.setFrameCallback(mIFrameCallback, 2);
                uvcCamera.startPreview();
                startRecording();
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public void onDisconnect(UsbDevice usbDevice, USBMonitor.UsbControlBlock usbControlBlock) {

        }

        @Override
        public void onCancel(UsbDevice usbDevice) {

        }
    };

    public UsbCamManager(Context context) {
        mContext = context;
    }

    /**
     * Returns a new list, empty when f is null, missing or not a directory; for a directory it
     * holds every direct entry, subdirectories included, followed by each subdirectory's contents
     * gathered depth first.
     */
    public static List<File> getFilesList(File f) {
        //Iterate for each file in root folder
        List<File> l = new LinkedList<>();
        // If folder then loop it's files and register files recursively
        if (f != null && f.exists() && f.isDirectory()) {
            File[] entries = f.listFiles();
            List<File> files = new ArrayList<>(Arrays.asList(entries));
            for (File entry : entries) {
                if(entry.isDirectory()){
                    // this is only necessary if there is recursive folder
                    files.addAll(getFilesList(entry));
                }
            }
            return files;
        }
        return l;
    }

    public static long getVideoDirSize() {
        // Sums File.length over every listed entry, nested ones included; with no directory the
        // result is 0.
        List<File> files = getFilesList(mVideoDirPath);
        long size = 0;
        for (File file : files) {
            size += file.length();
        }
        return size;
    }
    public static File getOldestVideoFile() {
        List<File> files = getFilesList(mVideoDirPath);
        long oldest = Long.MAX_VALUE;
        File oldestFile = null;
        for (File file : files) {
            long lastmodify = file.lastModified();
            // Strict comparison keeps the first entry on ties; with an empty list the result is
            // null.
            if (lastmodify < oldest) {
                oldest = lastmodify;
                oldestFile = file;
            }
        }
        return oldestFile;
    }

    private static String generateFilepath() {
        // Create dir if does not exist
        try {
            // Succeeds without change when the directory exists; a failure is rethrown unchecked
            // and ends the caller's recording start.
            java.nio.file.Files.createDirectories(mVideoDirPath.toPath());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // Format the current date, using a pattern, and the current locale
        String str = (new SimpleDateFormat("yyyyMMdd_HHmmss")).format(new Date());
        // The name is the local start time to the second plus .mp4, so file names sort in time
        // order.
        String path = new File(mVideoDirPath, str + VIDEO_EXTENSION).getAbsolutePath();
        Log.d(TAG, "New video created: " + path);
        return path;
    }
    private static void startRecording() {
        if (uvcCamera == null) return; // Cam not exists
        // Space is checked before the new file is opened, so the file about to be written cannot
        // be the one deleted.
        manageOldestFiles();
        // H.264 at 15 frames per second with the current frame size; the final true makes the
        // writer expect three-channel color frames, which recordFrame supplies.
        mVideoWriter = new VideoWriter(generateFilepath(), Videoio.CAP_ANDROID,
                VideoWriter.fourcc('H', '2', '6', '4'), 15,
                new Size(mFrameWidth, mFrameHeight), true);

        recording = true;
        // Taken after the writer opens, so the ten-minute window counts from the file's creation.
        recordingStartTs =  System.currentTimeMillis();
    }
    private static void stopRecording() {
        // Release is what closes the file; a second call does nothing because recording is cleared
        // first.
        if (recording && mVideoWriter != null) {
            recording = false;
            mVideoWriter.release();
        }
    }

    private static void addTimestampOverlay(Mat image) {
        String dateTime = (new SimpleDateFormat("dd.MM.yyyy HH:mm:ss")).format(new Date());
        // Drawn after the BGR conversion, so Scalar(0, 0, 255) is red; the text baseline sits 25
        // pixels down and 10 pixels in from the top-left corner.
        Imgproc.putText(image, dateTime, new Point(10, 25), Imgproc.FONT_HERSHEY_SIMPLEX, 0.8,
                new Scalar(0, 0, 255, 255), 2);
    }

    private static void recordFrame() {
        if (mVideoWriter != null && mVideoWriter.isOpened()) {
            // RGB_565 takes two bytes per pixel, so the latest frame must hold at least
            // width*height*2 bytes, for example 1280*720*2 = 1,843,200, or copyPixelsFromBuffer
            // throws.
            Bitmap bm = Bitmap.createBitmap(mFrameWidth, mFrameHeight, Bitmap.Config.RGB_565);
            bm.copyPixelsFromBuffer(ByteBuffer.wrap(mCameraFrame));
            Mat mat = new Mat(bm.getHeight(), bm.getWidth(), CvType.CV_8UC3);
            // bitmapToMat yields a four-channel RGBA Mat regardless of the type mat was created
            // with, which is why the later conversion starts from RGBA.
            Utils.bitmapToMat(bm, mat);

            // Flip image if macro enabled
            if(mFlipHorizontally) Core.flip(mat, mat, 1);
            // Flip code 1 mirrors around the vertical axis and 0 around the horizontal one; with
            // both set the image ends up turned by 180 degrees.
            if(mFlipVertically) Core.flip(mat, mat, 0);

            // Convert to OpenCV's color scheme
            Imgproc.cvtColor(mat, mat, Imgproc.COLOR_RGBA2BGR);
            addTimestampOverlay(mat);
            mVideoWriter.write(mat);
        }
    }

    private static void keepVideoMaxTime() {
        long current_ts = System.currentTimeMillis();
        // Example: started at 0 ms, now 599,999 ms gives 599 seconds and no rotation; at 600,000
        // ms it gives 600 and the file rotates.
        long time_delta = current_ts - recordingStartTs;

        // Do nothing if recording time did not exceed VIDEO_TIME_LIMIT seconds
        if(time_delta/1000 < VIDEO_TIME_LIMIT) return;
        // Stop comes before start so the finished file is released before a new writer replaces
        // the field.
        stopRecording();
        startRecording();
    }
    private static void manageOldestFiles() {
        long dir_size = getVideoDirSize();
        Log.i(TAG, "Video directory size: " + dir_size + " bytes");

        // Directory does not exceed the limit
        if(dir_size < VIDEO_DIR_LIMIT) { return; }

        // Delete the oldest video file if the the limit was reached
        File file = getOldestVideoFile();
        // One entry is removed per call; the next check happens when the next file starts.
        file.delete();
        Log.i(TAG, "Limit reached. Removing oldest video: " + file.getPath());
    }

    public static void setImageFlip(boolean flip_horizontally, boolean flip_vertically) {
        mFlipHorizontally = flip_horizontally;
        mFlipVertically = flip_vertically;
    }

    /**
     * Returns the array itself, not a copy; it is empty before any frame arrives and after detach
     * or destroy.
     */
    public static byte[] getCameraFrame() {
        synchronized (mFrameLock) {
            return mCameraFrame;
        }
    }

    public static void create() {
        if(!checkPermissionGranted()) {
            Log.e(TAG, "Permission for CAMERA is not granted!");
            return;
        }
        try {
            usbMonitor = new USBMonitor(mContext, onDeviceConnectListener);
            usbMonitor.setDeviceFilter(deviceFilters);
            usbMonitor.register();
        }
        catch (Exception exception){
            Log.e(TAG,exception.toString());
        }
    }

    public static void destroy() {
        // Recording stops first so the writer releases its file before the camera is torn down.
        stopRecording();
        try {
            if (uvcCamera != null) {
                uvcCamera.destroy();
            }
            if (usbMonitor != null) {
                usbMonitor.unregister();
            }
            if (uvcCamera != null) {
                uvcCamera.destroy();
            }
            if (usbMonitor != null) {
                usbMonitor.destroy();
            }
            uvcCamera = null;
            usbMonitor = null;
        }
        catch (IllegalStateException e){
            e.printStackTrace();
        }

        mCameraFrame = new byte[]{};
    }

    /**
     * Entries read "WIDTHxHEIGHT", for example "1280x720". Empty while no camera is attached.
     */
    public static List<String> getSupportedResolutions() {
            if (uvcCamera == null) return new ArrayList<>();
            List<com.hsj.camera.Size> list = uvcCamera.getSupportedSizeList();
            List<String> returnList = new ArrayList<>();
            for(int i = 0; i < list.size(); i++){
                returnList.add(list.get(i).width + "x" + list.get(i).height);
            }
            return returnList;
    }

    public static void setSupportedResolution(int width, int height) {
        // Stored before the camera check, so the size also applies to the next opened camera and
        // the next recording file, while a writer already open keeps its earlier size.
        mFrameWidth = width;
        mFrameHeight = height;
        if (uvcCamera == null) return; // no camera attached yet; the next attach uses the size
        try {
            uvcCamera.setPreviewSize(width, height);
        } catch (IllegalArgumentException e) {
            // A rejected size is only printed; the stored width and height keep the new values
            // anyway.
            e.printStackTrace();
        }
    }
}
