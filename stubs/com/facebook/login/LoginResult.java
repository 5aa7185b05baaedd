/*
 * Stand-in for the Facebook SDK's login result (Facebook sign-in can't be had here). None is
 * ever made: every login attempt ends in FacebookCallback.onError.
 */
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
    private final AccessToken accessToken;

    private LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
