/*
 * Drives a range seek bar for a 60 s clip with real touch events and checks, through its change
 * listener, that every drag leaves the selected span between 2.05 s and 15 s long. The bar is
 * measured and laid out at 400 by 40 px with a 20 px inset, so x maps linearly onto seconds. The
 * listener keeps the last reported pair and counts reports. Values set in code are not reported;
 * the next touch reports them.
 */
package com.calrato.android.customUI;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ANRangeSeekBarTest {

    private ANRangeSeekBar<Double> bar;
    /**
     * Last min and max the listener received, in that order.
     */
    private final double[] reported = new double[2];
    private int reports;

    /** Presses at one x and lets go at another; x = 20 + 360 * seconds / 60. */
    private void drag(float fromX, float toX) {
        // All three events share one down time so the bar treats them as one gesture; y = 20 is
        // the middle of the 40 px bar.
        long downTime = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, fromX, 20, 0);
        MotionEvent move = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_MOVE, toX, 20, 0);
        MotionEvent up = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_UP, toX, 20, 0);
        bar.dispatchTouchEvent(down);
        bar.dispatchTouchEvent(move);
        bar.dispatchTouchEvent(up);
    }

    @Test
    public void selectedLengthStaysBetweenMinimumAndMaximum() {
        // A 60 s clip trimmed to between 2.05 s and 15 s, as VideoTrimmer sets it up.
        bar = new ANRangeSeekBar<Double>(0d, 60d, 2.05, 15d, RuntimeEnvironment.getApplication());
        // With 20 px on each side, 360 of the 400 px span the 60 s, which gives the mapping in
        // drag's comment.
        bar.padding = 20;
        // Measuring and laying out first gives the bar its width before any touch, and its
        // pixel-to-value mapping depends on that width.
        bar.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 400, 40);
        bar.setOnRangeSeekBarChangeListener((b, min, max) -> {
            reported[0] = min;
            reported[1] = max;
            reports++;
        });

        // Past the clip's end and too long: the max stops at 60 and the min follows to 45.
        bar.setSelectedMinValue(30d);
        bar.setSelectedMaxValue(65d);
        // The setters alone trigger no report.
        assertEquals(0, reports);
        // x = 290 is 45 s (20 + 360 × 45 / 60), where the min lands; this one press and release
        // produces exactly one report.
        drag(290, 290);
        assertEquals(1, reports);
        assertEquals(45, reported[0], 1e-9);
        assertEquals(60, reported[1], 1e-9);

        // The max thumb dragged below min + 2.05 pushes the min thumb down.
        drag(380, 260);
        assertEquals(37.95, reported[0], 1e-9);
        assertEquals(40, reported[1], 1e-9);

        // The min thumb dragged to 0 pulls the max thumb to 15.
        drag(247.7f, 20);
        assertEquals(0, reported[0], 1e-9);
        assertEquals(15, reported[1], 1e-9);
    }
}
