/*
 * Base for preview-size strategies: subclasses supply the framing rectangle and may override
 * score, and sortByScore orders candidates by descending score in place.
 */
package com.android.bytedance.qrscan.barcodescanner.camera;

import android.graphics.Rect;

import com.android.bytedance.qrscan.barcodescanner.Size;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class SizeStrategy {
    private static final String TAG = "SizeStrategy";

    public abstract Rect computeFramingRect(Size size, Size desiredSize);

    protected float score(Size size, Size desiredSize) {
        // A constant default makes every size tie, so the stable sort keeps the input order.
        return 0.5f;
    }

    public Size getBestSize(List<Size> list, Size desiredSize) {
        // Throws IndexOutOfBoundsException when the list is empty.
        return sortByScore(list, desiredSize).get(0);
    }

    public List<Size> sortByScore(List<Size> list, final Size desiredSize) {
        if (desiredSize == null) {
            return list;
        }
        // Highest score first
        Collections.sort(list, new Comparator<Size>() {
            @Override
            public int compare(Size first, Size second) {
                return compareSizes(first, second);
            }

            public int compareSizes(Size first, Size second) {
                float score = SizeStrategy.this.score(first, desiredSize);
                // Arguments are swapped so that higher scores sort first; scores are recomputed on
                // every comparison.
                return Float.compare(SizeStrategy.this.score(second, desiredSize), score);
            }
        });
        return list;
    }
}
