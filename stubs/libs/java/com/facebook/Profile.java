/*
 * Stand-in for the Facebook SDK's profile of the logged-in user (see AccessToken.java): there is one
 * while a Facebook login stands. Only the members the SDK calls.
 */
package com.facebook;

public final class Profile {
    private Profile() {
    }

    public static Profile getCurrentProfile() {
        return AccessToken.getCurrentAccessToken() == null ? null : new Profile();
    }
}
