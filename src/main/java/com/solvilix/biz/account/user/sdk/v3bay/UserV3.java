package com.solvilix.biz.account.user.sdk.v3bay;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The user the login endpoints answer with.
 */
public class UserV3 {

    private String id;
    private String username;
    private String nickname;
    private String avatarUrl;
    /** When the account was created, "yyyy-MM-dd HH:mm:ss" in the device's zone. */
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

    public String getDateJoined() {
        return dateJoined;
    }

    /** Whether the account was created today. */
    public boolean isTodayRegister() throws ParseException {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        if (dateJoined == null) {
            throw new ParseException("no date_joined", 0);
        }
        Date joined = day.parse(dateJoined);
        return day.format(joined).equals(day.format(new Date()));
    }
}
