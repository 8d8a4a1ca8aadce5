package com.solvilix.biz.account.user.sdk.v3bay;

/**
 * Proof that the user received an SMS code, exchanged for the code.
 */
public class SmsToken {

    private String token;

    public String getToken() {
        return token;
    }
}
