/*
 * Robolectric tests drive CaptureActivity and its DecoratedBarcodeView through device-level input:
 * permission answers, light and accelerometer readings, key presses, raw touch streams,
 * connectivity changes, remote settings and toasts. Each test prepares the host with HostTestBase
 * calls such as addBackCamera and grantCamera, starts the screen with startScan, and then asserts
 * on views, the shadow camera's parameters or the IResult the screen delivers. The private helpers
 * share the application's system services and the main looper. sense and setNetwork drain that
 * looper before returning, so assertions see settled UI. Time only moves through later(), which is
 * what separates a tap from a double tap and a moving device from a resting one.
 */
package com.ss.android.qrscan.barcodescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.bytedance.qrscan.barcodescanner.BarcodeView;
import com.android.bytedance.qrscan.barcodescanner.DecoratedBarcodeView;
import com.bytedance.news.common.settings.SettingsManager;
import com.bytedance.news.common.settings.api.SettingsData;
import com.ss.android.qrscan.R;
import com.ss.android.qrscan.api.IResult;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

public class ScanScreenDeviceTest extends HostTestBase {
    /**
     * Robolectric's application, whose system-service shadows (sensors, display, connectivity,
     * package features) are set up here before or while the screen runs.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Brings a scan screen to a live preview. It starts the screen with no extras and a callback
     * that stores each delivered IResult in the given reference, reports the preview surface
     * ready, then waits for a previewing camera. Tests call addBackCamera and grantCamera first,
     * so every caller starts from a running preview.
     */
    private CaptureActivity openScanning(AtomicReference<IResult> result) {
        CaptureActivity activity = startScan(null, result::set).get();
        BarcodeView barcodeView = barcodeView(activity);
        surfaceReady(barcodeView);
        // openedCamera is checked for null before shadowOf receives it, because the camera is
        // awaited after the surface is ready rather than being there at once.
        await(() -> openedCamera(barcodeView) != null && shadowOf(openedCamera(barcodeView)).isPreviewing());
        return activity;
    }

    private static BarcodeView barcodeView(CaptureActivity activity) {
        return scanner(activity).getBarcodeView();
    }

    private static DecoratedBarcodeView scanner(CaptureActivity activity) {
        return activity.findViewById(R.id.zxing_barcode_scanner);
    }

    /**
     * Creates a shadow sensor of the given type and registers it with the application's
     * SensorManager. The same object is returned so that sense() can address events to it.
     */
    private Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf((SensorManager) app.getSystemService(Application.SENSOR_SERVICE)).addSensor(sensor);
        return sensor;
    }

    /**
     * Delivers one reading to every listener registered for the sensor, then drains the main
     * looper so that UI changes posted by the listener are visible to the next assertion. The
     * timestamp is always 1, so only later() makes time pass between readings.
     */
    private void sense(Sensor sensor, float... values) {
        shadowOf((SensorManager) app.getSystemService(Application.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(1).build(), sensor);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advances the paused main looper's clock by the given milliseconds and runs every task that
     * falls due. SystemClock.uptimeMillis moves with it, which is what spaces out touch() events.
     */
    private static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Dispatches one MotionEvent built from x,y pairs: pointer i gets id i and coordinates xy[2i],
     * xy[2i+1]. An odd trailing value is dropped by the integer division. For example, touch(v,
     * ACTION_MOVE, 100, 100, 250, 100) gives two pointers 150 px apart.
     */
    private static void touch(View view, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down time and event time are both the current uptime, so the gap between two touches
        // comes only from later() calls made between them.
        long now = SystemClock.uptimeMillis();
        // The arguments after the coordinates are meta state 0, button state 0, x and y precision
        // 1, device id 0, edge flags 0, source 0 and flags 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * Online installs a connected Wi-Fi NetworkInfo as the active network; offline sets it to
     * null.
     */
    private static void setNetwork(boolean online) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(online
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED) : null);
        // Changing the shadow alone notifies no one. The connectivity broadcast is sent and the
        // looper drained so that the screen's receiver has reacted before the caller asserts.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * On start the screen must ask for CAMERA and, on denial, show CameraPermissionDialog. After
     * that dialog's cancel, the go-to-settings reminder must be up with no camera session.
     */
    @Test
    public void deniedPermissionShowsDialogWhoseCancelShowsTheReminder() {
        addBackCamera();
        CaptureActivity activity = startScan(null, null).get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The request code is read back from the shadow so that the simulated answer matches the
        // screen's own request.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CameraPermissionDialog);
        dialog.findViewById(R.id.tv_cancel).performClick();

        assertFalse(dialog.isShowing());
        assertTrue(activity.findViewById(R.id.btn_qr_go_setting).isShown());
        assertNull(barcodeView(activity).getCameraInstance());
    }

    /**
     * Confirming the dialog must launch the app-details settings page for this package. Each
     * resume re-checks the grant: the reminder stays while the permission is denied, and it is
     * hidden and the camera opened once the permission is granted.
     */
    @Test
    public void permissionConfirmOpensSettingsAndResumeRemindsUntilGranted() {
        addBackCamera();
        ActivityController<CaptureActivity> controller = startScan(null, null);
        CaptureActivity activity = controller.get();
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();

        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        // Pausing and then resuming stands for coming back from the settings page without a grant.
        controller.pause().resume();
        assertTrue(activity.findViewById(R.id.btn_qr_go_setting).isShown());

        shadowOf(activity).grantPermissions(Manifest.permission.CAMERA);
        controller.pause().resume();
        assertFalse(activity.findViewById(R.id.btn_qr_go_setting).isShown());
        await(() -> openedCamera(barcodeView(activity)) != null);
    }

    /**
     * With the flash feature and a light sensor present, a reading of 5 must show the torch
     * switch. Each tap flips the flash mode between TORCH and OFF, with the label checked while
     * the torch is on, and a reading of 200 must hide the switch again.
     */
    @Test
    public void lowLightShowsTheSwitchWhoseTapsWorkTheTorch() {
        Camera.Parameters parameters = addBackCamera();
        grantCamera();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        Sensor light = addSensor(Sensor.TYPE_LIGHT);
        CaptureActivity activity = openScanning(new AtomicReference<>());

        sense(light, 5f);
        View lightSwitch = activity.findViewById(R.id.ll_remind_light);
        assertEquals(View.VISIBLE, lightSwitch.getVisibility());
        lightSwitch.performClick();
        await(() -> Camera.Parameters.FLASH_MODE_TORCH.equals(parameters.getFlashMode()));
        assertEquals("轻触关闭", ((TextView) activity.findViewById(R.id.tv_scan_light_switch)).getText().toString());
        lightSwitch.performClick();
        await(() -> Camera.Parameters.FLASH_MODE_OFF.equals(parameters.getFlashMode()));

        sense(light, 200f);
        // INVISIBLE rather than GONE, so the hidden switch keeps its layout space.
        assertEquals(View.INVISIBLE, lightSwitch.getVisibility());
    }

    /**
     * Volume up must turn the torch on and volume down turn it off, both returning true so that
     * the keys count as handled. Any other key returns false from the scanner view and is left to
     * its caller.
     */
    @Test
    public void volumeKeysWorkTheTorchAndOtherKeysPass() {
        Camera.Parameters parameters = addBackCamera();
        grantCamera();
        CaptureActivity activity = openScanning(new AtomicReference<>());

        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        await(() -> Camera.Parameters.FLASH_MODE_TORCH.equals(parameters.getFlashMode()));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        await(() -> Camera.Parameters.FLASH_MODE_OFF.equals(parameters.getFlashMode()));
        assertFalse(scanner(activity).onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
    }

    /**
     * A single tap must request autofocus, two taps 100 ms apart must set the zoom to 15, and a
     * two-finger pinch must move the zoom with the finger spread.
     */
    @Test
    public void tapFocusesDoubleTapAndPinchZoom() {
        Camera.Parameters parameters = addBackCamera();
        grantCamera();
        CaptureActivity activity = openScanning(new AtomicReference<>());
        View scanner = scanner(activity);
        // Time is advanced around each gesture so that it stands alone: 300 ms of quiet after the
        // single tap, 1000 ms before the pair, and 100 ms inside the pair.
        later(1000);

        touch(scanner, MotionEvent.ACTION_DOWN, 100, 100);
        later(300);
        await(() -> shadowOf(openedCamera(barcodeView(activity))).hasRequestedAutoFocus());

        later(1000);
        touch(scanner, MotionEvent.ACTION_DOWN, 100, 100);
        later(100);
        touch(scanner, MotionEvent.ACTION_DOWN, 100, 100);
        await(() -> parameters.getZoom() == 15);

        // The action carries pointer index 1 above ACTION_POINTER_INDEX_SHIFT, so this is a second
        // finger landing 100 px from the first. Spreading to 150 px must raise the zoom from 15 to
        // 18, and closing to 50 px must bring it back to 15.
        touch(scanner, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100);
        touch(scanner, MotionEvent.ACTION_MOVE, 100, 100, 250, 100);
        await(() -> parameters.getZoom() == 18);
        touch(scanner, MotionEvent.ACTION_MOVE, 100, 100, 150, 100);
        await(() -> parameters.getZoom() == 15);
    }

    /**
     * Movement followed by steady readings must make the screen refocus. A display rotation,
     * followed by an accelerometer event, must replace the camera session and open the camera
     * again.
     */
    @Test
    public void restingDeviceRefocusesAndRotationReopensTheCamera() {
        addBackCamera();
        grantCamera();
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        CaptureActivity activity = openScanning(new AtomicReference<>());
        BarcodeView barcodeView = barcodeView(activity);
        Camera camera = openedCamera(barcodeView);

        // The readings come a second apart: one with gravity along y, then, 1000 ms later, two
        // identical readings that the test expects to count as the device coming to rest.
        later(1000);
        sense(accelerometer, 0f, 9f, 0f);
        later(1000);
        sense(accelerometer, 5f, 5f, 5f);
        sense(accelerometer, 5f, 5f, 5f);
        await(() -> shadowOf(camera).hasRequestedAutoFocus());

        // The session is kept so that identity, not equality, proves it was replaced.
        Object session = barcodeView.getCameraInstance();
        shadowOf(((WindowManager) app.getSystemService(Application.WINDOW_SERVICE)).getDefaultDisplay())
                .setRotation(Surface.ROTATION_90);
        // The display rotation is set first and then an accelerometer event is sent; the test
        // expects that event to trigger the reopen.
        sense(accelerometer, 9f, 0f, 0f);
        assertNotSame(session, barcodeView.getCameraInstance());
        await(() -> openedCamera(barcodeView) != null);
    }

    /**
     * Offline, the mask must cover the preview, the network reminder must show, the album button
     * must be disabled, and no code may be delivered. Back online, all three revert and a shown
     * code is delivered.
     */
    @Test
    public void offlineMasksAndStopsScanningOnlineResumes() {
        addBackCamera();
        grantCamera();
        AtomicReference<IResult> result = new AtomicReference<>();
        CaptureActivity activity = openScanning(result);

        setNetwork(false);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mask).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_remind_network).getVisibility());
        assertFalse(activity.findViewById(R.id.tv_more).isEnabled());
        // A one-element array is used because the lambda may capture only effectively final
        // variables. The condition first holds on its twentieth evaluation, so showToCamera keeps
        // going for at least twenty rounds.
        int[] frames = {0};
        showToCamera(barcodeView(activity), "offline", () -> ++frames[0] >= 20);
        assertNull(result.get());

        setNetwork(true);
        // Once back online the mask turns INVISIBLE while the reminder turns GONE, so the two are
        // hidden in different ways.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.mask).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_remind_network).getVisibility());
        assertTrue(activity.findViewById(R.id.tv_more).isEnabled());
        showToCamera(barcodeView(activity), "online", () -> result.get() != null);
        assertEquals("online", result.get().getDataStr());
    }

    /**
     * A remote config with disable set to 1 must stop the screen before any camera session exists
     * and show the unavailable alert, whose positive button finishes the activity.
     */
    @Test
    public void disabledSettingsShowTheDialogWhoseButtonCloses() throws Exception {
        // The settings are stored before startScan so that the screen reads them while it is
        // created.
        SettingsManager.updateSettings(new SettingsData(new JSONObject()
                .put("tt_scan_code_config", new JSONObject().put("disable", 1)), "token"));
        addBackCamera();
        grantCamera();
        CaptureActivity activity = startScan(null, null).get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("扫一扫功能暂不可用", shadowOf(dialog).getMessage().toString());
        assertNull(barcodeView(activity).getCameraInstance());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The looper is drained after the click so that any posted finish has run before
        // isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /**
     * Both activities show toasts through the same custom-toast call. Once TextShowActivity is
     * finishing its toast is dropped, so the latest toast text stays the earlier one.
     */
    @Test
    public void bothScreensToastThroughICustomToast() {
        CaptureActivity capture = startScan(null, null).get();
        capture.showCustomToast("scan toast");
        assertEquals("scan toast", ShadowToast.getTextOfLatestToast());

        TextShowActivity textShow = Robolectric.buildActivity(TextShowActivity.class,
                new Intent(app, TextShowActivity.class)).setup().get();
        textShow.showCustomToast(0, "text toast", 3000, 0);
        assertEquals("text toast", ShadowToast.getTextOfLatestToast());
        textShow.finish();
        textShow.showCustomToast("dropped");
        assertEquals("text toast", ShadowToast.getTextOfLatestToast());
        assertNotNull(capture);
    }
}
