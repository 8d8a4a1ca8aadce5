/*
 * Groups three nested factories that each return a non-null WeChat API object. Share objects are
 * made per activity and tag, auth objects per activity, and mini program launchers per context.
 * Callers first fetch a factory, then create the object they need from it.
 */
package com.solvilix.biz.sharing.sdk.wechat;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Makes the WeChat share, auth and mini program objects for one WeChat app id.
 */
public interface WechatPlatformFactory {

    @NonNull
    ShareFactory getShareFactory();

    @NonNull
    AuthFactory getAuthFactory();

    @NonNull
    MiniProgramFactory getMiniProgramFactory();

    boolean isInstalled(Context context);

    interface ShareFactory {
        @NonNull
        WechatShareApi createShare(Activity activity, String tag);
    }

    interface AuthFactory {
        @NonNull
        WechatAuthApi createAuth(Activity activity);
    }

    interface MiniProgramFactory {
        @NonNull
        WechatMiniProgramApi createMiniProgram(Context context);
    }
}
