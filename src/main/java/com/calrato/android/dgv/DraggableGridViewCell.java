package com.calrato.android.dgv;

/**
 * A Cell implements DraggableGridViewCell in order to work with the {@link DraggableGridView}
 */
public interface DraggableGridViewCell {

	/** This method will be called by the GridView
	 * It is guaranteed that the cell will already have been setup with the corresponding data and default layout parameters
	 */
	public void onCellRecycled();

	/** This optional identifier is used to determine if cells can be recycled.
	 *  It is up to the implementing class to return a unique identifier string in order for recycling to 
	 *  function correctly.  
	 *  Returning null from this method means no cell recycling for this cell type.
	 *
	 * @return A unique identifier string that allows Cell object recycling.  Return null to disable recycling for this cell
	 */
	public String getConvertIdentifier();

	/** Called by the GridView when drag operations finish.
	 *
	 * @return position of this cell inside the datasource that feeds the DraggableGridView
	 */
	public int getPositionInData() throws CellDataNotSetException;

	/** Called by the GridView when a cell is being recycled to be bound to a different data object.  Implementing classes should handle
	 *  this method and change any instance-specific data fields with the new object.
	 *
	 * @param newData The object data that this Cell instance should now represent.
	 */
	public boolean changeDataForCell(Object newData);

	/**
	 * Declared by getPositionInData for a cell that has no data bound yet.
	 */
	public static class CellDataNotSetException extends Exception {

		/**
		 * Changing this breaks deserializing instances written with the old value.
		 */
		private static final long serialVersionUID = 5873407558903904122L;

		/**
		 * @param msg
		 *            The exception 'help' msg
		 */
		public CellDataNotSetException(String msg) {
			// The message is kept as the exception detail returned by getMessage.
			super(msg);
		}
	}
}
