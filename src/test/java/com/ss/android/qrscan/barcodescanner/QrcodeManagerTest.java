/*
 * Tests the manager's public API against real bitmaps and files: bitmap, file and URL decoding
 * with the path cache, retrying the bottom band of a very tall image, encoding with and without a
 * logo, interceptor order, settings switches and logged events. Pictures come from the base class
 * helpers and are written as PNG into the app cache directory, and URLs are served by a local JDK
 * HttpServer so downloads are real. Asynchronous answers are polled, while answers the manager
 * gives synchronously are read right after the call.
 */
package com.ss.android.qrscan.barcodescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.bytedance.news.common.service.manager.ServiceManager;
import com.bytedance.news.common.settings.SettingsManager;
import com.bytedance.news.common.settings.api.SettingsData;
import com.ss.android.qrscan.api.EncodeResult;
import com.ss.android.qrscan.api.IBarcodeHandleInterceptor;
import com.ss.android.qrscan.api.IQrManagerDepend;
import com.ss.android.qrscan.api.IResult;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrcodeManagerTest extends HostTestBase {

    /**
     * PNG is lossless, so the code's pixels survive the round trip through the file.
     */
    private static File file(String name, Bitmap bitmap) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Bitmap decoding answers asynchronously, so the result is polled rather than read right after
     * the call.
     */
    private IResult decode(Bitmap bitmap) {
        AtomicReference<IResult> result = new AtomicReference<>();
        qr.startDecodeBitmap(bitmap, result::set);
        return awaitResult(result);
    }

    private static void settings(JSONObject config) throws Exception {
        // Pushes the config under tt_scan_code_config through SettingsManager, the same way app
        // settings arrive.
        SettingsManager.updateSettings(new SettingsData(new JSONObject().put("tt_scan_code_config", config), "t"));
    }

    @Test
    public void serviceGivesOneWorkingManager() {
        // The manager, the service lookup and getInstance all give the same object.
        assertTrue(qr instanceof QrcodeManager);
        assertSame(qr, ServiceManager.getService(IQrManagerDepend.class));
        assertSame(qr, QrcodeManager.getInstance());
    }

    @Test
    public void decodesABitmapAndAnswersEmptyWithoutACode() {
        assertEquals("bitmap text", decode(picture("bitmap text", 300)).getDataStr());
        // A blank picture still gets an answer, one whose isSuccess is false, rather than no
        // callback.
        assertFalse(decode(picture(null, 300)).isSuccess());
        assertTrue(logged("AppLog").contains("qr_code_scan {\"is_image_mode\":true"));
    }

    @Test
    public void decodesAFileOnceThenFromTheCache() throws Exception {
        File file = file("code.png", picture("file text", 300));
        AtomicReference<IResult> result = new AtomicReference<>();
        qr.startDecodeFile(file, result::set);
        assertEquals("file text", awaitResult(result).getDataStr());

        // The file is deleted first, so a right answer can only come from the cache entry for its
        // path, and on a hit it arrives synchronously.
        file.delete();
        AtomicReference<IResult> cached = new AtomicReference<>();
        qr.startDecodeFile(file.getPath(), cached::set);
        assertEquals("file text", cached.get().getDataStr());

        AtomicReference<IResult> missing = new AtomicReference<>();
        // Passed as a File, the deleted file is not answered from the cache; it fails at once and
        // is read without waiting.
        qr.startDecodeFile(file, missing::set);
        assertFalse(missing.get().isSuccess());
    }

    @Test
    public void retriesTheBottomBandOfAVeryTallImage() throws Exception {
        // The code's modules are two pixels square; the first pixel of each, the one that the
        // halving decode of the whole image keeps, is the same grey. The bottom band is read at
        // full size.
        Bitmap tall = Bitmap.createBitmap(1000, 9000, Bitmap.Config.ARGB_8888);
        tall.eraseColor(Color.WHITE);
        com.google.zxing.common.BitMatrix code = matrix("bottom band", 0);
        for (int y = 0; y < code.getHeight() * 2; y++) {
            for (int x = 0; x < code.getWidth() * 2; x++) {
                int color = code.get(x / 2, y / 2) ? Color.BLACK : Color.WHITE;
                // The code starts at (481, 8801), inside the last 200 rows of the 9000 pixel image
                // and near its horizontal middle.
                tall.setPixel(481 + x, 8801 + y, x % 2 == 0 && y % 2 == 0 ? 0xFF909090 : color);
            }
        }
        String path = file("tall.png", tall).getPath();
        AtomicReference<IResult> plain = new AtomicReference<>();
        // With the flag false only the whole image is decoded, and that fails.
        qr.startDecodeFile(path, false, plain::set);
        assertFalse(awaitResult(plain).isSuccess());

        // A second file under another name ensures no cached entry for the first path can answer
        // the retry.
        String copy = file("tall2.png", tall).getPath();
        AtomicReference<IResult> retried = new AtomicReference<>();
        // With the flag true the bottom band is retried, and the code is found there.
        qr.startDecodeFile(copy, true, retried::set);
        assertEquals("bottom band", awaitResult(retried).getDataStr());
    }

    @Test
    public void decodesImageUrlsWithCacheAndFailures() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        List<String> requests = new ArrayList<>();
        for (String text : new String[]{"url one", "url two"}) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            picture(text, 300).compress(Bitmap.CompressFormat.PNG, 100, png);
            // Each path has its spaces turned into underscores and records its requests, so the
            // test can show that cached decodes do not download again.
            server.createContext("/" + text.replace(' ', '_'), exchange -> {
                requests.add(exchange.getRequestURI().getPath());
                // The content length is the exact PNG size, so the response is not chunked.
                exchange.sendResponseHeaders(200, png.size());
                exchange.getResponseBody().write(png.toByteArray());
                exchange.close();
            });
        }
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            for (String text : new String[]{"url one", "url two"}) {
                AtomicReference<IResult> result = new AtomicReference<>();
                qr.startDecodeUrl(base + text.replace(' ', '_'), result::set);
                assertEquals(text, awaitResult(result).getDataStr());
            }
            AtomicReference<IResult> cached = new AtomicReference<>();
            // A repeated URL is answered synchronously from the memory cache.
            qr.startDecodeUrl(base + "url_one", cached::set);
            assertEquals("url one", cached.get().getDataStr());
            // With the cache singleton dropped, url_two is decoded again without a new request, as
            // the count of 2 below shows.
            reset("com.ss.android.qrscan.barcodescanner.QrCodeCache#sInstance");
            AtomicReference<IResult> onDisk = new AtomicReference<>();
            qr.startDecodeUrl(base + "url_two", onDisk::set);
            assertEquals("url two", awaitResult(onDisk).getDataStr());
            assertEquals(2, requests.size());

            AtomicReference<IResult> failed = new AtomicReference<>();
            // An unknown path gets the server's 404, and the failed download answers with an
            // unsuccessful result.
            qr.startDecodeUrl(base + "missing", failed::set);
            assertFalse(awaitResult(failed).isSuccess());
        } finally {
            server.stop(0);
        }
        AtomicReference<IResult> empty = new AtomicReference<>();
        // An empty URL fails synchronously, with no request made.
        qr.startDecodeUrl("", empty::set);
        assertFalse(empty.get().isSuccess());
    }

    @Test
    public void encodesTextThatDecodesBackWithAndWithoutLogo() {
        AtomicReference<EncodeResult> plain = new AtomicReference<>();
        // Without a logo, encoding answers synchronously with a bitmap 400 pixels wide.
        qr.startEncode("encode me", 400, false, plain::set);
        assertEquals(400, plain.get().bitmap.getWidth());
        assertEquals("encode me", decode(plain.get().bitmap).getDataStr());

        Bitmap logo = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.RED);
        AtomicReference<EncodeResult> withLogo = new AtomicReference<>();
        // With a logo the answer is asynchronous; the red pixel at (200, 200), the centre of the
        // 400 pixel bitmap, shows the logo sits in the middle, and the code still decodes around
        // it.
        qr.startEncode("with logo", 400, 3, logo, true, withLogo::set);
        await(() -> withLogo.get() != null);
        assertEquals(Color.RED, withLogo.get().bitmap.getPixel(200, 200));
        assertEquals("with logo", decode(withLogo.get().bitmap).getDataStr());
        assertTrue(logged("AppLog").contains("qr_code_create"));
    }

    @Test
    public void interceptorsSeeEachResultInOrderAndCanStopIt() {
        List<String> seen = new ArrayList<>();
        qr.addBarcodeCodeHandleInterceptor((chain, callback) -> {
            seen.add("A");
            // Each interceptor passes the chain's result on, and the callback runs only after the
            // last one proceeds.
            chain.proceed(chain.getResult(), callback);
        });
        qr.addBarcodeCodeHandleInterceptor((chain, callback) -> {
            seen.add("B");
            chain.proceed(chain.getResult(), callback);
        });
        // A null File answers synchronously, so the order can be checked right after the call.
        qr.startDecodeFile((File) null, result -> seen.add("callback"));
        assertEquals(List.of("A", "B", "callback"), seen);

        seen.clear();
        // An interceptor that never calls proceed ends the chain, so the callback is not reached.
        IBarcodeHandleInterceptor stop = (chain, callback) -> seen.add("stop");
        qr.addBarcodeCodeHandleInterceptor(stop);
        qr.startDecodeFile((File) null, result -> seen.add("callback"));
        assertEquals(List.of("A", "B", "stop"), seen);
    }

    @Test
    public void settingsSwitchScanningOffAndOn() throws Exception {
        // Defaults before any settings arrive: scanning enabled and image mode on.
        assertFalse(qr.disable());
        assertTrue(qr.enableImageMode());
        File file = file("off.png", picture("off", 300));

        // A disable of 1 turns scanning off: file decoding then fails at once without the decoder
        // running, as the missing [run] log shows, and encoding answers a null bitmap.
        settings(new JSONObject().put("disable", 1).put("enable_image_mode", false));
        assertTrue(qr.disable());
        assertFalse(qr.enableImageMode());
        AtomicReference<IResult> result = new AtomicReference<>();
        qr.startDecodeFile(file, result::set);
        assertFalse(result.get().isSuccess());
        assertFalse(logged("DecoderRunnable").contains("[run]"));
        AtomicReference<EncodeResult> encoded = new AtomicReference<>();
        qr.startEncode("off", 200, false, encoded::set);
        assertNull(encoded.get().bitmap);

        // A disable of 0 turns scanning back on.
        settings(new JSONObject().put("disable", 0));
        assertFalse(qr.disable());
    }

    @Test
    public void malformedSettingsFallBackToTheDefaultModel() throws Exception {
        // The config value is not valid JSON, yet reading the model gives defaults rather than
        // throwing.
        SettingsManager.updateSettings(new SettingsData(new JSONObject().put("tt_scan_code_config", "{disable"), "t"));
        ScanSettingModel model = SettingsManager.obtain(ScanSetting.class).getScanSettingModel();
        assertFalse(model.disable);
        assertTrue(model.enableImageMode);
        assertEquals(new DefaultScanSettingModel().create().safeUrlPrefix, model.safeUrlPrefix);
        // Even an empty object gets a non-null safe URL prefix.
        assertNotNull(new ScanSettingConverter().to("{}").safeUrlPrefix);
    }

    @Test
    public void reportCallsLogTheirEvents() throws Exception {
        qr.reportScanClickEvent();
        qr.reportPictureScanEvent(new JSONObject().put("from", "album"));
        // A null payload is logged as an empty object.
        qr.reportPictureScanEvent(null);
        String events = logged("AppLog");
        assertTrue(events, events.contains("mine_tab_click {\"click_type\":\"qr_code\"}"));
        assertTrue(events, events.contains("qr_scan {\"from\":\"album\"}"));
        assertTrue(events, events.contains("qr_scan {}"));
    }
}
