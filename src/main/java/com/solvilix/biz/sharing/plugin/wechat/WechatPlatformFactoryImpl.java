/*
 * Holds one WeChat app id and hands out share, auth and mini program objects that all use it. The
 * three inner factories are created once in the constructor and returned by the getters. Because
 * they are inner classes, each reads the outer appId, so every object they build shares that id.
 * isInstalled builds and registers a fresh API object on each call and does not keep it.
 */
package com.solvilix.biz.sharing.plugin.wechat;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.solvilix.biz.sharing.sdk.wechat.WechatAuthApi;
import com.solvilix.biz.sharing.sdk.wechat.WechatMiniProgramApi;
import com.solvilix.biz.sharing.sdk.wechat.WechatPlatformFactory;
import com.solvilix.biz.sharing.sdk.wechat.WechatShareApi;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WechatPlatformFactoryImpl implements WechatPlatformFactory {

    private final String appId;
    private final ShareFactory shareFactory;
    private final AuthFactory authFactory;
    private final MiniProgramFactory miniProgramFactory;

    public WechatPlatformFactoryImpl(Context appContext, String wxAppId) {
        this.appId = wxAppId;
        shareFactory = new ShareFactoryImpl();
        authFactory = new AuthFactoryImpl();
        miniProgramFactory = new MiniProgramFactoryImpl();
        IWXAPI iwxapi = WXAPIFactory.createWXAPI(appContext, wxAppId);
    }

    @NonNull
    @Override
    public ShareFactory getShareFactory() {
        return shareFactory;
    }

    @NonNull
    @Override
    public AuthFactory getAuthFactory() {
        return authFactory;
    }

    @Override
    public boolean isInstalled(Context context) {
        // Uses the caller's context, not the one given to the constructor.
        IWXAPI iwxapi = WXAPIFactory.createWXAPI(context, appId);
        iwxapi.registerApp(appId);
        return iwxapi.isWXAppInstalled();
    }

    @NonNull
    @Override
    public MiniProgramFactory getMiniProgramFactory() {
        return miniProgramFactory;
    }

    public class ShareFactoryImpl implements ShareFactory {

        @NonNull
        @Override
        public WechatShareApi createShare(Activity activity, String tag) {
            // The tag becomes part of the instance's broadcast action and uuid prefix, so
            // instances with distinct tags each receive only their own share results.
            return new WechatShareImpl(activity, appId, tag);
        }
    }

    public class AuthFactoryImpl implements AuthFactory {

        @NonNull
        @Override
        public WechatAuthApi createAuth(Activity activity) {
            // Each call creates a new instance that registers its own receiver, so the caller must
            // call release on it.
            return new WechatAuthImpl(activity, appId);
        }
    }

    public class MiniProgramFactoryImpl implements MiniProgramFactory {

        @NonNull
        @Override
        public WechatMiniProgramApi createMiniProgram(Context context) {
            // The launcher registers no receiver and has no release step.
            return new WechatMiniProgramLauncher(context, appId);
        }
    }
}
