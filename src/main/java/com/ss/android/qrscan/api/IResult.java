/*
 * Read-only view of one decode outcome, handed to scan and decode callbacks.
 */
package com.ss.android.qrscan.api;

/**
 * One scan or decode result as the host sees it.
 */
public interface IResult {
    boolean isSuccess();

    String getDataStr();

    boolean isDouYinCode();

    boolean needJump();
}
