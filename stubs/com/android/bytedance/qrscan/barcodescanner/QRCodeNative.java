/*
 * Stand-in for the Java binding of the app's native QR library, which cannot be had here. It does
 * the same work through ZXing core: handles name live decoder or encoder states, decode answers in
 * the byte form DecodeResultUtils reads, encode gives the module matrix EncodeRunnable draws.
 */
package com.android.bytedance.qrscan.barcodescanner;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class QRCodeNative {
    private static final int QUIET_ZONE = 4;
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);
    private static final Map<Long, Object> HANDLES = new ConcurrentHashMap<>();

    public static boolean isLibLoaded() {
        return true;
    }

    public static long createDecodeHandle(boolean imageMode) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        if (imageMode) {
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        }
        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);
        return register(reader);
    }

    public static long createEncodeHandle(int ecc) {
        return register(ErrorCorrectionLevel.values()[ecc]);
    }

    public static void releaseHandle(long handle) {
        HANDLES.remove(handle);
    }

    /**
     * Reads the region x, y, w, h of an RGBA image (format 0) or of the luminance plane of a camera
     * frame. Success: '1', the type digit ('1' QR code, '0' other barcodes), the content bytes.
     * Nothing found: '0' then "0".
     */
    public static byte[] decode(long handle, byte[] data, int format, int width, int height, int stride,
                                int x, int y, int w, int h, int mode) {
        MultiFormatReader reader = (MultiFormatReader) state(handle);
        LuminanceSource source;
        if (format == CameraResult.FORMAT_RGBA) {
            int[] pixels = new int[w * h];
            for (int row = 0; row < h; row++) {
                int offset = (y + row) * stride + x * 4;
                for (int col = 0; col < w; col++) {
                    int p = offset + col * 4;
                    pixels[row * w + col] = 0xFF000000 | (data[p] & 0xFF) << 16 | (data[p + 1] & 0xFF) << 8
                            | (data[p + 2] & 0xFF);
                }
            }
            source = new RGBLuminanceSource(w, h, pixels);
        } else {
            source = new PlanarYUVLuminanceSource(data, stride, height, x, y, w, h, false);
        }
        try {
            com.google.zxing.Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            byte[] text = result.getText().getBytes(StandardCharsets.UTF_8);
            byte[] answer = new byte[text.length + 2];
            answer[0] = '1';
            answer[1] = (byte) (result.getBarcodeFormat() == BarcodeFormat.QR_CODE ? '1' : '0');
            System.arraycopy(text, 0, answer, 2, text.length);
            return answer;
        } catch (NotFoundException e) {
            return "00".getBytes(StandardCharsets.US_ASCII);
        } finally {
            reader.reset();
        }
    }

    /**
     * The module matrix with its quiet zone, n*n bytes (1 dark), column after column, as
     * EncodeRunnable.encodeToBitmap walks it.
     */
    public static byte[] encode(long handle, String text) throws Exception {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        ByteMatrix matrix = Encoder.encode(text, (ErrorCorrectionLevel) state(handle), hints).getMatrix();
        int modules = matrix.getWidth();
        int n = modules + 2 * QUIET_ZONE;
        byte[] out = new byte[n * n];
        for (int col = 0; col < modules; col++) {
            for (int row = 0; row < modules; row++) {
                out[(col + QUIET_ZONE) * n + row + QUIET_ZONE] = matrix.get(col, row) == 1 ? (byte) 1 : 0;
            }
        }
        return out;
    }

    private static long register(Object state) {
        long handle = NEXT_HANDLE.getAndIncrement();
        HANDLES.put(handle, state);
        return handle;
    }

    private static Object state(long handle) {
        Object state = HANDLES.get(handle);
        if (state == null) {
            throw new IllegalStateException("no live handle " + handle);
        }
        return state;
    }
}
