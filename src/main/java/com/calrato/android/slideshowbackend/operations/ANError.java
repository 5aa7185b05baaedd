/*
 * Carries the details of a failed operation: a status code that stays 0 unless set, with -1 as the
 * general error code, short, long and user-facing messages, and a map of extra data, which
 * toString prints as tab-indented lines.
 */
package com.calrato.android.slideshowbackend.operations;

import java.util.HashMap;

public class ANError {
		
	static public final int STATUS_CODE_GENERAL_ERROR = -1;
	
	public int statusCode = 0;
	public String shortMessage;
	public String longMessage;
	public String userFriendlyMessage;
    public HashMap<String, Object> additionalInfo;

    @Override
	public String toString() {
		return 
		       "\tstatusCode: " +  statusCode + "\n" +
		       "\tshortMessage: " + shortMessage + "\n" +
		       "\tlongMessage: " + longMessage + "\n" +
		       "\tuserFriendlyMessage: " + userFriendlyMessage + "\n" +
		       "\tadditionalInfo: " + additionalInfo;
	}
    
}
