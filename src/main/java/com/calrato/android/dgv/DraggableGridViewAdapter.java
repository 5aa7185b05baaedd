/*
 * Pools recycled cells by convert identifier in a map of lists. recycleCell fills the pools and
 * getConvertibleCell empties them last in, first out, so the pools hold no more cells than the
 * grid has handed back. The context is kept for subclasses that build views.
 */
package com.calrato.android.dgv;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Feeds a {@link DraggableGridView}. The grid hands its cells back through recycleCell before it
 * rebuilds them, and getView implementations take a pooled cell of the right kind with
 * getConvertibleCell before they inflate a new one.
 */
public abstract class DraggableGridViewAdapter extends BaseAdapter {

	private final Context context;

	/** Recycled cells by their convert identifier. */
	private final HashMap<String, ArrayList<View>> recycledCells = new HashMap<String, ArrayList<View>>();

	public DraggableGridViewAdapter(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * @return a recycled cell registered under convertId, taken out of the pool, or null when none is left
	 */
	public View getConvertibleCell(String convertId) {
		ArrayList<View> cells = recycledCells.get(convertId);
		if (cells == null || cells.isEmpty()) {
			return null;
		}
		// Taking from the end of the list avoids shifting the remaining entries.
		return cells.remove(cells.size() - 1);
	}

	/**
	 * Lets the cell release what it holds, then keeps it for reuse unless its convert identifier is null.
	 */
	public void recycleCell(DraggableGridViewCell cell) {
		// The cell is told to release its contents even when it isn't pooled, and only cells that
		// are Views are kept.
		cell.onCellRecycled();

		String convertId = cell.getConvertIdentifier();
		if (convertId != null && cell instanceof View) {
			ArrayList<View> cells = recycledCells.get(convertId);
			if (cells == null) {
				cells = new ArrayList<View>();
				recycledCells.put(convertId, cells);
			}
			cells.add((View) cell);
		}
	}
}
