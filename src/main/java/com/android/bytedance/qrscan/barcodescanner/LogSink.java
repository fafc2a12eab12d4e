/*
 * Declares the calls a host's logger implements to receive the library's messages, each taking a
 * tag with text, a throwable or both.
 */
package com.android.bytedance.qrscan.barcodescanner;

/**
 * Where QrLogger writes; the host installs one.
 */
public interface LogSink {
    void d(String tag, String message);

    void i(String tag, String message);

    void w(String tag, String message);

    void w(String tag, Throwable t);

    void w(String tag, String message, Throwable t);

    void e(String tag, Throwable t);

    void e(String tag, String message);

    void e(String tag, String message, Throwable t);
}
