package com.solvilix.biz.account.user.http.auth.model;

/**
 * A bind token: the server's answer to a third-party sign-in that no account is bound to yet.
 */
public class Token {

    private String token;

    public String getToken() {
        return token;
    }
}
