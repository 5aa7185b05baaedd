package com.calrato.android.dgv;

/**
 * Receives a moved cell's original position and its new position.
 */
public interface OnRearrangeListener {
	/**
	 * Called after cell swapping is complete
	 */
	public abstract void onRearrange(int origPos, int newPos);

}
