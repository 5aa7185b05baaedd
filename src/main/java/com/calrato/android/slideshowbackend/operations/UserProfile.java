/*
 * Holds the four sign-up values and turns them into the JSON body for creating a user. equals,
 * hashCode and toString all cover the same four fields, so the profile can serve as a map or
 * operation key. toString replaces the password with an MD5 digest.
 */
package com.calrato.android.slideshowbackend.operations;

import com.calrato.android.slideshowbackend.SlideshowBackendUtil;
import com.google.gson.Gson;

import java.util.LinkedHashMap;

/**
 * What a new user signs up with. RegisterUserOp sends it to the app service and keys itself on
 * it, so two profiles are equal when all four values are.
 */
public class UserProfile {

    /**
     * All fields are final, so the hash code cannot change while a profile is used as a key.
     */
    private final String firstName;
    private final String lastName;
    private final String email;
    private final String password;

    public UserProfile(String firstName, String lastName, String email, String password) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    /**
     * The body of POST /users:
     * {"user":{"first_name":…,"last_name":…,"email":…,"password":…}}. Missing values are left
     * out.
     */
    public String toAppServiceRequestString() {
        // LinkedHashMap keeps insertion order, so the JSON keys always come out in the order
        // first_name, last_name, email, password.
        LinkedHashMap<String, String> user = new LinkedHashMap<String, String>();
        user.put("first_name", firstName);
        user.put("last_name", lastName);
        user.put("email", email);
        user.put("password", password);
        LinkedHashMap<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("user", user);
        // Gson leaves out map entries whose value is null unless serializeNulls is set, which is
        // why missing values do not appear in the body.
        return new Gson().toJson(body);
    }

    @Override
    public boolean equals(Object o) {
        // Comparing classes exactly means an instance of a subclass never equals a plain
        // UserProfile, in either direction.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        UserProfile other = (UserProfile) o;
        return same(firstName, other.firstName) && same(lastName, other.lastName)
            && same(email, other.email) && same(password, other.password);
    }

    /**
     * Null-safe equality: two nulls are equal, and null never equals a string.
     */
    private static boolean same(String s1, String s2) {
        return (s1 == null) ? s2 == null : s1.equals(s2);
    }

    @Override
    public int hashCode() {
        // Combines the same four fields as equals, in the same order, so equal profiles always
        // hash alike. A null field adds 0, and a profile with all four values null hashes to 0.
        int result = 0;
        for (String s : new String[] {firstName, lastName, email, password}) {
            result = 31 * result + (s == null ? 0 : s.hashCode());
        }
        return result;
    }

    /**
     * Tells profiles apart as equals() does, but shows only a digest of the password, since op
     * keys and log lines are built from it.
     */
    @Override
    public String toString() {
        // A null password prints as "null", while any other password prints as its digest. Two
        // profiles that differ only by password therefore still print differently.
        return "UserProfile[" + firstName + ", " + lastName + ", " + email + ", "
            + (password == null ? null : SlideshowBackendUtil.md5(password)) + "]";
    }
}
