package com.solvilix.biz.payment.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.ComponentActivity;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import events.ChannelResultEvent;

/**
 * Where the WeChat app returns after a WeChat payment: the pay response becomes the app's payment
 * result broadcast ("success", "cancel" or "fail"), then the screen closes.
 */
public abstract class BaseWXPayEntryActivity extends ComponentActivity implements IWXAPIEventHandler {

    private static volatile String sWechatAppId;

    private IWXAPI api;

    /**
     * The WeChat app id payments are made with (set at start by WechatInitializer).
     */
    public static void setWechatAppId(String appId) {
        sWechatAppId = appId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, sWechatAppId);
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            String result;
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                result = "success";
            } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                result = "cancel";
            } else {
                result = "fail";
            }
            ChannelResultEvent.send(this, result);
        }
        finish();
    }
}
