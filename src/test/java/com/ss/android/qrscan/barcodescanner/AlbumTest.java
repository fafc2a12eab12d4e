/*
 * Robolectric tests of picking a photo from the album on the scan screen. A picked content URI or
 * file path is decoded and ends the scan, while a photo without a code shows a hint whose tap
 * returns to camera scanning. Each test opens the screen with a back camera and the camera
 * permission granted, taps the album button, then answers the queued picker request with a crafted
 * result intent.
 */
package com.ss.android.qrscan.barcodescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.android.bytedance.qrscan.barcodescanner.DecoratedBarcodeView;
import com.bytedance.news.common.service.manager.ServiceManager;
import com.bytedance.services.mine.api.IMineService;
import com.ss.android.qrscan.R;
import com.ss.android.qrscan.api.IResult;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Native graphics mode gives real Bitmap compression and decoding, which the PNG pictures depend
 * on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumTest extends HostTestBase {
    /**
     * Holds the callback's single answer; awaitResult polls until it is non-null, so null means no
     * result yet.
     */
    private final AtomicReference<IResult> result = new AtomicReference<>();

    private CaptureActivity openAlbum() {
        // The lambda answers true to the service's single method, and it is registered before the
        // screen is built.
        ServiceManager.registerService(IMineService.class, () -> true);
        addBackCamera();
        grantCamera();
        CaptureActivity activity = startScan(null, result::set).get();
        // Tapping tv_more launches the picker whose request the tests then answer.
        activity.findViewById(R.id.tv_more).performClick();
        return activity;
    }

    private static void pick(CaptureActivity activity, Intent answer) {
        // getNext removes the queued request, and its own intent goes back with RESULT_OK and the
        // answer.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, answer);
    }

    private static String path(String text) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), text + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            // The name none draws a blank white picture with no code, which the no-code test uses.
            picture(text.equals("none") ? null : text, 300).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    private static Intent paths(String path) {
        ArrayList<String> images = new ArrayList<>();
        images.add(path);
        // Picked images can also arrive as a list of paths under extra_images instead of as a data
        // URI.
        return new Intent().putStringArrayListExtra("extra_images", images);
    }

    @Test
    public void albumButtonOpensThePickerAndAPickedPhotoEndsTheScan() {
        CaptureActivity activity = openAlbum();
        // peek leaves the request queued, unlike the getNext in pick, so pick can still answer it
        // below.
        ShadowActivity.IntentForResult picker = shadowOf(activity).peekNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        assertEquals(1, picker.requestCode);
        // The button stays disabled while the picker is open and is enabled again once a result
        // has arrived.
        assertFalse(activity.findViewById(R.id.tv_more).isEnabled());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture("from album", 300).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/1");
        // The shadow content resolver serves the PNG bytes for this URI because the sandbox has no
        // media store.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        pick(activity, new Intent().setData(uri));

        assertEquals("from album", awaitResult(result).getDataStr());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.findViewById(R.id.tv_more).isEnabled());
        // Advances the main looper clock by 200 ms so that posted and delayed work, including the
        // finish, runs before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPickedPathIsDecodedToo() throws Exception {
        CaptureActivity activity = openAlbum();
        pick(activity, paths(path("by path")));
        assertEquals("by path", awaitResult(result).getDataStr());
    }

    @Test
    public void photoWithoutCodeShowsTheHintWhoseTapResumesScanning() throws Exception {
        CaptureActivity activity = openAlbum();
        pick(activity, paths(path("none")));
        // The wait ends once scan_remind_picture_problem can no longer be found; at that point the
        // mask must be visible and no result delivered.
        await(() -> activity.findViewById(R.id.scan_remind_picture_problem) == null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mask).getVisibility());
        assertNull(result.get());

        // A tap on root hides the mask again, and camera scanning then resumes.
        activity.findViewById(R.id.root).performClick();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.mask).getVisibility());
        DecoratedBarcodeView scanner = activity.findViewById(R.id.zxing_barcode_scanner);
        // The surface callbacks have to fire again before frames are fed, or no camera is open to
        // receive them.
        surfaceReady(scanner.getBarcodeView());
        showToCamera(scanner.getBarcodeView(), "after hint", () -> result.get() != null);
        assertEquals("after hint", result.get().getDataStr());
    }
}
