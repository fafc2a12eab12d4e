/*
 * Static logging front that forwards each level, with a message, a Throwable or both, to the
 * LogSink held in sink. While sink is null every call is dropped silently, so the scanner code can
 * log before any sink is installed.
 */
package com.android.bytedance.qrscan.barcodescanner;

public class QrLogger {

    /**
     * One shared sink for all tags, read again on each call, so replacing it takes effect for the
     * next log line.
     */
    public static LogSink sink;

    public static void debug(String tag, String msg) {
        if (sink != null) {
            sink.d(tag, msg);
        }
    }

    public static void info(String tag, String msg) {
        if (sink != null) {
            sink.i(tag, msg);
        }
    }

    public static void warn(String tag, String msg) {
        if (sink != null) {
            sink.w(tag, msg);
        }
    }

    public static void warn(String tag, Throwable e) {
        if (sink != null) {
            sink.w(tag, e);
        }
    }

    public static void warn(String tag, String msg, Throwable e) {
        if (sink != null) {
            sink.w(tag, msg, e);
        }
    }

    public static void error(String tag, Throwable e) {
        if (sink != null) {
            sink.e(tag, e);
        }
    }

    public static void error(String tag, String msg) {
        if (sink != null) {
            sink.e(tag, msg);
        }
    }

    public static void error(String tag, String msg, Throwable e) {
        if (sink != null) {
            sink.e(tag, msg, e);
        }
    }
}
