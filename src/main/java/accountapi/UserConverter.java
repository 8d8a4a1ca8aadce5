/*
 * Copies id, username, nickname and avatar URL from either server user type into a session User. A
 * null argument throws NullPointerException at the first getter.
 */
package accountapi;

import com.solvilix.biz.account.user.sdk.v3bay.UserDetail;
import com.solvilix.biz.account.user.sdk.v3bay.UserV3;
import com.solvilix.biz.model.User;

/**
 * Turns the account server's users into the session's {@link User}.
 */
public final class UserConverter {

    private UserConverter() {
    }

    public static User convert(UserDetail detail) {
        return new User(detail.getId(), detail.getUsername(), detail.getNickname(), detail.getAvatarUrl());
    }

    public static User toUserInfo(UserV3 user) {
        return new User(user.getId(), user.getUsername(), user.getNickname(), user.getAvatarUrl());
    }
}
