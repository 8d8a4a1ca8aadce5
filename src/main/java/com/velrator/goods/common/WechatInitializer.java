package com.velrator.goods.common;

import android.content.Context;

import com.solvilix.biz.payment.activity.BaseWXPayEntryActivity;
import com.solvilix.biz.sharing.plugin.wechat.WechatPlatformFactoryImpl;

import service.ServiceLocator;
import sharing.ShareProvider;
import sharing.ShareProviderImpl;
import startup.Initializer;

/**
 * Registers the app's share service and hands it the WeChat factory for the app's WeChat id (the
 * one WXEntryActivity answers for).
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
    }
}
