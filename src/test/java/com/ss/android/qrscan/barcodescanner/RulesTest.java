/*
 * Checks the rules beneath scanning with exact values: how decoder answers are parsed, how preview
 * sizes and framing rectangles are chosen, how the decode region scales and clamps, which jump URL
 * a result gets, which events a jump logs, file-type and sample-size checks, and settings JSON
 * parsing. Changing any of these rules makes a test here fail.
 */
package com.ss.android.qrscan.barcodescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.android.bytedance.qrscan.barcodescanner.DecodeResult;
import com.android.bytedance.qrscan.barcodescanner.DecodeResultUtils;
import com.android.bytedance.qrscan.barcodescanner.DecodeRunnable;
import com.android.bytedance.qrscan.barcodescanner.ScanRegion;
import com.android.bytedance.qrscan.barcodescanner.ScanUtil;
import com.android.bytedance.qrscan.barcodescanner.Size;
import com.android.bytedance.qrscan.barcodescanner.camera.CameraSizeSelector;
import com.ss.android.qrscan.api.IResult;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The rules that scanning, decoding and encoding rest on: the decoder's answer, sizes and areas,
 * results and settings.
 */
public class RulesTest extends HostTestBase {

    /**
     * Wraps UTF-8 text as a DecodeResult of the given code type.
     */
    private static Result result(String text, int type) {
        return new Result(new DecodeResult(text.getBytes(StandardCharsets.UTF_8), type));
    }

    @Test
    public void decoderAnswersAreReadByStatusTypeAndContent() {
        // 13abc reads as a success of type 3 with the text abc; 11 carries no text and is not a
        // success, and a single byte is not a success at all.
        byte[] answer = "13abc".getBytes(StandardCharsets.US_ASCII);
        assertTrue(DecodeResultUtils.isSuccess(answer));
        DecodeResult result = DecodeResultUtils.toDecodeResult(answer);
        assertEquals(3, result.getCodeType());
        assertEquals("abc", result.getDataStr());
        assertFalse(DecodeResultUtils.toDecodeResult("11".getBytes(StandardCharsets.US_ASCII)).isSuccess());
        assertFalse(DecodeResultUtils.isSuccess("1".getBytes(StandardCharsets.US_ASCII)));
        assertEquals(2.5f, DecodeResultUtils.parseFloatPayload("02.5".getBytes(StandardCharsets.US_ASCII)), 0f);
        // A payload that does not parse gives 0 rather than throwing.
        assertEquals(0f, DecodeResultUtils.parseFloatPayload("0x".getBytes(StandardCharsets.US_ASCII)), 0f);
    }

    @Test
    public void previewSizeIsTheClosestAndFramedCentred() {
        List<Size> sizes = new ArrayList<>(Arrays.asList(new Size(320, 240), new Size(1920, 1080), new Size(1280, 720)));
        // Against a 720 by 1280 target, 1280 by 720 is picked from the three sizes, not the larger
        // 1920 by 1080.
        CameraSizeSelector portrait = new CameraSizeSelector(0, new Size(720, 1280));
        assertEquals(new Size(1280, 720), portrait.pickBestSize(sizes, true));
        // With no target size, 320 by 240 comes back here.
        assertEquals(new Size(320, 240), new CameraSizeSelector(0).pickBestSize(
                new ArrayList<>(Arrays.asList(new Size(320, 240), new Size(1920, 1080))), true));
        // The 1000 by 800 preview is centred on the 800 by 800 target: left is (800 - 1000) / 2 =
        // -100 and top is 0, so the rectangle runs from -100 to 900 across and from 0 to 800 down.
        assertEquals(new Rect(-100, 0, 900, 800),
                new CameraSizeSelector(0, new Size(800, 800)).getFramingRect(new Size(1000, 800)));
        // Both keep the 4:3 aspect: fitInside stays within 200 by 200 as 200 by 150, and
        // fitOutside covers it as 200 * 4 / 3 = 266, truncated, by 200.
        assertEquals(new Size(200, 150), new Size(400, 300).fitInside(new Size(200, 200)));
        assertEquals(new Size(266, 200), new Size(400, 300).fitOutside(new Size(200, 200)));
    }

    @Test
    public void decodeAreaWidensAboutItsCentreInsideTheScreen() {
        // The numbers show the arguments are left, top, width and height fractions, and that
        // bounds 0, 1 and 2 are left, top and width in pixels; scaled by 1.2, the x centre 0.45
        // with width 0.6 gives left 150 and width 600, and the y centre 0.4 with height 0.24 gives
        // top 280.
        ScanRegion region = new ScanRegion(0.2f, 0.3f, 0.5f, 0.2f);
        region.scale(1.2f);
        assertEquals(150, region.getBound(0, 1000), 1);
        assertEquals(280, region.getBound(1, 1000), 1);
        assertEquals(600, region.getBound(2, 1000), 1);
        ScanRegion wide = new ScanRegion(0.05f, 0.9f, 0.9f, 0.1f);
        wide.scale(1.2f);
        // Left would be -40 and width 1080, so both are clamped to the screen; the bottom would
        // pass 1000, so the top moves up to 880 instead of 890.
        assertEquals(0, wide.getBound(0, 1000));
        assertEquals(1000, wide.getBound(2, 1000));
        assertEquals(880, wide.getBound(1, 1000), 1);
    }

    @Test
    public void resultsJumpByScheme() {
        // An https link is wrapped in a webview URL with the link percent-encoded and scene
        // parameters added; a microapp link gets launch_from appended; an existing disable_hash
        // value is kept; other schemes pass through unchanged.
        assertEquals("sslocal://webview?url=https%3A%2F%2Fa.example%2Fx&bundle_current_scene=qrscan"
                        + "&bundle_enable_seclink=1&disable_hash=1", result("https://a.example/x", 1).getJumpUrl());
        assertEquals("sslocal://microapp?id=1&launch_from=qr_code", result("sslocal://microapp?id=1", 1).getJumpUrl());
        assertEquals("sslocal://webview?url=u&disable_hash=0&bundle_current_scene=qrscan&bundle_enable_seclink=1",
                result("sslocal://webview?url=u&disable_hash=0", 1).getJumpUrl());
        assertEquals("snssdk143://detail", result("snssdk143://detail", 1).getJumpUrl());
        assertTrue(result("http://a", 1).needJump());
        assertFalse(result("plain words", 1).needJump());
        // A null decode result is not a success, and its clone reads as empty text rather than
        // null.
        assertFalse(new Result(null).isSuccess());
        assertEquals("", ((Result) new Result(null).clone()).getDataStr());
    }

    @Test
    public void jumpEventsNameTheDestination() {
        QrcodeManager manager = (QrcodeManager) qr;
        // A microgame link inside other text still counts as micro_app; the four destinations have
        // to appear in this order.
        manager.reportSuccessJumpEvent(result("see sslocal://microgame?id=2", 1));
        manager.reportSuccessJumpEvent(result("douyin", 2));
        manager.reportSuccessJumpEvent(result("https://a.example", 1));
        manager.reportSuccessJumpEvent(result("words", 0));
        manager.reportSuccessJumpEvent(new Result(null));
        manager.reportScanResultEvent(new Result(null));
        String events = logged("AppLog");
        int from = 0;
        for (String destination : new String[]{"micro_app", "homepage", "advertise_page", "word"}) {
            from = events.indexOf("qr_code_jump {\"jump_destination\":\"" + destination + "\"}", from);
            assertTrue(destination, from >= 0);
        }
        // split yields one more piece than there are matches, hence the minus one; the null result
        // added no jump and no result event.
        assertEquals(4, events.split("qr_code_jump").length - 1);
        assertFalse(events.contains("qr_code_result"));
    }

    @Test
    public void imageFilesAndSampleSizes() {
        // A bare png passes while PNG fails, so the match is case sensitive and needs no dot.
        assertTrue(ScanUtil.isImageFile("a/b.jpg"));
        assertTrue(ScanUtil.isImageFile("png"));
        assertFalse(ScanUtil.isImageFile("photo.PNG"));
        assertFalse(ScanUtil.isImageFile("."));
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 4000;
        options.outHeight = 3000;
        // A 4000 by 3000 image requested at 2309 by 1732 gives 2, and requested at full size gives
        // 1, meaning no subsampling.
        assertEquals(2, DecodeRunnable.calculateInSampleSize(options, 2309, 1732));
        assertEquals(1, DecodeRunnable.calculateInSampleSize(options, 4000, 3000));
    }

    @Test
    public void settingsJsonReadsNumbersAndDefaultsMissingKeys() {
        // An empty object gives the defaults: enabled, image mode on, expand version 2 and no
        // long-image retry.
        ScanSettingModel defaults = new ScanSettingConverter().to("{}");
        assertFalse(defaults.disable);
        assertTrue(defaults.enableImageMode);
        assertEquals(2, defaults.encodeExpendVersion);
        assertFalse(defaults.enableRetryRegLongImageBottom);
        ScanSettingModel model = new ScanSettingConverter().to(
                "{\"disable\":2,\"enable_retry_reg_long_image_bottom\":true,\"safe_url_prefix\":\"p\"}");
        assertTrue(model.disable);
        assertTrue(model.enableRetryRegLongImageBottom);
        assertEquals("p", model.safeUrlPrefix);
        // Converting a model back to text gives null.
        assertNull(new ScanSettingConverter().from(model));
    }

    @Test
    public void scanWithoutAnActivityAnswersEmptyAtOnce() {
        AtomicReference<IResult> result = new AtomicReference<>();
        // A null activity gets an unsuccessful answer at once, and so does a null bitmap; both are
        // read without waiting.
        qr.startScan(null, result::set);
        assertFalse(result.get().isSuccess());
        qr.startDecodeBitmap(null, result::set);
        assertFalse(result.get().isSuccess());
    }
}
