/*
 * Turns WeChat responses delivered to an entry activity into local broadcasts, then finishes that
 * activity. The activity hands in its launch intent and any new intents, the SDK parses them and
 * calls eventHandler. Its onResp sends auth results on a fixed action and share results on an
 * action built from the uuid prefix in the transaction JSON. release clears the activity and sets
 * a flag that both handle methods and onResp check, so it has to be called from onDestroy.
 */
package com.solvilix.biz.sharing.plugin.wechat;

import android.app.Activity;
import android.content.Intent;

import com.solvilix.base.http.Model;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import sharingutil.BroadcastRegistry;

/**
 * 注册：
 * 在代理的WXEntryActivity.onCreate中实例化 WXEntryHelper，传入Activity实例和AppId，
 * 并采用WXEntryHelper.handleLaunchIntent()取代 api.handleIntent()
 * <p>
 * 需要自己重写代理的WXEntryActivity.onNewIntent()方法，并采用在方法内执行 WXEntryHelper.handleNewIntent(intent)
 * 请必须在代理的WXEntryActivity.onDestroy()方法中执行WXEntryHelper.release()
 * <p>
 * 该类中的多个对外方法都被增加了synchronized关键字,这是为了避免其中任意方法被同时执行
 */
public class WXEntryHelper {
    // 防止在onDestroy之后还向activity发送Broadcast
    private boolean released = false;

    public interface LaunchAppListener {

    }

    public void setLaunchAppListener(LaunchAppListener listener) {
    }

    /**
     * Callbacks the SDK invokes synchronously while api.handleIntent processes an intent.
     */
    private final IWXAPIEventHandler eventHandler = new IWXAPIEventHandler() {
        @Override
        public void onReq(BaseReq baseReq) {
            if (baseReq.getType() == ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX) {
                if (baseReq instanceof ShowMessageFromWX.Req) {
                    ShowMessageFromWX.Req showReq = (ShowMessageFromWX.Req) baseReq;
                    WXMediaMessage wxMsg = showReq.message;
                    String extStr = wxMsg.messageExt;
                }
            }
        }

        @Override
        public void onResp(BaseResp baseResp) {
            // After release the activity is null, so broadcasting or finishing could not work; the
            // response is dropped instead.
            if (released) {
                return;
            }

            // Auth responses put their authorization code into resp_msg; every other response type
            // is treated as a share result and carries the SDK's error string.
            if (baseResp instanceof SendAuth.Resp) {
                sendAuthResult(baseResp.errCode, ((SendAuth.Resp) baseResp).code, baseResp.transaction);
            } else {
                sendShareResult(baseResp.errCode, baseResp.errStr, baseResp.transaction);
            }
        }
    };

    /**
     * Broadcasts on the fixed action that WechatAuthImpl registers for, then finishes the entry
     * activity once the result is handed off.
     */
    private void sendAuthResult(int code, String respMsg, String transaction) {
        Intent intent = new Intent("com.solvilix.bay.lib.sns.wechat.sdk.auth.receiver");
        intent.putExtra("resp_code", code);
        intent.putExtra("resp_msg", respMsg);
        intent.putExtra("resp_transaction", transaction);
        BroadcastRegistry.getInstance().sendBroadcast(activity, intent);
        activity.finish();
    }

    private void sendShareResult(int code, String respMsg, String transaction) {
        WechatTransaction wechatTransaction = Model.fromJson(transaction, WechatTransaction.class);
        // A request sent without a transaction (a mini program launch) has no receiver to answer.
        if (wechatTransaction == null || wechatTransaction.uuid == null) {
            activity.finish();
            return;
        }
        // The uuid has the form "<sharingTag>#<random>", as WechatShareImpl builds it, and the
        // part before the first '#' picks the receiver; e.g. "home_wx_sharing#ab12" gives
        // receiverActionPrefix + "home_wx_sharing", the filter that instance registered.
        String intentFilterPrefix = wechatTransaction.uuid.split("#")[0];

        Intent intent = new Intent(WechatShareImpl.receiverActionPrefix + intentFilterPrefix);
        intent.putExtra("resp_code", code);
        intent.putExtra("resp_msg", respMsg);
        intent.putExtra("resp_transaction", transaction);
        BroadcastRegistry.getInstance().sendBroadcast(activity, intent);
        activity.finish();
    }

    /**
     * api only parses incoming intents into eventHandler callbacks; activity is set to null by
     * release.
     */
    private IWXAPI api;
    private Activity activity;

    public WXEntryHelper(Activity activity, String wxAppId) {

        this.activity = activity;
        api = WXAPIFactory.createWXAPI(activity, wxAppId);
    }

    public synchronized void handleLaunchIntent() {
        if (released) {
            return;
        }
        api.handleIntent(activity.getIntent(), eventHandler);
    }

    public synchronized void handleNewIntent(Intent intent) {
        if (released) {
            return;
        }
        // Replaces the activity's stored intent so that later getIntent calls see the newest one.
        activity.setIntent(intent);
        api.handleIntent(intent, eventHandler);
    }

    /**
     * Runs under the same lock as the handle methods, so activity cannot become null partway
     * through a handleIntent call made from them.
     */
    public synchronized void release() {
        activity = null;
        released = true;
    }

}
