/*
 * Stand-in for the app's privacy wrapper of the clipboard: puts the text on the target clipboard.
 */
package com.bytedance.bdauditsdkbase.privacy;

import android.content.ClipData;
import android.content.ClipboardManager;

import com.bytedance.knot.base.Context;

public class TTClipboardManager {
    private static final TTClipboardManager INSTANCE = new TTClipboardManager();

    public static TTClipboardManager getInstance() {
        return INSTANCE;
    }

    public void setText(Context context, CharSequence text) {
        ((ClipboardManager) context.targetObject).setPrimaryClip(ClipData.newPlainText(null, text));
    }
}
