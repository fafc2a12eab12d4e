/*
 * Tests the scan view that the manager builds for embedding in a host activity. Driven by the
 * manager's preview calls, it opens the camera, switches the torch on, decodes a frame, logs the
 * result event and finishes the host. Driven as a lifecycle observer, it opens the camera on
 * resume and releases it on pause.
 */
package com.ss.android.qrscan.barcodescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.hardware.Camera;
import android.view.View;

import androidx.lifecycle.Lifecycle;

import com.android.bytedance.qrscan.barcodescanner.BarcodeView;
import com.android.bytedance.qrscan.barcodescanner.DecoratedBarcodeView;
import com.ss.android.qrscan.R;
import com.ss.android.qrscan.api.IResult;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

public class QrScanViewTest extends HostTestBase {

    @Test
    public void embeddedViewScansThroughThePreviewCalls() {
        Camera.Parameters parameters = addBackCamera();
        grantCamera();
        Activity host = hostActivity();
        AtomicReference<IResult> result = new AtomicReference<>();
        // The callback stores the single answer, and the view is set as content so that it is
        // attached before resume.
        View view = qr.getQrScanView(host, result::set);
        host.setContentView(view);
        BarcodeView barcodeView = view.<DecoratedBarcodeView>findViewById(R.id.zxing_barcode_scanner).getBarcodeView();

        // Resume comes before the surface is ready, and the wait for an opened camera follows both
        // steps.
        qr.qrScanPreviewResume(view);
        surfaceReady(barcodeView);
        await(() -> openedCamera(barcodeView) != null);
        qr.qrScanPreviewChangeTorch(view, true);
        // The torch is checked on the shared Parameters from addBackCamera and polled, since the
        // change may land after the call returns.
        await(() -> Camera.Parameters.FLASH_MODE_TORCH.equals(parameters.getFlashMode()));
        showToCamera(barcodeView, "embedded", () -> result.get() != null);

        assertEquals("embedded", result.get().getDataStr());
        assertTrue(logged("AppLog").contains("qr_code_result {\"scan_result\":\"embedded\"}"));
        // A decoded result also finishes the host activity.
        assertTrue(host.isFinishing());
        qr.qrScanPreviewPause(view);
        // Pause releases the camera, so the instance is null afterwards.
        assertNull(barcodeView.getCameraInstance());
        qr.qrScanPreviewDestroy(view);
    }

    @Test
    public void asALifecycleObserverItFollowsResumeAndPause() {
        addBackCamera();
        grantCamera();
        Activity host = hostActivity();
        QrScanView view = (QrScanView) qr.getQrScanView(host, result -> { });
        BarcodeView barcodeView = view.barcodeScannerView.getBarcodeView();

        // The owner is a lambda whose lifecycle is null; the test relies on the events alone.
        view.onStateChanged(() -> null, Lifecycle.Event.ON_RESUME);
        // Here no surface is made ready, yet resume already opens a camera instance.
        assertNotNull(barcodeView.getCameraInstance());
        view.onStateChanged(() -> null, Lifecycle.Event.ON_PAUSE);
        assertNull(barcodeView.getCameraInstance());
        view.onStateChanged(() -> null, Lifecycle.Event.ON_DESTROY);
    }
}
