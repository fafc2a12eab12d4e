/*
 * Plays a one-time pulse on the scan area: the view shrinks to 98% scale over 200 ms, then grows
 * back to full size over 200 ms, starting 300 ms after the shrink began. Both animator sets are
 * built once in init and set to null once started, so only the first onResume plays the pulse.
 */
package com.ss.android.qrscan.barcodescanner;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.ss.android.common.animate.CubicBezierInterpolator;

public class ScanAreaScaleAnimatorView extends View {

    private final int SHRINK_DURATION = 200;
    private final int ZOOM_DURATION = 200;
    private final int WAIT_DURATION = 100;

    private AnimatorSet mShrinkAnimatorSet = new AnimatorSet();
    /**
     * Public, yet set to null by the delayed runnable once it has started.
     */
    public AnimatorSet mZoomAnimatorSet = new AnimatorSet();

    public ScanAreaScaleAnimatorView(Context context) {
        super(context);
        init();
    }

    public ScanAreaScaleAnimatorView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScanAreaScaleAnimatorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // shrink
        ObjectAnimator shrinkX = ObjectAnimator.ofFloat(this, "scaleX", 1.0f, 0.98f);
        ObjectAnimator shrinkY = ObjectAnimator.ofFloat(this, "scaleY", 1.0f, 0.98f);
        mShrinkAnimatorSet.setInterpolator(new CubicBezierInterpolator(0, 0.56, 0.46, 1));
        mShrinkAnimatorSet.playTogether(shrinkX, shrinkY);
        mShrinkAnimatorSet.setDuration(SHRINK_DURATION);
        // zoom
        ObjectAnimator zoomX = ObjectAnimator.ofFloat(this, "scaleX", 0.98f, 1.0f);
        ObjectAnimator zoomY = ObjectAnimator.ofFloat(this, "scaleY", 0.98f, 1.0f);
        mZoomAnimatorSet.setInterpolator(new CubicBezierInterpolator(0));
        mZoomAnimatorSet.playTogether(zoomX, zoomY);
        mZoomAnimatorSet.setDuration(ZOOM_DURATION);
    }

    public void onResume() {
        // Makes this one-shot: the first call clears the shrink set, so later resumes do nothing.
        if (mShrinkAnimatorSet != null && mZoomAnimatorSet != null) {
            mShrinkAnimatorSet.start();
            mShrinkAnimatorSet = null;
            // The delay is WAIT_DURATION + SHRINK_DURATION = 300 ms from the shrink start, so the
            // zoom begins 100 ms after the shrink has ended.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    mZoomAnimatorSet.start();
                    mZoomAnimatorSet = null;
                }
            }, WAIT_DURATION + SHRINK_DURATION);
        }
    }
}
