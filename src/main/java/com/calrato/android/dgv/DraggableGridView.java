/*
 * Lays children out by slot. A child's index in the view group is its place in the grid, except
 * while a cell is lifted: then slotOfChild shifts the cells between the lifted cell's old place
 * and dropIndex, and onLayout puts the lifted cell under the finger. Every touch goes to the grid.
 * Without a drag, a GestureDetector turns touches into taps, scrolls, flings and long presses;
 * after a long press, raw moves go to dragTo until drop. A committed drop moves the child to its
 * new index so that index and slot agree again, and a repeating edgeScroll runnable scrolls while
 * the finger rests near the top or bottom. Scroll is always kept within 0..maxScrollY, which
 * depends on the columns and cell size worked out in onMeasure.
 */
package com.calrato.android.dgv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.OverScroller;

/**
 * A vertically scrolling grid of square cells whose children are the cells themselves, in adapter
 * order. A tap reports the cell to the item click listener. While a rearrange listener is set, a
 * long press lifts a cell, the finger drags it (scrolling at the top and bottom edges) and the
 * drop reports the cell's data position and the data position of the cell it landed on.
 */
public class DraggableGridView extends ViewGroup {

	/** Cells are at least this wide; the column count follows from the width. */
	private static final int MIN_CELL_SIZE_DP = 100;
	private static final int SPACING_DP = 4;
	/**
	 * The number of pixels moved on each run of edgeScroll, which repeats every 16 ms while a cell
	 * is lifted.
	 */
	private static final int EDGE_SCROLL_STEP_DP = 8;
	private static final float DRAGGED_CELL_SCALE = 1.15f;

	private DraggableGridViewAdapter adapter;
	private AdapterView.OnItemClickListener onItemClickListener;
	private OnRearrangeListener onRearrangeListener;

	private final GestureDetector gestureDetector;
	private final OverScroller scroller;
	private final int minCellSize, spacing, edgeScrollStep;

	/**
	 * Set in onMeasure and read by layout, hit testing and scrolling, so all of those rely on a
	 * prior measure pass.
	 */
	private int columns = 1;
	private int cellSize;
	private boolean scrollToBottomOnLayout;

	/** The lifted cell, null when no drag is going on. */
	private View draggedCell;
	/** Child index of the lifted cell, and the slot it would drop into. */
	private int dragIndex = -1, dropIndex = -1;
	/** Last finger position on screen, and where the finger holds the cell. */
	private float touchX, touchY;
	private int grabX, grabY;

	public DraggableGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		minCellSize = (int) (MIN_CELL_SIZE_DP * density);
		spacing = (int) (SPACING_DP * density);
		edgeScrollStep = (int) (EDGE_SCROLL_STEP_DP * density);
		scroller = new OverScroller(context);
		gestureDetector = new GestureDetector(context, new GestureListener());
		// Without this call getChildDrawingOrder is never consulted, and the lifted cell could be
		// drawn under its neighbours.
		setChildrenDrawingOrderEnabled(true);
	}

	public void setAdapter(DraggableGridViewAdapter adapter) {
		// The old cells go back to the old adapter's pool before that adapter is replaced, so
		// refreshGrid then finds nothing left to recycle.
		recycleCells();
		this.adapter = adapter;
		refreshGrid();
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		onItemClickListener = listener;
	}

	public void removeOnItemClickListener() {
		onItemClickListener = null;
	}

	public void setOnRearrangeListener(OnRearrangeListener listener) {
		onRearrangeListener = listener;
	}

	public void removeOnRearrangeListener() {
		onRearrangeListener = null;
	}

	/**
	 * Hands every cell back to the adapter and removes it.
	 */
	public void emptyGridView() {
		recycleCells();
	}

	/**
	 * Rebuilds the cells from the adapter's current data.
	 */
	public void refreshGrid() {
		recycleCells();
		if (adapter == null) {
			return;
		}
		for (int i = 0; i < adapter.getCount(); i++) {
			// A null convertView is passed, so reuse depends on the adapter taking a pooled cell
			// with getConvertibleCell. Null cells are skipped, which means a child index need not
			// equal a data position; that is why drop asks each cell for getPositionInData.
			View cell = adapter.getView(i, null, this);
			if (cell != null) {
				addView(cell);
			}
		}
	}

	/**
	 * Shows the last row once the grid is next laid out.
	 */
	public void scrollToBottom() {
		// Deferred to onLayout, because the bottom depends on a content height that is known only
		// after measuring.
		scrollToBottomOnLayout = true;
		requestLayout();
	}

	private void recycleCells() {
		// A drag in progress ends without a report: the cell gets its normal scale and alpha back
		// before it enters the pool, and the edge scroll stops.
		if (draggedCell != null) {
			liftCell(draggedCell, false);
			draggedCell = null;
			removeCallbacks(edgeScroll);
		}
		// Children are copied first because removeAllViews leaves nothing for getChildAt to
		// return. Only DraggableGridViewCell children go back to the adapter.
		View[] cells = new View[getChildCount()];
		for (int i = 0; i < cells.length; i++) {
			cells[i] = getChildAt(i);
		}
		removeAllViews();
		for (View cell : cells) {
			if (adapter != null && cell instanceof DraggableGridViewCell) {
				adapter.recycleCell((DraggableGridViewCell) cell);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// One leading spacing is taken off, and then each column needs a cell plus its trailing
		// spacing. At density 3, minCellSize is 300 and spacing 12, so a 1080 px view gives inner
		// 1068, columns 1068 / 312 = 3 and cellSize 1068 / 3 - 12 = 344; 12 + 3 * (344 + 12) then
		// fills 1080 exactly.
		int inner = width - getPaddingLeft() - getPaddingRight() - spacing;
		columns = Math.max(1, inner / (minCellSize + spacing));
		cellSize = Math.max(0, inner / columns - spacing);

		int cellSpec = MeasureSpec.makeMeasureSpec(cellSize, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(cellSpec, cellSpec);
		}
		// Width always takes the spec size. Height asks for the whole content, resolveSize cuts
		// that to an AT_MOST limit, and scrolling covers the rest.
		setMeasuredDimension(width, resolveSize(contentHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View cell = getChildAt(i);
			int left, top;
			if (cell == draggedCell) {
				// A constant grab offset keeps the same point of the cell under the finger. touchX
				// and touchY are in view coordinates, so the scroll is added to reach content
				// coordinates.
				left = (int) touchX + getScrollX() - grabX;
				top = (int) touchY + getScrollY() - grabY;
			} else {
				int slot = slotOfChild(i);
				// With 3 columns, slot 4 is column 1 of row 1.
				left = getPaddingLeft() + spacing + (slot % columns) * (cellSize + spacing);
				top = getPaddingTop() + spacing + (slot / columns) * (cellSize + spacing);
			}
			cell.layout(left, top, left + cellSize, top + cellSize);
		}
		// Also pulls the scroll back when the content has shrunk below the current position, for
		// example after cells are removed.
		if (scrollToBottomOnLayout) {
			scrollToBottomOnLayout = false;
			scrollTo(0, maxScrollY());
		} else if (getScrollY() > maxScrollY()) {
			scrollTo(0, maxScrollY());
		}
	}

	/** While a cell is lifted, the cells between its place and the drop slot move up one place. */
	private int slotOfChild(int index) {
		// Dragging child 1 to slot 4 puts children 2, 3 and 4 in slots 1, 2 and 3, and dragging 4
		// to 1 puts children 1, 2 and 3 in slots 2, 3 and 4. The lifted child's own slot is never
		// used, because onLayout places it by the finger.
		if (draggedCell != null) {
			if (dragIndex < index && index <= dropIndex) {
				return index - 1;
			}
			if (dropIndex <= index && index < dragIndex) {
				return index + 1;
			}
		}
		return index;
	}

	private int contentHeight() {
		// Rows are rounded up, so 7 cells in 3 columns need 3 rows. With no cells, only the
		// padding and one spacing remain.
		int rows = (getChildCount() + columns - 1) / columns;
		return getPaddingTop() + getPaddingBottom() + spacing + rows * (cellSize + spacing);
	}

	private int maxScrollY() {
		// Zero when the content fits in the view, which allows no scrolling.
		return Math.max(0, contentHeight() - getHeight());
	}

	private int clampScrollY(int y) {
		return Math.max(0, Math.min(y, maxScrollY()));
	}

	/** The lifted cell is drawn last, above the others. */
	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		// With 5 children and dragIndex 1, the drawing order is 0, 2, 3, 4, 1. The bounds check
		// skips reordering when dragIndex no longer names a child.
		if (draggedCell == null || dragIndex >= childCount) {
			return i;
		}
		if (i == childCount - 1) {
			return dragIndex;
		}
		return i < dragIndex ? i : i + 1;
	}

	@Override
	public void computeScroll() {
		// The view system calls this while drawing; each call moves the scroll along the fling and
		// asks for another frame until the scroller finishes.
		if (scroller.computeScrollOffset()) {
			scrollTo(0, clampScrollY(scroller.getCurrY()));
			postInvalidateOnAnimation();
		}
	}

	/** Cells only show their data; every gesture belongs to the grid. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Once a long press has started a drag, the rest of that gesture skips the detector, so
		// moves drag the cell instead of scrolling and the release drops it.
		if (draggedCell == null) {
			gestureDetector.onTouchEvent(ev);
			return true;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			dragTo(ev.getX(), ev.getY());
			break;
		case MotionEvent.ACTION_UP:
			drop(true);
			break;
		case MotionEvent.ACTION_CANCEL:
			drop(false);
			break;
		}
		return true;
	}

	/** @return the index of the cell under a point of the view, or -1 */
	private int indexAt(float x, float y) {
		// Uses laid-out bounds in content coordinates, with left and top inclusive and right and
		// bottom exclusive, so a point in the spacing between cells gives -1.
		int contentX = (int) x + getScrollX(), contentY = (int) y + getScrollY();
		for (int i = 0; i < getChildCount(); i++) {
			View cell = getChildAt(i);
			if (contentX >= cell.getLeft() && contentX < cell.getRight()
					&& contentY >= cell.getTop() && contentY < cell.getBottom()) {
				return i;
			}
		}
		return -1;
	}

	private void startDrag(int index, float x, float y) {
		draggedCell = getChildAt(index);
		dragIndex = index;
		dropIndex = index;
		// The grab offset comes from the cell's unscaled layout bounds and is taken before
		// liftCell scales it.
		grabX = (int) x + getScrollX() - draggedCell.getLeft();
		grabY = (int) y + getScrollY() - draggedCell.getTop();
		liftCell(draggedCell, true);
		performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		// The first dragTo sets dropIndex and relayouts at once, and posting edgeScroll starts its
		// repeating checks.
		dragTo(x, y);
		post(edgeScroll);
	}

	private void dragTo(float x, float y) {
		touchX = x;
		touchY = y;
		int contentX = (int) x + getScrollX() - getPaddingLeft() - spacing;
		int contentY = (int) y + getScrollY() - getPaddingTop() - spacing;
		// Column is clamped on both sides but row only below zero, and dropIndex is capped at the
		// last child, so a finger below the last cell drops at the end. With 356 px per cell and
		// spacing, contentX 400 and contentY 800 give column 1 and row 2, which is slot 7 in 3
		// columns.
		int column = Math.max(0, Math.min(columns - 1, contentX / (cellSize + spacing)));
		int row = Math.max(0, contentY / (cellSize + spacing));
		dropIndex = Math.min(getChildCount() - 1, row * columns + column);
		requestLayout();
	}

	/**
	 * Puts the lifted cell down. A committed move to another slot reorders the children and
	 * reports the data positions of the cell and of the cell it replaced.
	 */
	private void drop(boolean commit) {
		View cell = draggedCell;
		int from = dragIndex, to = dropIndex;
		// draggedCell is cleared before the layout request so that every child, this one included,
		// goes back to slot layout.
		draggedCell = null;
		removeCallbacks(edgeScroll);
		liftCell(cell, false);
		requestLayout();
		// A cancel, or a drop on the cell's own slot, only restores the cell.
		if (!commit || from == to) {
			return;
		}

		int fromPosition, toPosition;
		try {
			// Both positions are read before the reorder, so toPosition belongs to the child now
			// at index to, the cell being replaced. If either cell has no data, nothing is moved
			// or reported.
			fromPosition = ((DraggableGridViewCell) cell).getPositionInData();
			toPosition = ((DraggableGridViewCell) getChildAt(to)).getPositionInData();
		} catch (DraggableGridViewCell.CellDataNotSetException e) {
			return;
		}
		// Detaching and reattaching moves the child to index to without a full remove and add, so
		// afterwards its index matches the slot shown during the drag.
		detachViewFromParent(from);
		attachViewToParent(cell, to, cell.getLayoutParams());
		if (onRearrangeListener != null) {
			onRearrangeListener.onRearrange(fromPosition, toPosition);
		}
	}

	private static void liftCell(View cell, boolean lifted) {
		// Scaling is about the view's pivot, by default its centre, so the lifted cell grows
		// around its middle.
		cell.setScaleX(lifted ? DRAGGED_CELL_SCALE : 1f);
		cell.setScaleY(lifted ? DRAGGED_CELL_SCALE : 1f);
		cell.setAlpha(lifted ? 0.8f : 1f);
	}

	/** Scrolls while the dragging finger rests in the top or bottom half cell of the view. */
	private final Runnable edgeScroll = new Runnable() {
		@Override
		public void run() {
			if (draggedCell == null) {
				return;
			}
			int step = 0;
			// Uses the latest finger position even when the finger has stopped, so holding still
			// near an edge keeps scrolling. With cellSize 344, each zone is 172 px tall.
			if (touchY < cellSize / 2) {
				step = -edgeScrollStep;
			} else if (touchY > getHeight() - cellSize / 2) {
				step = edgeScrollStep;
			}
			int y = clampScrollY(getScrollY() + step);
			if (y != getScrollY()) {
				scrollTo(0, y);
				// The content has moved under a still finger, so the drop slot and the lifted
				// cell's place are worked out again.
				dragTo(touchX, touchY);
			}
			// The loop ends at the check at the top once draggedCell is cleared, and drop and
			// recycleCells also remove the pending run.
			postDelayed(this, 16);
		}
	};

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			// Stops a running fling when a new touch lands. Returning true is what makes the
			// detector report the rest of the gesture.
			scroller.forceFinished(true);
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			int index = indexAt(e.getX(), e.getY());
			if (index >= 0 && onItemClickListener != null) {
				// No AdapterView is passed as the parent, and both the position and the id come
				// from the child index.
				onItemClickListener.onItemClick(null, getChildAt(index), index, adapter.getItemId(index));
			}
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			int index = indexAt(e.getX(), e.getY());
			// Without a rearrange listener, a long press does nothing and cells cannot be moved.
			if (index >= 0 && onRearrangeListener != null) {
				startDrag(index, e.getX(), e.getY());
			}
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// distanceY is positive when the finger moves up, which raises the scroll and shows
			// lower rows. The parent is then stopped from intercepting the vertical drag.
			scrollTo(0, clampScrollY(getScrollY() + (int) distanceY));
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Velocity is negated because content scrolls opposite to the finger, and the fling is
			// bounded to 0..maxScrollY.
			scroller.fling(0, getScrollY(), 0, (int) -velocityY, 0, 0, 0, maxScrollY());
			postInvalidateOnAnimation();
			return true;
		}
	}
}
