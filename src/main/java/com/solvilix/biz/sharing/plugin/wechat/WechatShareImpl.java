/*
 * Sends WeChat share requests for images, text, webpages and mini program cards, and reports their
 * results back to listeners. Each instance registers a receiver on receiverActionPrefix plus its
 * tag. Every request carries a transaction JSON with uuid "<tag>#<random>" and an action code: 2
 * for ordinary shares, 3 for mini program shares. The entry helper broadcasts that JSON back with
 * the SDK result, and the receiver accepts only the latest uuid and routes by action to the
 * matching listener. saveState and restoreState keep the latest data and uuid across recreation.
 */
package com.solvilix.biz.sharing.plugin.wechat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;
import com.solvilix.base.http.Model;
import com.solvilix.biz.sharing.sdk.wechat.WechatShareApi;
import com.solvilix.biz.sharing.sdk.wechat.WechatShareData;
import com.solvilix.biz.sharing.sdk.wechat.WechatShareMiniProgram;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.UUID;

import sharingutil.BroadcastRegistry;
import sharingutil.ShareLogger;
import sharingutil.ShareTracker;

public class WechatShareImpl implements WechatShareApi {
    /**
     * WXEntryHelper reads this value when it broadcasts, so the receiver filter and the sender
     * must see the same prefix.
     */
    public static String receiverActionPrefix = "com.solvilix.bay.lib.sns.wechat.sdk.receiver";
    private IWXAPI api;
    private Activity activity;
    private ShareListener shareListener;
    private ResponseReceiver resultReceiver;
    private MiniProgramShareListener miniProgramListener;
    private boolean released = false;
    //用来区分不同调用来源的分享请求
    private String sharingTag;
    private final String appId;
    private WechatShareData lastShareData;
    private WechatShareMiniProgram lastMiniProgramData;
    /**
     * Holds the random part of the latest request's uuid; each new share overwrites it, so late
     * responses to earlier requests no longer match.
     */
    private String lastUuid;

    /**
     * @param wxAppId WX的分享功能需要使用到appid
     * @param tag     用于区分不同调用来源的分享请求
     */
    public WechatShareImpl(Activity activity, String wxAppId, String tag) {
        this.activity = activity;
        this.appId = wxAppId;
        api = WXAPIFactory.createWXAPI(activity, wxAppId);
        api.registerApp(wxAppId);
        // E.g. tag "home" gives sharingTag "home_wx_sharing", the action receiverActionPrefix +
        // "home_wx_sharing", and uuids such as "home_wx_sharing#<random>".
        this.sharingTag = tag + "_wx_sharing";
        this.resultReceiver = new ResponseReceiver();
        IntentFilter filter = new IntentFilter(receiverActionPrefix + sharingTag);
        // The receiver stays registered on the activity until release unregisters it.
        BroadcastRegistry.getInstance().registerReceiver(this.activity, resultReceiver, filter);
    }

    @Override
    public synchronized boolean isInstalled() {
        if (released) return false;
        return api.isWXAppInstalled();
    }

    /**
     * Restoring lastUuid lets a response that arrives after the activity is recreated still match
     * the request sent before.
     */
    @Override
    public void restoreState(Bundle bundle) {
        // Each key includes sharingTag, so several instances can save into one Bundle without
        // overwriting each other.
        String sharingKeyLastData = "wechat_sharing_key_last_data" + sharingTag;
        String sharingKeyLastMiniProgramData = "wechat_share_key_last_mp_data" + sharingTag;
        String sharingKeyLastUuid = "wechat_share_key_last_uuid" + sharingTag;
        //上述的字段都是可有可无的
        if (bundle.containsKey(sharingKeyLastData))
            lastShareData = bundle.getParcelable(sharingKeyLastData);
        if (bundle.containsKey(sharingKeyLastMiniProgramData))
            lastMiniProgramData = bundle.getParcelable(sharingKeyLastMiniProgramData);
        if (bundle.containsKey(sharingKeyLastUuid))
            lastUuid = bundle.getString(sharingKeyLastUuid);
    }

    @Override
    public void saveState(Bundle bundle) {
        String sharingKeyLastData = "wechat_sharing_key_last_data" + sharingTag;
        String sharingKeyLastMiniProgramData = "wechat_share_key_last_mp_data" + sharingTag;
        String sharingKeyLastUuid = "wechat_share_key_last_uuid" + sharingTag;
        // Null fields are not written, so restoreState's containsKey checks leave them unchanged.
        if (lastShareData != null) bundle.putParcelable(sharingKeyLastData, lastShareData);
        if (lastMiniProgramData != null)
            bundle.putParcelable(sharingKeyLastMiniProgramData, lastMiniProgramData);
        if (lastUuid != null) bundle.putString(sharingKeyLastUuid, lastUuid);
    }

    @Override
    public synchronized void shareMiniProgram(WechatShareMiniProgram mpData) {
        if (released) {
            // After release the attempt is only logged; no listener is called.
            ShareLogger.report(appId, mpData, sharingTag, "share_on_released");
            return;
        }
        lastMiniProgramData = mpData;
        //初始化小程序对象
        WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
        miniProgramObj.webpageUrl = mpData.getMpWebPageUrl();// 兼容低版本的网页链接
        miniProgramObj.miniprogramType = mpData.getMpType();// 正式版:0，测试版:1，体验版:2
        miniProgramObj.userName = mpData.getMpUserName();     // 小程序原始id
        miniProgramObj.path = mpData.getMpPath();            //小程序页面路径

        WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
        msg.title = mpData.getTitle();                    // 小程序消息title
        msg.description = mpData.getDescription();               // 小程序消息desc
        msg.thumbData = mpData.getMpThumb();// 小程序消息封面图片

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        WechatTransaction transaction = new WechatTransaction();
        // A fresh uuid per mini program share makes responses to earlier shares fail the receiver's match.
        lastUuid = UUID.randomUUID().toString();
        // Built inline with action 3 and isFrd true instead of through createTransaction, which
        // the ordinary shares use with action 2.
        transaction.uuid = sharingTag + "#" + lastUuid;
        transaction.action = 3;
        transaction.isFrd = true;
        req.transaction = Model.toJson(transaction);
        req.message = msg;
        // Mini program cards always go to a chat session and never to the timeline.
        req.scene = SendMessageToWX.Req.WXSceneSession;  //分享到会话
        // The return value of sendReq is ignored; listeners hear only from a later broadcast.
        api.sendReq(req);
    }

    @Override
    public void setShareListener(ShareListener listener) {
        this.shareListener = listener;
    }

    /**
     * 微信是否支持分享到朋友圈
     */
    @Override
    public boolean supportsTimeline() {
        // Not synchronized; after release api is null, so this check has to come before the call
        // below.
        if (released) return false;
        // 判断当前版本是否支持朋友圈分享
        int wxSdkVersion = api.getWXAppSupportAPI();
        // Timeline sharing is offered only when the installed WeChat reports a supported API level
        // at or above this fixed threshold.
        return wxSdkVersion >= 654314752;
    }

    @Override
    public synchronized void share(WechatShareData data) {
        if (released) {
            ShareLogger.report(appId, data, sharingTag, "share_on_released");
            return;
        }
        // isInstalled takes the same lock, which this thread already holds; it also returns false
        // when WeChat is missing, and onError is called in that case.
        if (!isInstalled()) {
            if (shareListener != null) shareListener.onError(data, data.isFrd());
            return;
        }

        // Both fields must be set before dispatch, because createTransaction reads lastUuid and
        // the receiver reports lastShareData.
        lastShareData = data;
        lastUuid = UUID.randomUUID().toString();//微信分享时的唯一标识
        final boolean isFrd = data.isFrd();
        // Types 0 to 4 select bitmap, file path, byte array, webpage and text; any other type
        // sends nothing, yet lastShareData and lastUuid have already been replaced.
        switch (data.getType()) {
            case 0:
                shareBitmap(data.getShareImgBmp(), isFrd);
                break;
            case 1:
                shareImagePath(data.getShareImgLocalPath(), isFrd);
                break;
            case 2:
                shareImageBytes(data.getShareImgByteData(), isFrd);
                break;
            case 3:
                // The webpage thumbnail reuses the data's image bytes.
                shareWebpage(data.getShareImgByteData(), data.getTitle(), data.getDescription(), data.getShareUrl(), isFrd);
                break;
            case 4:
                shareText(data.getDescription(), isFrd);
                break;
        }
    }

    @Override
    public void setMiniProgramListener(MiniProgramShareListener listener) {
        this.miniProgramListener = listener;
    }

    @Override
    public synchronized void release() {
        // A second release does nothing, so the receiver is unregistered at most once.
        if (released) return;
        if (resultReceiver != null) {
            BroadcastRegistry.getInstance().unregisterReceiver(activity, resultReceiver);
            resultReceiver = null;
        }
        // From here on every public entry that uses api checks released first.
        api = null;
        activity = null;
        released = true;
    }

    /**
     * 分享Bitmap
     */
    private void shareBitmap(Bitmap bmp, boolean toFriends) {
        WXImageObject imageObj = new WXImageObject(bmp);
        sendImageMessage(imageObj, toFriends);
    }

    /**
     * 分享本地图片
     */
    private void shareImagePath(String imagePath, boolean toFriends) {
        WXImageObject imageObj = new WXImageObject();
        imageObj.setImagePath(imagePath);
        sendImageMessage(imageObj, toFriends);
    }

    /**
     * 分享byte数组
     */
    private void shareImageBytes(byte[] bytes, boolean toFriends) {
        WXImageObject imageObj = new WXImageObject(bytes);
        sendImageMessage(imageObj, toFriends);
    }

    /**
     * 分享文本
     */
    private void shareText(String text, boolean toFriends) {
        WXTextObject textObject = new WXTextObject(text);
        WXMediaMessage msg = new WXMediaMessage(textObject);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // In the text, webpage and image paths, toFriends true selects a chat session and false
        // selects the timeline.
        req.transaction = createTransaction(false, toFriends);
        req.message = msg;
        req.scene = toFriends ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;

        api.sendReq(req);
    }

    private void shareWebpage(byte[] thumbData, String title, String description, String shareUrl, boolean toFriends) {
        WXWebpageObject weburl = new WXWebpageObject();
        weburl.webpageUrl = shareUrl;

        WXMediaMessage msg = new WXMediaMessage();
        msg.title = title;
        msg.description = description;
        msg.mediaObject = weburl;
        msg.thumbData = thumbData;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.message = msg;
        req.transaction = createTransaction(false, toFriends);

        if (toFriends) {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        } else {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        }
        api.sendReq(req);
    }

    /**
     * 生成transaction字段的json数据，用于ResponseReceiver.onReceive方法
     */
    private String createTransaction(boolean isMiniProgram, boolean toFriends) {
        // Every caller here passes false for isMiniProgram, so action is 2; e.g. with sharingTag
        // "home_wx_sharing" and lastUuid "u1", the uuid is "home_wx_sharing#u1".
        WechatTransaction transaction = new WechatTransaction();
        transaction.uuid = sharingTag + "#" + lastUuid;
        transaction.action = isMiniProgram ? 3 : 2;
        transaction.isFrd = toFriends;
        return Model.toJson(transaction);
    }

    /**
     * 发送图片分享请求
     */
    private void sendImageMessage(WXImageObject mediaObj, boolean toFriends) {
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = mediaObj;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.message = msg;
        req.transaction = createTransaction(false, toFriends);
        if (toFriends) {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        } else {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        }

        api.sendReq(req);
    }

    /**
     * 用于获取 最近分享的data数据，无论是{@link WechatShareData}还是{@link WechatShareMiniProgram}
     */
    private Object getLastShareTarget() {
        // Returns lastShareData whenever one has been recorded, even if a mini program share
        // happened later; this value is used only for logging.
        if (lastShareData != null) return lastShareData;
        if (lastMiniProgramData != null) return lastMiniProgramData;
        return null;
    }

    private class ResponseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            PushAutoTrackHelper.onBroadcastReceiver(this, context, intent);
            // Broadcasts that arrive after release are logged with the last shared data and
            // otherwise ignored.
            if (released) {
                ShareLogger.report(appId, getLastShareTarget(), sharingTag, "share_on_released");
                return;
            }
            String transactionStr = intent.getStringExtra("resp_transaction");
            // 反序列化可能出现问题
            WechatTransaction transaction = null;
            try {
                // A parse exception is logged and leaves transaction null, which is then reported
                // and ends handling.
                transaction = Model.fromJson(transactionStr, WechatTransaction.class);
            } catch (Exception e) {
                ShareLogger.report(appId, getLastShareTarget(), sharingTag, "share_wechat_transaction_parse_error");
                e.printStackTrace();
            }
            if (transaction == null) {
                ShareLogger.report(appId, getLastShareTarget(), sharingTag, "share_return_on_msg_null");
                return;
            }
            // Only the latest request matches; e.g. after a second share replaces lastUuid, the
            // first share's late response is dropped without any log.
            if (!TextUtils.equals(transaction.uuid, sharingTag + "#" + lastUuid)) return;
            // A missing resp_code reads as 10, which is neither ERR_OK (0) nor ERR_USER_CANCEL
            // (-2), so it takes the failure branch.
            int respCode = intent.getIntExtra("resp_code", 10);
            String respMsg = intent.getStringExtra("resp_msg");
            boolean isFrd = transaction.isFrd;
            // Any other action value, such as the auth action 1, matches neither branch and is
            // ignored.
            boolean isMiniProgram = transaction.action == 3;
            boolean isShare = transaction.action == 2;
            if (isShare) {
                switch (respCode) {
                    case BaseResp.ErrCode.ERR_OK:
                        // The tracker records each result before the listener is called, whether
                        // or not a listener is set.
                        ShareTracker.trackSuccess(lastShareData);
                        if (shareListener != null)
                            shareListener.onSuccess(lastShareData, isFrd);
                        break;
                    case BaseResp.ErrCode.ERR_USER_CANCEL:
                        ShareTracker.trackCancel(lastShareData);
                        if (shareListener != null)
                            shareListener.onCancel(lastShareData, isFrd);
                        break;
                    default:
                        // Logged as code and message joined by a dash; e.g. code -3 with message
                        // "x" gives "-3-x".
                        ShareLogger.report(appId, getLastShareTarget(), sharingTag, respCode + "-" + respMsg);
                        if (shareListener != null)
                            shareListener.onFailure(lastShareData, isFrd, respCode, respMsg);
                        break;
                }
            } else if (isMiniProgram) {
                switch (respCode) {
                    case BaseResp.ErrCode.ERR_OK:
                        // For mini program shares isFrd is always true, since shareMiniProgram
                        // sets it that way.
                        if (miniProgramListener != null)
                            miniProgramListener.onSuccess(lastMiniProgramData, isFrd);
                        break;
                    case BaseResp.ErrCode.ERR_USER_CANCEL:
                        if (miniProgramListener != null)
                            miniProgramListener.onCancel(lastMiniProgramData, isFrd);
                        break;
                    default:
                        ShareLogger.report(appId, getLastShareTarget(), sharingTag, respCode + "-" + respMsg);
                        if (miniProgramListener != null)
                            miniProgramListener.onFailure(lastMiniProgramData, isFrd, respCode, respMsg);
                        break;
                }
            }
        }
    }
}
