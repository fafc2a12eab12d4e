/*
 * Moves itself down the screen in an endless linear loop: init builds a translationY animator from
 * 0 to the screen height plus 200dp that restarts each cycle, start and onResume run it, and
 * onPause stops it. The animator is built only when the view's context is an Activity, so start,
 * onResume and onPause must only be called on views created that way.
 */
package com.ss.android.qrscan.barcodescanner;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.annotation.Nullable;

import com.bytedance.common.utility.UIUtils;

public class ScanTranslationAnimatorView extends View {

    private ObjectAnimator mTranslationAnimator;
    private volatile boolean isRunning;

    public ScanTranslationAnimatorView(Context context) {
        super(context);
        init();
    }

    public ScanTranslationAnimatorView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScanTranslationAnimatorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        if(!(getContext() instanceof Activity)){
            return;
        }
        DisplayMetrics dm = getResources().getDisplayMetrics();
        mTranslationAnimator = ObjectAnimator.ofFloat(this, "translationY", 0,
                dm.heightPixels + UIUtils.dip2Px(getContext(), 200));
        mTranslationAnimator.setInterpolator(new LinearInterpolator());
        mTranslationAnimator.setRepeatMode(ValueAnimator.RESTART);
        mTranslationAnimator.setRepeatCount(ValueAnimator.INFINITE);
        // Tall screens get a slower sweep: 2340x1080 gives 2340*9=21060 > 1080*16=17280, so 2500
        // ms; exactly 16:9, as 1920x1080, is not greater and gets 2000 ms.
        long duration = dm.heightPixels*9 > dm.widthPixels*16 ? 2500 : 2000;
        mTranslationAnimator.setDuration(duration); //time in ms
    }

    private void realStart() {
        isRunning = true;
        mTranslationAnimator.start();
    }

    public void start(){
        if(isRunning()) {
            return;
        }
        realStart();
    }

    /**
     * Unlike start, this skips the isRunning check and restarts the animator even if it is already
     * running.
     */
    public void onResume(){
        realStart();
    }

    public void onPause(){
        isRunning = false;
        mTranslationAnimator.end();
        clearAnimation();
    }

    public boolean isRunning() {
        return isRunning;
    }
}
