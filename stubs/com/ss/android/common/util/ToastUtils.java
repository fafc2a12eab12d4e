/*
 * Stand-in for the app's toast helper, with Android toasts.
 */
package com.ss.android.common.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

public class ToastUtils {
    private static Toast sToast;

    public static void showToast(Context context, String text) {
        show(context, text, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, String text, Drawable icon) {
        show(context, text, Toast.LENGTH_SHORT);
    }

    public static void showLongToast(Context context, String text) {
        show(context, text, Toast.LENGTH_LONG);
    }

    public static void showToastWithDuration(Context context, String text, int durationMillis) {
        show(context, text, durationMillis > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
    }

    public static void showToastWithDuration(Context context, String text, Drawable icon, int durationMillis) {
        showToastWithDuration(context, text, durationMillis);
    }

    public static void cancel() {
        if (sToast != null) {
            sToast.cancel();
            sToast = null;
        }
    }

    private static void show(Context context, String text, int duration) {
        cancel();
        sToast = Toast.makeText(context.getApplicationContext(), text, duration);
        sToast.show();
    }
}
