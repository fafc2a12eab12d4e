/*
 * Callbacks for a scene: a decoded result, with fromPicture true for gallery images, and a close
 * notification.
 */
package com.ss.android.qrscan.barcodescanner;

import com.ss.android.qrscan.api.IResult;

import org.jetbrains.annotations.NotNull;

public interface IScanScenes {
    void onResult(@NotNull IResult result, boolean fromPicture);

    void onClose();
}
