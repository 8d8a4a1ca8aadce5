package com.solvilix.biz.account.user.sdk.v3bay;

import java.util.List;

/**
 * A user as the account server describes it: GET of the current user or of a user by id.
 */
public class UserDetail {

    private String id;
    private String username;
    private String nickname;
    private String avatarUrl;
    public List<UserSocial> socials;
    private boolean isDeactivating;
    private String dateJoined;

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public List<UserSocial> getSocials() {
        return socials;
    }

    public boolean isDeactivating() {
        return isDeactivating;
    }

    public String getDateJoined() {
        return dateJoined;
    }
}
