package com.android.bytedance.qrscan.barcodescanner;

public class DecodeResultUtils {

    /**
     * A payload needs a status byte plus at least one more byte.
     */
    public static boolean hasPayload(byte[] data) {
        return data != null && data.length >= 2;
    }

    // The first byte is '1' when decoding succeeded
    public static boolean isSuccess(byte[] data) {
        return hasPayload(data) && data[0] == '1';
    }

    /**
     * Parses the text after the status byte as a float, using the default charset. Unparseable
     * text gives 0.
     */
    public static float parseFloatPayload(byte[] payload) {
        if (hasPayload(payload)) {
            String text = new String(payload, 1, payload.length - 1);
            try {
                return Float.valueOf(text);
            } catch (Exception ignored) {
                // not a number, fall back to 0
            }
        }
        return 0.0f;
    }

    // The second byte holds the type as an ASCII digit, the rest is the content
    public static DecodeResult toDecodeResult(byte[] data) {
        // Type -1 with null content means no result.
        if (data == null) {
            return new DecodeResult(null, -1);
        }
        // The status byte is not checked here. A two-byte array gives no result even when it
        // reports success.
        if (data.length <= 2) {
            return new DecodeResult(null, -1);
        }
        byte[] content = new byte[data.length - 2];
        System.arraycopy(data, 2, content, 0, content.length);
        // For the bytes "13abc" this gives type 3 and content "abc".
        return new DecodeResult(content, data[1] - '0');
    }
}
