/*
 * Opens a WeChat mini program directly through an IWXAPI registered with the host app's id, and
 * returns whether the SDK accepted the request.
 */
package com.solvilix.biz.sharing.plugin.wechat;

import android.content.Context;
import android.text.TextUtils;

import com.solvilix.biz.sharing.sdk.wechat.WechatMiniProgramApi;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WechatMiniProgramLauncher implements WechatMiniProgramApi {
    private IWXAPI api;

    public WechatMiniProgramLauncher(Context context, String appId) {
        api = WXAPIFactory.createWXAPI(context, appId);
        api.registerApp(appId);
    }

    @Override
    public boolean launchMiniProgram(String appId, int type, String path) {
        // The appId parameter names the mini program to open and is separate from the app id that
        // api was created with.
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = appId; // 小程序原始ID
        req.miniprogramType = type;//正式版:0，测试版:1，体验版:2
        // Null and empty paths both become the empty string.
        req.path = TextUtils.isEmpty(path) ? "" : path;    //拉起小程序页面的可带参路径，不填默认拉起小程序首页
        return api.sendReq(req);
    }
}
