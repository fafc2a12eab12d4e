/*
 * Base class for the Robolectric tests. Before each test it resets module and library singletons
 * by reflection, clears the logs and fetches the manager from the service registry. Helpers set up
 * the device (a back camera, the camera permission, a host activity, the preview surface), start a
 * scan and build the scan screen from the intent it fires, feed generated QR frames to the opened
 * camera, and poll the main looper until a condition holds. Picture helpers draw QR codes into
 * bitmaps and NV21 frames, and logged joins log messages so tests can search the emitted events.
 */
package com.ss.android.qrscan.barcodescanner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.android.bytedance.qrscan.barcodescanner.BarcodeView;
import com.bytedance.news.common.service.manager.ServiceManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ss.android.qrscan.api.IBarcodeCallback;
import com.ss.android.qrscan.api.IQrManagerDepend;
import com.ss.android.qrscan.api.IResult;
import com.ss.android.qrscan.example.ScanHost;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Plays the host app and the device for the tests: the service, a back camera, the preview
 * surface, preview frames, and waiting for the module's threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {
    /** Singletons of the module and the stand-ins, which outlive a test in Robolectric's sandbox. */
    private static final String[] STATICS = {
            "com.ss.android.qrscan.barcodescanner.QrcodeManager#sManager",
            "com.ss.android.qrscan.barcodescanner.QrCodeCache#sInstance",
            "com.ss.android.qrscan.barcodescanner.NetworkStatusSingletonMonitor#sInstance",
            "com.ss.android.qrscan.barcodescanner.interceptor.QrCodeResultHandleInterceptorManager#INSTANCE",
            "com.bytedance.news.common.service.manager.ServiceManager#SERVICES",
            "com.bytedance.news.common.settings.SettingsManager#INSTANCES",
            "com.bytedance.news.common.settings.internal.LocalCache#sInstance",
            "com.bytedance.news.common.settings.internal.MetaInfo#sInstance",
            "com.bytedance.news.common.settings.internal.InstanceCache#INSTANCES",
            "com.bytedance.news.common.settings.api.exposed.ExposedManager#sInstance",
            "com.bytedance.news.common.settings.api.exposed.ExposedManager#EXPOSED",
            "com.bytedance.news.common.settings.api.exposed.ExposedManager#sSettingsTime",
            "com.bytedance.router.SmartRouter#ROUTES",
    };

    /**
     * The manager under test; every test drives the public API through it.
     */
    protected IQrManagerDepend qr;

    @Before
    public void setUpHost() throws Exception {
        // Resetting first keeps cache, settings, interceptor and registry state from carrying over
        // from an earlier test in the same sandbox.
        for (String spec : STATICS) {
            reset(spec);
        }
        ShadowLog.clear();
        // Looked up only after the reset, which clears the registry, so each test gets the
        // instance handed out fresh.
        qr = ServiceManager.getService(IQrManagerDepend.class);
    }

    /** Empties or drops a static field, given as "class#field". */
    protected static void reset(String spec) throws ReflectiveOperationException {
        // Class name before #, field name after; a spec without # throws
        // ArrayIndexOutOfBoundsException.
        String[] parts = spec.split("#");
        Field field = Class.forName(parts[0]).getDeclaredField(parts[1]);
        field.setAccessible(true);
        // The field is static, so it is read with a null receiver.
        Object value = field.get(null);
        // Maps and collections are emptied in place and the field keeps its object; long fields go
        // to 0 because setting a primitive to null throws IllegalArgumentException; any other
        // field is set to null so the next getInstance builds a new object.
        if (value instanceof Map) {
            ((Map<?, ?>) value).clear();
        } else if (value instanceof Collection) {
            ((Collection<?>) value).clear();
        } else if (field.getType() == long.class) {
            field.setLong(null, 0);
        } else {
            field.set(null, null);
        }
    }

    /** The device's back camera, with a torch and zoom. */
    protected static Camera.Parameters addBackCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        // Registered as camera id 0, facing back.
        ShadowCamera.addCameraInfo(0, info);
        // Tests later read this same Parameters object to see changes such as the torch flash
        // mode.
        Camera.Parameters parameters = Camera.open(0).getParameters();
        // Torch support lets a torch request take effect; auto focus and a zoom of up to 30 are
        // advertised as well.
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        shadowOf(parameters).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO);
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "30");
        return parameters;
    }

    protected static void grantCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    protected static Activity hostActivity() {
        // A plain activity, set up through resume, from which the module starts its screen.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Starts a scan from a host activity and opens the scan screen it asks for. */
    protected ActivityController<CaptureActivity> startScan(Bundle extras, IBarcodeCallback callback) {
        Activity host = hostActivity();
        // Null extras select the two-argument startScan overload.
        if (extras == null) {
            qr.startScan(host, callback);
        } else {
            qr.startScan(host, extras, callback);
        }
        // Robolectric only records the launch on the host's shadow, so the scan screen is built
        // and set up from that intent by hand.
        Intent intent = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(CaptureActivity.class, intent).setup();
    }

    /** The preview surface becomes ready, as the device's display would make it. */
    protected static void surfaceReady(BarcodeView barcodeView) {
        // The preview view's first child is taken to be its SurfaceView; the cast fails otherwise.
        SurfaceView surfaceView = (SurfaceView) barcodeView.getChildAt(0);
        SurfaceHolder holder = surfaceView.getHolder();
        // Robolectric never creates the surface, so each registered callback gets surfaceCreated
        // and then surfaceChanged with a 320 by 470 RGBA surface, in that order.
        for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 320, 470);
        }
    }

    /** The camera the preview view opened, or null. */
    protected static Camera openedCamera(BarcodeView barcodeView) {
        try {
            return ScanHost.Host.openedCamera(barcodeView);
        } catch (Exception e) {
            // Reflection errors become test failures rather than checked exceptions.
            throw new AssertionError(e);
        }
    }

    /** The camera keeps handing over frames showing the text (none: a blank scene) until done. */
    protected static void showToCamera(BarcodeView barcodeView, String text, BooleanSupplier done) {
        // Each polling round pushes one frame, so frames keep arriving while decoding runs on the
        // module's threads.
        await(() -> {
            Camera camera = openedCamera(barcodeView);
            if (camera != null) {
                // Each frame is built at the camera's current preview size, so its byte length
                // matches what the preview expects.
                Camera.Size size = camera.getParameters().getPreviewSize();
                ((ShadowCamera) Shadow.extract(camera)).invokePreviewCallback(nv21(text, size.width, size.height));
            }
            return done.getAsBoolean();
        });
    }

    /** Runs the main looper until the condition holds, while the module's threads work. */
    protected static void await(BooleanSupplier condition) {
        // A deadline of 15 seconds; a condition that is still false by then fails with the message
        // timed out.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs main-thread posts such as callbacks sent back from worker threads, and
            // the 10 ms sleep gives those threads time to post.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more idle after the condition holds lets work posted alongside the result finish
        // before the assertions run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for one answer of an asynchronous call. */
    protected static IResult awaitResult(AtomicReference<IResult> result) {
        // The reference must start null; an answer that is already set returns at once.
        await(() -> result.get() != null);
        return result.get();
    }

    protected static BitMatrix matrix(String text, int size) {
        try {
            // The UTF-8 hint keeps non-ASCII text intact; a size of 0 yields the code at its
            // minimum size, one pixel per module, with ZXing's quiet zone included.
            return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size,
                    java.util.Map.of(com.google.zxing.EncodeHintType.CHARACTER_SET, "UTF-8"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A white picture of the given size with a QR code of the text at (left, top), or none. */
    protected static Bitmap picture(String text, int width, int height, int left, int top) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        if (text != null) {
            // The code is half the shorter side: picture(text, 300) draws a 150 pixel code from
            // (75, 75), which fits inside the 300 pixel picture.
            BitMatrix matrix = matrix(text, Math.min(width, height) / 2);
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    if (matrix.get(x, y)) {
                        // Only dark modules are painted; everything else stays white from
                        // eraseColor, including the quiet zone.
                        bitmap.setPixel(left + x, top + y, Color.BLACK);
                    }
                }
            }
        }
        return bitmap;
    }

    protected static Bitmap picture(String text, int size) {
        return picture(text, size, size, size / 4, size / 4);
    }

    /** An NV21 frame whose luminance shows a QR code of the text in its middle, or nothing. */
    protected static byte[] nv21(String text, int width, int height) {
        if (text != null) {
            try {
                return ScanHost.Host.frameOf(text, width, height);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        // NV21 holds a full luminance plane plus half as many chroma bytes, hence width * height *
        // 3 / 2; a 320 by 470 frame is 225600 bytes, all of one grey and showing no code.
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 200);
        return frame;
    }

    /** The messages logged under a tag, e.g. the events under "AppLog". */
    protected static String logged(String tag) {
        StringBuilder all = new StringBuilder();
        // Each message ends with a newline, so callers can search across all events with contains.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            all.append(item.msg).append('\n');
        }
        return all.toString();
    }
}
