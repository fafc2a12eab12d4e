package com.android.bytedance.qrscan.barcodescanner;

public class DecodeResultUtils {

    /**
     * A payload needs a status byte plus at least one more byte.
     */
    public static boolean hasPayload(byte[] bArr) {
        return bArr != null && bArr.length >= 2;
    }

    // The first byte is '1' when decoding succeeded
    public static boolean isSuccess(byte[] bArr) {
        return hasPayload(bArr) && bArr[0] == 49;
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
            } catch (Exception unused) {
                // not a number, fall back to 0
            }
        }
        return 0.0f;
    }

    // The second byte holds the type as an ASCII digit, the rest is the content
    public static DecodeResult toDecodeResult(byte[] bArr) {
        // Type -1 with null content means no result.
        if (bArr == null) {
            return new DecodeResult(null, -1);
        }
        // The status byte is not checked here. A two-byte array gives no result even when it
        // reports success.
        if (bArr.length <= 2) {
            return new DecodeResult(null, -1);
        }
        byte[] bArr2 = new byte[bArr.length - 2];
        System.arraycopy(bArr, 2, bArr2, 0, bArr2.length);
        // For the bytes "13abc" this gives type 3 and content "abc".
        return new DecodeResult(bArr2, bArr[1] - 48);
    }
}
