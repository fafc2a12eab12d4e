/*
 * Carries a decoder's outcome to the decode listener; success depends on data alone, whatever
 * codeType says. getDataStr builds text with the platform default charset and gives an empty
 * string when there is no data.
 */
package com.android.bytedance.qrscan.barcodescanner;

/**
 * Decoded content and code type (1 QR code, 0 other barcodes, -1 none). Without data there is no
 * success.
 */
public class DecodeResult {
    private final byte[] data;
    private final int codeType;

    public DecodeResult(byte[] data, int codeType) {
        this.data = data;
        this.codeType = codeType;
    }

    public byte[] getData() {
        return data;
    }

    public int getCodeType() {
        return codeType;
    }

    public boolean isSuccess() {
        return data != null;
    }

    public String getDataStr() {
        return data == null ? "" : new String(data);
    }
}
