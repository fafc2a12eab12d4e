/*
 * Stand-in for the app's interface of screens that show their own toasts.
 */
package com.bytedance.common.utility;

public interface ICustomToast {
    void showCustomToast(String txt);

    void showCustomLongToast(int drawable, String txt);

    void showCustomToast(String txt, int durationMillis, int gravity);

    void showCustomToast(int drawable, String txt);

    void showCustomToast(int drawable, String txt, int durationMillis, int gravity);

    void dismissCustomToast();
}
