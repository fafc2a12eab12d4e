/*
 * Stand-in for the app's status bar helper, working on the activity's window.
 */
package com.bytedance.android.gaia.immersed;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class ImmersedStatusBarHelper {
    private final Activity mActivity;

    public ImmersedStatusBarHelper(Activity activity) {
        mActivity = activity;
    }

    public int getStatusBarHeight() {
        int id = mActivity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? mActivity.getResources().getDimensionPixelSize(id) : 0;
    }

    public void setUseLightStatusBarInternal(boolean light) {
        View decor = mActivity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(light ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    public void setFitsSystemWindows(boolean fits) {
        ViewGroup content = mActivity.findViewById(android.R.id.content);
        if (content != null && content.getChildCount() > 0) {
            content.getChildAt(0).setFitsSystemWindows(fits);
        }
    }

    public void setStatusBarColor(int colorRes) {
        mActivity.getWindow().setStatusBarColor(mActivity.getResources().getColor(colorRes));
    }
}
