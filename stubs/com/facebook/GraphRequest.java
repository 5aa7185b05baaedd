/*
 * Stand-in for the Facebook SDK's Graph API request (Facebook sign-in can't be had here).
 */
package com.facebook;

public class GraphRequest {

    /** Null: the stand-in speaks no Graph API version. */
    public String getVersion() {
        return null;
    }
}
