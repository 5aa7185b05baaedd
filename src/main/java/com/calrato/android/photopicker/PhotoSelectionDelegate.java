/*
 * Contract for the shared selection the picker reads and changes; entries are found by path
 * through getSelectionByUri, and add and remove report success as booleans.
 */
package com.calrato.android.photopicker;

import java.util.List;

public interface PhotoSelectionDelegate {
	public int 						countSelections();
	public int						countSelections(int mediaType);
	public boolean 					addToSelection(final UserMediaInfo albumPhotoEntry);
	public boolean 					removeFromSelection(final UserMediaInfo selectionToRemove);
	public void 					clearSelections();
	public UserMediaInfo 			getSelectionByUri(final String uri);
	public List<UserMediaInfo> 		getAllSelections();
}
