/*
 * Stand-in for the Facebook SDK's login error (see AccessToken.java).
 */
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {
    public FacebookAuthorizationException(String message) {
        super(message);
    }
}
