/*
 * Stand-in for the Facebook SDK's login manager (Facebook sign-in can't be had here). Nobody is
 * ever signed in, so logging out does nothing.
 */
package com.facebook.login;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * Empty, whereas the SDK's logOut clears the current access token.
     */
    public void logOut() {
    }
}
