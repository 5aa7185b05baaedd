/*
 * Holds two values. equals and hashCode combine both fields null-safely so that equal credentials
 * hash alike, and toString replaces the password with SlideshowBackendUtil.md5 of it.
 */
package com.calrato.android.slideshowbackend;

/**
 * A username (the user's email) and password, sent to the app service by LogInUserOp. Two
 * credentials are equal when both values are; LogInUserOp puts toString() into its op key.
 */
public class BasicAuthenticationCredentials {

    private final String username;
    private final String password;

    public BasicAuthenticationCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public boolean equals(Object o) {
        // Comparing with getClass rather than instanceof means an instance of a subclass never
        // equals an instance of this class.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        BasicAuthenticationCredentials other = (BasicAuthenticationCredentials) o;
        return (username == null ? other.username == null : username.equals(other.username))
            && (password == null ? other.password == null : password.equals(other.password));
    }

    @Override
    public int hashCode() {
        // A null field counts as 0, matching equals, which treats two nulls as equal.
        return 31 * (username == null ? 0 : username.hashCode()) + (password == null ? 0 : password.hashCode());
    }

    /**
     * Tells credentials apart as equals() does, but shows only a digest of the password, since op
     * keys and log lines are built from it.
     */
    @Override
    public String toString() {
        // A null password is shown as null rather than digested.
        return "BasicAuthenticationCredentials[" + username + ", "
            + (password == null ? null : SlideshowBackendUtil.md5(password)) + "]";
    }
}
