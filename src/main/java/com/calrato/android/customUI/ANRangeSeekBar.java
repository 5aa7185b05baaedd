/*
 * Keeps the selection as two doubles and turns them into T only when reporting, so every number
 * type follows one arithmetic path. setValue is the single place that enforces the range rules,
 * for the constructor, the public setters and touch alike, and each change ends in invalidate so
 * that onDraw maps the values back to pixels with valueToX. Touch picks a thumb on down, moves it
 * through setValue on every move and on release, and notifies the listener according to
 * notifyWhileDragging.
 */
package com.calrato.android.customUI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs that select a range between an absolute minimum and maximum. The selected
 * length always stays between the given minimum and maximum length: the thumb being set or
 * dragged takes its value, and the other thumb moves along when the length would leave those
 * bounds. A thumb for value v sits at x = padding + (width - 2 * padding) * (v - min) / (max - min).
 * A marker line (the play position) is drawn at setCustomMarkerPosition while customMarkerVisible
 * is true.
 *
 * @param <T> the number type of the values (Integer, Long, Float or Double)
 */
public class ANRangeSeekBar<T extends Number> extends View {

	/**
	 * Sizes are in dp and are multiplied by density where they are used, so a 4 dp track is 12 px
	 * tall at density 3.
	 */
	private static final int HEIGHT_DP = 40;
	private static final int TRACK_HEIGHT_DP = 4;
	private static final int THUMB_WIDTH_DP = 10;
	private static final int MARKER_WIDTH_DP = 2;

	/** Horizontal distance, in pixels, from either side of the view to the ends of the track. */
	public float padding;
	/** Draws the marker at the position given to setCustomMarkerPosition. */
	public boolean customMarkerVisible = false;

	/**
	 * The original objects serve the getters and toT, which picks the reported type from
	 * absoluteMinValue's runtime class.
	 */
	private final T absoluteMinValue, absoluteMaxValue;
	private final double absMin, absMax, minRange, maxRange;
	private double selectedMin, selectedMax;
	/**
	 * Held in value units and clamped to the absolute range only when drawn, so a position outside
	 * that range puts the marker at the nearer end.
	 */
	private double markerPosition;

	private boolean notifyWhileDragging = false;
	private OnRangeSeekBarChangeListener<T> listener;
	/** Null when no thumb is dragged, otherwise whether it is the min thumb. */
	private Boolean draggingMinThumb = null;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();
	private final float density;

	public ANRangeSeekBar(T absoluteMinValue, T absoluteMaxValue, T minRangeLength, T maxRangeLength, Context context) {
		super(context);
		this.absoluteMinValue = absoluteMinValue;
		this.absoluteMaxValue = absoluteMaxValue;
		absMin = absoluteMinValue.doubleValue();
		absMax = absoluteMaxValue.doubleValue();
		minRange = minRangeLength.doubleValue();
		maxRange = maxRangeLength.doubleValue();
		density = context.getResources().getDisplayMetrics().density;
		// selectedMax must hold absMax before setValue(true, ...) runs, because that branch clamps
		// the existing max into the length bounds. With 0..100 and lengths 5..30, min becomes
		// clamp(0, 0, 95) = 0 and max becomes min(100, clamp(100, 5, 30)) = 30, so the initial
		// selection is 0..30.
		selectedMax = absMax;
		setValue(true, absMin);
	}

	public T getAbsoluteMinValue() {
		return absoluteMinValue;
	}

	public T getAbsoluteMaxValue() {
		return absoluteMaxValue;
	}

	/**
	 * Sets the min thumb without notifying the listener.
	 */
	public void setSelectedMinValue(T value) {
		setValue(true, value.doubleValue());
	}

	/**
	 * Sets the max thumb without notifying the listener.
	 */
	public void setSelectedMaxValue(T value) {
		setValue(false, value.doubleValue());
	}

	/**
	 * @param notifyWhileDragging true to report every move of a thumb, false to report only where it is let go
	 */
	public void setNotifyWhileDragging(boolean notifyWhileDragging) {
		this.notifyWhileDragging = notifyWhileDragging;
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
		this.listener = listener;
	}

	/**
	 * @param position the marker's value, in the units of the bar's values
	 */
	public void setCustomMarkerPosition(double position) {
		markerPosition = position;
		invalidate();
	}

	/**
	 * Moves one thumb inside the absolute range (leaving room for the minimum length), then the
	 * other one as far as the length bounds require.
	 */
	private void setValue(boolean minThumb, double value) {
		if (minThumb) {
			// With 0..100, lengths 5..30 and max at 90, setting 97 gives min clamp(97, 0, 95) =
			// 95, and then max clamp(90, 100, 125) = 100. Setting 50 gives max clamp(90, 55, 80) =
			// 80, so the max thumb is pulled down along with the min thumb.
			selectedMin = clamp(value, absMin, absMax - minRange);
			selectedMax = Math.min(absMax, clamp(selectedMax, selectedMin + minRange, selectedMin + maxRange));
		} else {
			// Mirrors the min branch. With min at 40, setting max to 90 gives min clamp(40, 60,
			// 85) = 60, which drags the min thumb up to keep the length at most 30.
			selectedMax = Math.min(absMax, clamp(value, absMin + minRange, absMax));
			selectedMin = Math.max(absMin, clamp(selectedMin, selectedMax - maxRange, selectedMax - minRange));
		}
		invalidate();
	}

	/** Keeps value between low and high; low wins when they cross. */
	private static double clamp(double value, double low, double high) {
		return Math.max(low, Math.min(high, value));
	}

	private float valueToX(double value) {
		// Equal ends would divide by zero, so every value is then drawn at the left end of the
		// track.
		double fraction = absMax == absMin ? 0 : (value - absMin) / (absMax - absMin);
		return (float) (padding + (getWidth() - 2 * padding) * fraction);
	}

	private double xToValue(float x) {
		double trackWidth = getWidth() - 2 * padding;
		// Before the first layout, or when padding takes up the whole width, the track width is
		// zero or less and every x maps to absMin. Otherwise x is clamped to the track, so a
		// finger past an end gives that end. Width 400, padding 20 and x 110 give (110 - 20) / 360
		// = 0.25, which is 25 on a 0..100 bar.
		double fraction = trackWidth <= 0 ? 0 : clamp((x - padding) / trackWidth, 0, 1);
		return absMin + fraction * (absMax - absMin);
	}

	@SuppressWarnings("unchecked")
	private T toT(double value) {
		if (absoluteMinValue instanceof Integer) {
			// Integer and Long are rounded to the nearest whole value, so 24.6 is reported as 25,
			// while Float is narrowed.
			return (T) Integer.valueOf((int) Math.round(value));
		} else if (absoluteMinValue instanceof Long) {
			return (T) Long.valueOf(Math.round(value));
		} else if (absoluteMinValue instanceof Float) {
			return (T) Float.valueOf((float) value);
		}
		return (T) Double.valueOf(value);
	}

	private void notifyListener() {
		if (listener != null) {
			listener.onRangeSeekBarValuesChanged(this, toT(selectedMin), toT(selectedMax));
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// An unconstrained width gets 200 dp; otherwise the spec size is taken as is, even under
		// AT_MOST. Height asks for 40 dp and lets resolveSize fit it to the spec.
		int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? (int) (200 * density) : MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(width, resolveSize((int) (HEIGHT_DP * density), heightMeasureSpec));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false for a disabled bar leaves the gesture to the parent, and no thumb is
		// picked.
		if (!isEnabled()) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// The nearer thumb is taken; when both sit together, the side of the touch decides.
			float minDistance = Math.abs(event.getX() - valueToX(selectedMin));
			float maxDistance = Math.abs(event.getX() - valueToX(selectedMax));
			draggingMinThumb = minDistance < maxDistance || (minDistance == maxDistance && event.getX() < valueToX(selectedMin));
			// Down only picks the thumb, which moves on the first move or on release. Disallowing
			// interception keeps a scrolling parent from taking over the drag.
			setPressed(true);
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// A move with no picked thumb, such as one after a cancel, is ignored.
			if (draggingMinThumb != null) {
				setValue(draggingMinThumb, xToValue(event.getX()));
				if (notifyWhileDragging) {
					notifyListener();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (draggingMinThumb != null) {
				setValue(draggingMinThumb, xToValue(event.getX()));
				// Release always notifies, so with notifyWhileDragging false the listener hears
				// once per drag, with the final values.
				notifyListener();
			}
			// fall through
		case MotionEvent.ACTION_CANCEL:
			// Up falls through to here, so both up and cancel clear the picked thumb and the
			// pressed state.
			draggingMinThumb = null;
			setPressed(false);
			break;
		}
		// True is returned for every action so that the bar keeps receiving the rest of the
		// gesture after down.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float centerY = getHeight() / 2f;
		float trackHalf = TRACK_HEIGHT_DP * density / 2;
		float minX = valueToX(selectedMin), maxX = valueToX(selectedMax);

		// Layers are drawn back to front: the full track, the selected span between the thumbs,
		// the marker over the whole height, and then both thumbs on top.
		paint.setColor(0xFF808080);
		rect.set(padding, centerY - trackHalf, getWidth() - padding, centerY + trackHalf);
		canvas.drawRect(rect, paint);

		paint.setColor(0xFFFBD663);
		rect.set(minX, centerY - trackHalf, maxX, centerY + trackHalf);
		canvas.drawRect(rect, paint);

		if (customMarkerVisible) {
			float markerX = valueToX(clamp(markerPosition, absMin, absMax));
			float markerHalf = MARKER_WIDTH_DP * density / 2;
			paint.setColor(0xFFE53935);
			rect.set(markerX - markerHalf, 0, markerX + markerHalf, getHeight());
			canvas.drawRect(rect, paint);
		}

		float thumbHalf = THUMB_WIDTH_DP * density / 2;
		// Thumbs span the middle 70 percent of the height, and a corner radius of half their width
		// rounds their ends.
		float thumbTop = getHeight() * 0.15f, thumbBottom = getHeight() * 0.85f;
		paint.setColor(0xFFFFFFFF);
		rect.set(minX - thumbHalf, thumbTop, minX + thumbHalf, thumbBottom);
		canvas.drawRoundRect(rect, thumbHalf, thumbHalf, paint);
		rect.set(maxX - thumbHalf, thumbTop, maxX + thumbHalf, thumbBottom);
		canvas.drawRoundRect(rect, thumbHalf, thumbHalf, paint);
	}

	public interface OnRangeSeekBarChangeListener<T> {
		void onRangeSeekBarValuesChanged(ANRangeSeekBar<?> bar, T minValue, T maxValue);
	}
}
