/*
 * Starts a WeChat login and reports its outcome to an AuthListener. The constructor registers the
 * app id, picks a random requestId and registers a receiver on the fixed auth action. login sends
 * a SendAuth request that carries requestId in its transaction JSON. The entry helper broadcasts
 * the response back, and the receiver acts only on broadcasts whose transaction uuid equals
 * requestId. After release, isInstalled returns false and login sends nothing.
 */
package com.solvilix.biz.sharing.plugin.wechat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;
import com.solvilix.base.http.Model;
import com.solvilix.biz.sharing.sdk.wechat.WechatAuthApi;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.UUID;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;
import sharingutil.BroadcastRegistry;

/**
 * Wechat授权
 */
public class WechatAuthImpl implements WechatAuthApi {
    private IWXAPI api;
    private Context context;
    private ResponseReceiver responseReceiver;
    //微信授权逻辑所使用的广播id
    private UUID requestId;
    private boolean released = false;
    private AuthListener listener;

    public WechatAuthImpl(Context context, String appId) {
        this.context = context;
        api = WXAPIFactory.createWXAPI(context, appId);
        api.registerApp(appId);
        responseReceiver = new ResponseReceiver();
        // There is one id per instance, so every login from this instance shares it, while
        // broadcasts answering another instance on the same action fail the uuid match.
        requestId = UUID.randomUUID();
        //初始化广播，接收登录请求回调
        BroadcastRegistry.getInstance().registerReceiver(context, responseReceiver, new IntentFilter("com.solvilix.bay.lib.sns.wechat.sdk.auth.receiver"));
    }

    @Override
    public synchronized boolean isInstalled() {
        if (released) return false;
        return api.isWXAppInstalled();
    }

    @Override
    public synchronized void login() {
        if (released) return;
        // 在后台线程发送授权请求
        Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> subscriber) {
                // Runs on an io thread after subscribe; the transaction JSON carries action 1 and
                // requestId and comes back unchanged as resp_transaction.
                SendAuth.Req req = new SendAuth.Req();
                WechatTransaction transaction = new WechatTransaction();
                transaction.action = 1;
                transaction.uuid = requestId.toString();
                transaction.isFrd = false;
                req.transaction = Model.toJson(transaction);
                // The state value is not read back anywhere in these classes.
                req.scope = "snsapi_userinfo";
                req.state = "wechat_login";
                api.sendReq(req);
                // The return value of sendReq is not passed on, so the outcome reaches the caller
                // only through a later broadcast.
                subscriber.onNext(null);
                subscriber.onCompleted();
            }
        })
                .subscribeOn(Schedulers.io())
                .subscribe();
    }

    @Override
    public void setListener(AuthListener listener) {
        // Not synchronized; if the listener is null when the broadcast arrives, the response is
        // dropped.
        this.listener = listener;
    }

    @Override
    public synchronized void release() {
        // Drops the context reference; the released flag then makes the public methods and the
        // receiver return early.
        BroadcastRegistry.getInstance().unregisterReceiver(context, responseReceiver);
        context = null;
        released = true;
    }



    //微信登录请求的回调接受器
    private class ResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            PushAutoTrackHelper.onBroadcastReceiver(this, context, intent);
            if (released) return;
            if (listener == null) return;

            String transactionStr = intent.getStringExtra("resp_transaction");
            // 反序列化可能出现问题
            WechatTransaction transaction = null;
            // A parse exception is printed and leaves transaction null, which ends handling below.
            try {
                transaction = Model.fromJson(transactionStr, WechatTransaction.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (transaction == null) return;
            // TextUtils.equals is null-safe, so a transaction with no uuid simply fails the match.
            if (!TextUtils.equals(transaction.uuid, requestId.toString())) return;
            // A missing resp_code reads as -12, which is neither ERR_OK (0) nor ERR_USER_CANCEL
            // (-2), so it lands in the failure branch.
            int respCode = intent.getIntExtra("resp_code", -12);
            String respMsg = intent.getStringExtra("resp_msg");

            switch (respCode) {
                case BaseResp.ErrCode.ERR_OK:
                    // On success resp_msg holds the authorization code that
                    // WXEntryHelper.sendAuthResult put there.
                    listener.onSuccess(respMsg);
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    listener.onCancel();
                    break;
                default:
                    // The broadcast's resp_msg is discarded here and a fixed message is reported
                    // in its place.
                    listener.onFailure(respCode, "failed");
                    break;
            }
        }
    }
}
