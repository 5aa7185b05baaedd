/*
 * A MediaPickerCell subclass that only adds a fixed convert identifier string.
 */
package com.calrato.android.photopicker;

import android.content.Context;
import android.util.AttributeSet;

public class PhotoPickerCell extends MediaPickerCell {

	public static final String CONVERT_IDENTIFIER = "PHOTO_PICKER_CELL";

	public PhotoPickerCell(Context context, AttributeSet attr) {
		super(context, attr);
	}

	/**
	 * Every instance returns the same constant, so all photo cells share one identifier.
	 */
	@Override
	public String getConvertIdentifier() {
		return CONVERT_IDENTIFIER;
	}

}
