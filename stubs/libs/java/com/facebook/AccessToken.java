/*
 * Stand-in for the Facebook SDK's access token. The Facebook login stand-in (login/LoginManager.java)
 * makes one from the account that the login result carries; it also keeps that account's id, name
 * and email for the me-request (GraphRequest.java). Only the members the SDK calls.
 */
package com.facebook;

public final class AccessToken {
    private static AccessToken current;

    private final String token;
    final String userId;
    final String name;
    final String email;

    public AccessToken(String token, String userId, String name, String email) {
        this.token = token;
        this.userId = userId;
        this.name = name;
        this.email = email;
    }

    public String getToken() {
        return token;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        // Memory only; Facebook's SDK also persists it.
        current = accessToken;
    }
}
