/*
 * Holds four string fields that have getters and no setters. The no-argument constructor leaves
 * them null so that Gson can fill them when UserSession reads the stored JSON.
 */
package com.solvilix.biz.model;

/**
 * The signed-in user as the app keeps it in its session.
 */
public class User {

    private String id;
    private String username;
    private String nickname;
    private String avatarUrl;

    public User() {
    }

    public User(String id, String username, String nickname, String avatarUrl) {
        this.id = id;
        this.username = username;
        this.nickname = nickname;
        this.avatarUrl = avatarUrl;
    }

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
}
