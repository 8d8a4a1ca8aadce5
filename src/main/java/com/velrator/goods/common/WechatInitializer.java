package com.velrator.goods.common;

import android.content.Context;

import com.solvilix.biz.payment.activity.BaseWXPayEntryActivity;
import com.solvilix.biz.sharing.plugin.wechat.WechatPlatformFactoryImpl;
import com.solvilix.biz.web.handler.DefaultWebViewListener;
import com.solvilix.biz.web.handler.ScreenshotListener;
import com.solvilix.biz.web.handler.ShareV2Listener;
import com.solvilix.biz.web.handler.auth.AuthListener;

import service.ServiceLocator;
import sharing.ShareProvider;
import sharing.ShareProviderImpl;
import startup.Initializer;

/**
 * Registers the app's share service and hands it the WeChat factory for the app's WeChat id (the
 * one WXEntryActivity answers for), and adds the pages' share, screenshot and sign-in handlers to
 * the pages' listeners (the default list has none of them).
 */
public class WechatInitializer implements Initializer {

    static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
    static final String QQ_APP_ID = "YOUR_QQ_APP_ID";

    @Override
    public void init(Context context) {
        ShareProvider provider = new ShareProviderImpl(QQ_APP_ID);
        ServiceLocator.getInstance().register(ShareProvider.class, provider);
        provider.registerWechatCallback(new WechatPlatformFactoryImpl(context.getApplicationContext(), WECHAT_APP_ID));
        BaseWXPayEntryActivity.setWechatAppId(WECHAT_APP_ID);
        DefaultWebViewListener.registerListener(ShareV2Listener.class);
        DefaultWebViewListener.registerListener(ScreenshotListener.class);
        DefaultWebViewListener.registerListener(AuthListener.class);
    }
}
