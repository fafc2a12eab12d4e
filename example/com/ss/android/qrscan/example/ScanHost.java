/*
 * The start: plays the host app and the device under Robolectric. A plain host Activity gets the
 * QR service through ServiceManager and starts a scan; the scan screen opens with the camera
 * permission granted and its preview surface ready; the camera hands over preview frames that show
 * a QR code of the text given on the command line; what the callback received is printed.
 *
 * mvn -q test-compile exec:exec -Dscan.text="hello"
 */
package com.ss.android.qrscan.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.RuntimeEnvironment;

import com.android.bytedance.qrscan.barcodescanner.BarcodeView;
import com.bytedance.news.common.service.manager.ServiceManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ss.android.qrscan.R;
import com.ss.android.qrscan.api.IQrManagerDepend;
import com.ss.android.qrscan.barcodescanner.CaptureActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

public class ScanHost {

    /**
     * Runs the Host test in-process with JUnitCore and turns its outcome into the exit status: 0
     * when it passed and 1 otherwise, with each failure's stack trace on standard error.
     */
    public static void main(String[] args) {
        // The text reaches the test through a system property because JUnitCore builds the test
        // class itself and passes it no arguments.
        System.setProperty("scan.text", args.length > 0 ? args[0] : "hello");
        org.junit.runner.Result result = JUnitCore.runClasses(Host.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Host {
        @Test
        public void scan() throws Exception {
            String text = System.getProperty("scan.text");
            // The device: one back camera, and the user allows it.
            Camera.CameraInfo info = new Camera.CameraInfo();
            // One back-facing camera at index 0, mounted at 90 degrees; CameraSession opens the
            // first back camera, so this is the one it gets.
            info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            info.orientation = 90;
            ShadowCamera.addCameraInfo(0, info);
            // Opening camera 0 here only reaches its shadow parameters so that a 640x480 preview
            // size can be offered; the loop reads whichever size the session finally set.
            Camera.Parameters parameters = Camera.open(0).getParameters();
            shadowOf(parameters).addSupportedPreviewSize(640, 480);
            Application app = RuntimeEnvironment.getApplication();
            // Granted up front so the capture screen finds the camera permission already held.
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

            // The host: a plain activity asks the service to scan.
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            IQrManagerDepend qrManager = ServiceManager.getService(IQrManagerDepend.class);
            AtomicReference<String> scanned = new AtomicReference<>();
            // The AtomicReference carries the callback's text to the polling loop and stays null
            // until a result arrives.
            qrManager.startScan(host, result -> scanned.set(result.getDataStr()));
            // The flow relies on startScan starting an activity from host; that intent, built into
            // CaptureActivity and taken through setup, is the scan screen.
            Intent intent = shadowOf(host).getNextStartedActivity();
            CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();

            // The device again: the preview surface is ready, then frames of the code arrive.
            BarcodeView barcodeView = capture.<com.android.bytedance.qrscan.barcodescanner.DecoratedBarcodeView>findViewById(
                    R.id.zxing_barcode_scanner).getBarcodeView();
            // The SurfaceView is the only child BarcodeView adds in its constructor.
            SurfaceView surfaceView = (SurfaceView) barcodeView.getChildAt(0);
            SurfaceHolder holder = surfaceView.getHolder();
            // No real surface exists here, so the holder callbacks are fired by hand; BarcodeView
            // takes the holder only on surfaceChanged, so that call is what lets the preview
            // start.
            for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 320, 470);
            }
            // Polls for at most 20 seconds; each pass feeds one frame if the camera is open, then
            // runs the main looper.
            long end = System.currentTimeMillis() + 20000;
            while (scanned.get() == null && System.currentTimeMillis() < end) {
                // Null until resume has made a session and the camera thread has opened the
                // camera.
                Camera camera = openedCamera(barcodeView);
                if (camera != null) {
                    // The frame uses the camera's own preview size, the same size CameraSession
                    // reports with each frame; for 640x480 that is 460800 bytes.
                    Camera.Size size = camera.getParameters().getPreviewSize();
                    byte[] frame = frameOf(text, size.width, size.height);
                    ((ShadowCamera) org.robolectric.shadow.api.Shadow.extract(camera)).invokePreviewCallback(frame);
                }
                // previewSized, previewStarted and the decode message all arrive as posts to the
                // main looper; the sleep leaves time for the camera thread.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // Prints "scanned: null" when no result came within the time limit.
            System.out.println("scanned: " + scanned.get());
        }

        /**
         * An NV21 frame whose luminance shows a QR code of the text in its middle.
         */
        public static byte[] frameOf(String text, int width, int height) throws Exception {
            // The code is drawn half the frame height on a side: 480 rows ask for 240 by 240.
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, height / 2, height / 2,
                    java.util.Map.of(com.google.zxing.EncodeHintType.CHARACTER_SET, "UTF-8"));
            // NV21 holds a full-size luminance plane followed by a half-size chroma part, so
            // width*height*3/2 bytes.
            byte[] frame = new byte[width * height * 3 / 2];
            // Every byte, chroma included, starts at 200; only the luminance plane is drawn on
            // below.
            java.util.Arrays.fill(frame, (byte) 200);
            // Centres the code: for 640x480 and a 240 matrix, left is 200 and top is 120.
            int left = (width - matrix.getWidth()) / 2;
            int top = (height - matrix.getHeight()) / 2;
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    // Dark modules get luminance 20 and light ones 200; module (0,0) lands at
                    // index 120*640+200.
                    frame[(top + y) * width + left + x] = (byte) (matrix.get(x, y) ? 20 : 200);
                }
            }
            return frame;
        }

        public static Camera openedCamera(BarcodeView barcodeView) throws Exception {
            // There is no session before resume or after pause.
            Object session = barcodeView.getCameraInstance();
            if (session == null) {
                return null;
            }
            // CameraSession keeps its Camera in a private field with no getter, so it is read by
            // reflection; renaming that field breaks this lookup.
            Field field = session.getClass().getDeclaredField("camera");
            field.setAccessible(true);
            return (Camera) field.get(session);
        }
    }
}
