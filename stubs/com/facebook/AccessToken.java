/*
 * Stand-in for the Facebook SDK's access token (Facebook sign-in can't be had here). No token is
 * ever made: there is no current token.
 */
package com.facebook;

public final class AccessToken {
    private final String token;

    private AccessToken(String token) {
        this.token = token;
    }

    /** Always null: nobody is signed in to Facebook. */
    public static AccessToken getCurrentAccessToken() {
        return null;
    }

    public String getToken() {
        return token;
    }
}
