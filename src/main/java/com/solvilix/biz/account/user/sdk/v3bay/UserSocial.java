package com.solvilix.biz.account.user.sdk.v3bay;

/**
 * One sign-in bound to a user: "phone", "wechat", "qq", "weibo".
 */
public class UserSocial {

    public String providerName;

    public UserSocial() {
    }

    public UserSocial(String providerName) {
        this.providerName = providerName;
    }

    public String getProviderName() {
        return providerName;
    }
}
