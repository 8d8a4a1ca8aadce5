package com.solvilix.biz.account.user.misc;

import android.text.TextUtils;

import java.io.IOException;

/**
 * The text shown for a failed account request: the server's own message when it sent one.
 */
public final class BindErrorMessages {

    private BindErrorMessages() {
    }

    public static String messageOf(Throwable e) {
        if (e == null) {
            return "请求失败，请稍后重试";
        }
        if (e instanceof IOException || e.getCause() instanceof IOException) {
            return "网络异常，请检查网络后重试";
        }
        String message = e.getMessage();
        return TextUtils.isEmpty(message) ? "请求失败，请稍后重试" : message;
    }
}
