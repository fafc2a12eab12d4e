/*
 * Forwards non-empty scanned text to the token service registered with ServiceManager, and does
 * nothing when the text is empty or no service is registered.
 */
package com.ss.android.qrscan.api;

import android.text.TextUtils;

import com.bytedance.news.common.service.manager.ServiceManager;
import com.bytedance.services.share.api.ITokenService;

/**
 * The module's calls into the app.
 */
public class QrManagerDepend {

    /**
     * Hands scanned text to the app's share-token parser; without that service nothing happens.
     */
    public static void parseTextToken(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        // The service is looked up on every call, so one registered after start-up is still
        // reached.
        ITokenService tokenService = ServiceManager.getService(ITokenService.class);
        if (tokenService != null) {
            tokenService.parseTextToken(text);
        }
    }
}
