/*
 * Stand-in for the app's cubic-bezier interpolator: the curve from (0, 0) to (1, 1) with two
 * control points, or one of the preset curves by number.
 */
package com.ss.android.common.animate;

import android.view.animation.Interpolator;

public class CubicBezierInterpolator implements Interpolator {
    private static final double[][] PRESETS = {
            {0.25, 0.1, 0.25, 1}, // ease
            {0.42, 0, 1, 1}, // ease-in
            {0, 0, 0.58, 1}, // ease-out
            {0.42, 0, 0.58, 1}, // ease-in-out
    };

    private final double x1;
    private final double y1;
    private final double x2;
    private final double y2;

    public CubicBezierInterpolator(double x1, double y1, double x2, double y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    public CubicBezierInterpolator(int preset) {
        this(PRESETS[preset][0], PRESETS[preset][1], PRESETS[preset][2], PRESETS[preset][3]);
    }

    @Override
    public float getInterpolation(float input) {
        // x(t) grows with t, so bisection finds the t whose x is the input.
        double low = 0;
        double high = 1;
        double t = input;
        for (int i = 0; i < 30; i++) {
            t = (low + high) / 2;
            if (bezier(t, x1, x2) < input) {
                low = t;
            } else {
                high = t;
            }
        }
        return (float) bezier(t, y1, y2);
    }

    private static double bezier(double t, double p1, double p2) {
        double u = 1 - t;
        return 3 * u * u * t * p1 + 3 * u * t * t * p2 + t * t * t;
    }
}
