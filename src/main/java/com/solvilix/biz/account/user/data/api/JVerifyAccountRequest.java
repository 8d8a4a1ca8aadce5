package com.solvilix.biz.account.user.data.api;

/**
 * The one-click login token of a carrier SDK, sent to verify the phone it stands for.
 */
public class JVerifyAccountRequest {

    private final String token;

    public JVerifyAccountRequest(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
