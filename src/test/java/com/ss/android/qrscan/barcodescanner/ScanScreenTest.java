/*
 * Robolectric tests follow the scan screen end to end. A code in a camera frame must become an
 * IResult, an activity result, logged events and a token hand-off. Blank frames and codes outside
 * the scan area must yield nothing, back must cancel, and the title bar, the router entry and a
 * failed camera open are checked as well. Frames are fed through showToCamera or straight into the
 * shadow camera's preview callback. Progress on frames that decode to nothing is measured by
 * counting the decoder thread's log lines.
 */
package com.ss.android.qrscan.barcodescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.bytedance.qrscan.barcodescanner.BarcodeView;
import com.android.bytedance.qrscan.barcodescanner.DecoratedBarcodeView;
import com.bytedance.news.common.service.manager.ServiceManager;
import com.bytedance.router.SmartRouter;
import com.bytedance.router.generator.mapping.SmartrouterMapping$$qrscan;
import com.bytedance.services.share.api.ITokenService;
import com.ss.android.qrscan.R;
import com.ss.android.qrscan.api.IResult;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

public class ScanScreenTest extends HostTestBase {

    /**
     * Takes any Activity, so callers need no cast to CaptureActivity.
     */
    private static BarcodeView barcodeView(Activity activity) {
        return activity.<DecoratedBarcodeView>findViewById(R.id.zxing_barcode_scanner).getBarcodeView();
    }

    /**
     * Counts decode passes from the log lines the decoder thread writes under the tag
     * ScanDecoderThread, one "[decode] cost time" line per pass. ShadowLog keeps every line
     * written during the test, so the count only grows, and callers that need fresh passes compare
     * against an earlier count.
     */
    private static int decodeAttempts() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ScanDecoderThread")) {
            count += item.msg.startsWith("[decode] cost time") ? 1 : 0;
        }
        return count;
    }

    /**
     * A successful read must reach the callback, set RESULT_OK with the same Result under the
     * "result" extra, and log the result, jump and scan events. The screen must then close after a
     * short delay, and by the time it is destroyed the scanned text must have reached the
     * registered ITokenService.
     */
    @Test
    public void scanDeliversTextReportsAndClosesThenHandsTokenOn() {
        AtomicReference<String> token = new AtomicReference<>();
        // token::set serves as the service, so whatever text is handed to it lands in the
        // reference.
        ServiceManager.registerService(ITokenService.class, token::set);
        addBackCamera();
        grantCamera();
        AtomicReference<IResult> result = new AtomicReference<>();
        ActivityController<CaptureActivity> controller = startScan(null, result::set);
        CaptureActivity activity = controller.get();
        surfaceReady(barcodeView(activity));

        showToCamera(barcodeView(activity), "扫一扫 hello", () -> result.get() != null);

        assertEquals("扫一扫 hello", result.get().getDataStr());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Result extra = (Result) shadowOf(activity).getResultIntent().getSerializableExtra("result");
        assertEquals("扫一扫 hello", extra.getDataStr());
        // The jump-hint view must be absent from the hierarchy, not merely hidden.
        assertNull("jump hint shown", activity.findViewById(R.id.scan_remind_jump));
        String events = logged("AppLog");
        // Events are matched as substrings of the AppLog output, so further fields after
        // is_image_mode are allowed.
        assertTrue(events, events.contains("qr_code_result {\"scan_result\":\"扫一扫 hello\"}"));
        assertTrue(events, events.contains("qr_code_jump {\"jump_destination\":\"word\"}"));
        assertTrue(events, events.contains("qr_code_scan {\"is_image_mode\":false"));
        assertTrue(events, events.contains("onCallback"));
        assertFalse(activity.isFinishing());
        // Finishing is deferred: it has not happened right after delivery, but it has once 200 ms
        // of main-looper time have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        assertEquals("扫一扫 hello", token.get());
    }

    /**
     * Frames with no code keep the decoder running without delivering anything; three passes are
     * awaited before a real code is shown.
     */
    @Test
    public void blankFramesKeepScanningUntilACodeShows() {
        addBackCamera();
        grantCamera();
        AtomicReference<IResult> result = new AtomicReference<>();
        CaptureActivity activity = startScan(null, result::set).get();
        surfaceReady(barcodeView(activity));

        showToCamera(barcodeView(activity), null, () -> decodeAttempts() >= 3);
        assertNull(result.get());
        showToCamera(barcodeView(activity), "second", () -> result.get() != null);
        assertEquals("second", result.get().getDataStr());
    }

    /**
     * A code drawn only into the frame's first rows must be tried at least three times without
     * producing a result.
     */
    @Test
    public void codeOutsideTheDecodeAreaIsNotRead() {
        addBackCamera();
        grantCamera();
        AtomicReference<IResult> result = new AtomicReference<>();
        CaptureActivity activity = startScan(null, result::set).get();
        BarcodeView barcodeView = barcodeView(activity);
        surfaceReady(barcodeView);
        await(() -> openedCamera(barcodeView) != null && shadowOf(openedCamera(barcodeView)).isPreviewing());
        // The camera's first columns are the top of the portrait screen, above the scan frame.
        android.hardware.Camera camera = openedCamera(barcodeView);
        android.hardware.Camera.Size size = camera.getParameters().getPreviewSize();
        // The buffer holds the width*height luminance plane followed by half as many chroma bytes;
        // a 640x480 preview would give 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Every byte starts at the light value 200, so unpainted pixels and the chroma read as
        // blank.
        java.util.Arrays.fill(frame, (byte) 200);
        // The code is requested at a third of the preview height, so 480 rows would give 160.
        com.google.zxing.common.BitMatrix matrix = matrix("outside", size.height / 3);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                // Only the luminance plane is painted, with row y at offset y*width: dark modules
                // get 20 and light ones 200.
                frame[y * size.width + x] = (byte) (matrix.get(x, y) ? 20 : 200);
            }
        }
        // Baseline, since passes from the surface setup may already be in the log.
        int before = decodeAttempts();
        await(() -> {
            // Each poll hands the same frame to the preview callback again, so decoding is retried
            // until three passes beyond the baseline are logged.
            shadowOf(openedCamera(barcodeView)).invokePreviewCallback(frame);
            return decodeAttempts() >= before + 3;
        });
        assertNull(result.get());
    }

    /**
     * Back must answer the callback with an unsuccessful result, set RESULT_CANCELED and finish.
     */
    @Test
    public void backAnswersEmptyAndCancels() {
        addBackCamera();
        grantCamera();
        AtomicReference<IResult> result = new AtomicReference<>();
        CaptureActivity activity = startScan(null, result::set).get();

        activity.findViewById(R.id.tv_back).performClick();

        assertFalse(result.get().isSuccess());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    /**
     * The album entry shows by default; the cameraOnly extra must remove it with GONE.
     */
    @Test
    public void titleBarShowsTitleAndAlbumUnlessCameraOnly() {
        CaptureActivity activity = startScan(null, null).get();
        assertEquals("扫一扫", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        TextView more = activity.findViewById(R.id.tv_more);
        assertEquals("相册", more.getText().toString());
        assertEquals(View.VISIBLE, more.getVisibility());

        Bundle extras = new Bundle();
        extras.putBoolean("cameraOnly", true);
        CaptureActivity cameraOnly = startScan(extras, null).get();
        assertEquals(View.GONE, cameraOnly.findViewById(R.id.tv_more).getVisibility());
    }

    @Test
    public void routeOpensTheScanScreen() {
        // The qrscan module's generated mapping must turn the scan_code route into an intent that
        // opens the scan layout. A route outside that mapping must build a null intent.
        SmartRouter.addMappingInitializer(new SmartrouterMapping$$qrscan());
        Intent intent = SmartRouter.buildRoute(RuntimeEnvironment.getApplication(), "sslocal://scan_code").buildIntent();
        assertNull(SmartRouter.buildRoute(RuntimeEnvironment.getApplication(), "sslocal://mediachooser/chooser").buildIntent());

        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        assertNotNull(activity.findViewById(R.id.title_view));
        assertNotNull(activity.findViewById(R.id.iv_scan_area));
        assertNotNull(activity.findViewById(R.id.scan_animate_view));
    }

    /**
     * Only the grant is given here, with no addBackCamera, so opening fails. The unavailable alert
     * must then appear, and its positive button must finish the screen.
     */
    @Test
    public void cameraThatFailsToOpenShowsTheErrorDialog() {
        grantCamera();
        CaptureActivity activity = startScan(null, null).get();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("扫一扫功能暂不可用", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
