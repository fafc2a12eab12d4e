/*
 * Static helpers: a main-thread assertion, a file-extension check for common image types, and a
 * reader for a file's first byte.
 */
package com.android.bytedance.qrscan.barcodescanner;

import android.os.Looper;
import android.text.TextUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ScanUtil {
    public static void checkMainThread() {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new IllegalStateException("Must be called from the main thread.");
        }
    }

    /**
     * 是否是图片文件
     */
    public static boolean isImageFile(String filepath) {
        if(TextUtils.isEmpty(filepath)) {
            return false;
        }

        // Splits on literal dots and takes the last piece as the extension. The match is
        // case-sensitive, so "a.PNG" is false, while a bare "png" with no dot is true.
        String[] split = filepath.split("\\.");
        if (split == null || split.length == 0) {
            return false;
        }
        String type = split[split.length-1];
        if (TextUtils.isEmpty(type)) {
            return false;
        }
        if (type.equals("png") || type.equals("jpg") || type.equals("jpeg") || type.equals("gif")) {
            return true;
        }
        return false;
    }

    /**
     * 读取文件第一个字节
     */
    public static int readFirstByte(String filepath) {
        if (TextUtils.isEmpty(filepath)) {
            return -1;
        }

        try (InputStream fileStream = new FileInputStream(filepath)) {
            byte[] buffer = new byte[1];
            fileStream.read(buffer);
            // Masking yields 0 to 255 so the byte is never negative. An empty file leaves the
            // buffer at 0 and returns 0, while a missing file or a read error returns -1.
            return buffer[0] & 0xFF;

        } catch (FileNotFoundException e) {
            QrLogger.error("Util",e);
        } catch (IOException e) {
            QrLogger.error("Util", e);
        }

        return -1;
    }
}
