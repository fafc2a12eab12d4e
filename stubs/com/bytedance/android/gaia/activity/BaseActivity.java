/*
 * Stand-in for the app's base activity: sets the layout from getLayout(), gives the status bar
 * helper and hands permission answers to PermissionsManager.
 */
package com.bytedance.android.gaia.activity;

import android.app.Activity;
import android.os.Bundle;

import com.bytedance.android.gaia.immersed.ImmersedStatusBarHelper;
import com.ss.android.common.app.permission.PermissionsManager;

public class BaseActivity extends Activity {
    private ImmersedStatusBarHelper mImmersedStatusBarHelper;
    private boolean mSlideable = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int layout = getLayout();
        if (layout != 0) {
            setContentView(layout);
        }
    }

    protected int getLayout() {
        return 0;
    }

    public ImmersedStatusBarHelper getImmersedStatusBarHelper() {
        if (mImmersedStatusBarHelper == null) {
            mImmersedStatusBarHelper = new ImmersedStatusBarHelper(this);
        }
        return mImmersedStatusBarHelper;
    }

    /**
     * Whether a swipe may close the screen; this host has no swipe-back.
     */
    public void setSlideable(boolean slideable) {
        mSlideable = slideable;
    }

    public boolean isViewValid() {
        return !isFinishing() && !isDestroyed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
    }
}
