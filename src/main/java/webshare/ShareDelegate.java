package webshare;

import android.content.Intent;
import android.os.Bundle;

import com.solvilix.biz.common.BizActivity;
import com.solvilix.biz.sharing.sdk.wechat.WechatShareApi;
import com.solvilix.biz.sharing.sdk.wechat.WechatShareData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.activity.lifecycle.ActivityHost;
import app.share.universal.UniversalShareHandler;
import app.webview.api.BridgeWebView;
import share.ShareLifecycleHandler;
import sharehandler.WebShareHandler;
import wechatshare.WechatBase64ImageHandler;
import wechatshare.WechatCaptureCurrentHandler;
import wechatshare.WechatCaptureRegionHandler;
import wechatshare.WechatImageHandler;
import wechatshare.WechatLinkHandler;

/**
 * The web page's WeChat shares (chat and Moments): routes each share URL to its handler and
 * reports every outcome to the page as
 * window.nativeBridge.onShareResult(code, "message") (codes in WebShareHandler).
 */
public class ShareDelegate {

    private final List<BaseShareHandler> handlers = new ArrayList<>();
    private BridgeWebView webView;

    private final WebShareHandler.JsListener jsListener = new WebShareHandler.JsListener() {
        @Override
        public void onResult(int code, String message) {
            if (webView == null) {
                return;
            }
            String escaped = String.valueOf(message)
                    .replace("\\", "\\\\")
                    .replace("\"", "\\\"")
                    .replace("\n", "\\n");
            webView.executeScript(String.format(Locale.ROOT,
                    "window.nativeBridge&&window.nativeBridge.onShareResult&&window.nativeBridge.onShareResult(%d,\"%s\")",
                    code, escaped));
        }
    };

    public ShareDelegate(BizActivity activity, ShareLifecycleHandler shareHelper, ActivityHost page) {
        shareHelper.getWechatShare().setShareListener(new WechatShareApi.ShareListener() {
            @Override
            public void onSuccess(WechatShareData data, boolean isFrd) {
                jsListener.onResult(WebShareHandler.RESULT_SUCCESS, "分享成功");
            }

            @Override
            public void onCancel(WechatShareData data, boolean isFrd) {
                jsListener.onResult(WebShareHandler.RESULT_CANCEL, "分享取消");
            }

            @Override
            public void onFailure(WechatShareData data, boolean isFrd, int code, String message) {
                jsListener.onResult(WebShareHandler.RESULT_FAILURE, "分享失败: " + code + " " + message);
            }

            @Override
            public void onError(WechatShareData data, boolean isFrd) {
                jsListener.onResult(WebShareHandler.RESULT_FAILURE, "未安装微信");
            }
        });
        handlers.add(new WechatLinkHandler(activity, shareHelper, jsListener));
        handlers.add(new WechatImageHandler(activity, shareHelper, jsListener));
        handlers.add(new WechatBase64ImageHandler(activity, shareHelper, jsListener));
        handlers.add(new WechatCaptureCurrentHandler(activity, shareHelper, jsListener));
        handlers.add(new WechatCaptureRegionHandler(activity, shareHelper, jsListener));
        handlers.add(new WechatMomentsLinkHandler(activity, shareHelper, jsListener));
        handlers.add(new WechatMomentsTextHandler(activity, shareHelper, jsListener));
        handlers.add(new WechatMomentsImageHandler(activity, shareHelper, jsListener));
        handlers.add(new WechatMomentsBase64ImageHandler(activity, shareHelper, jsListener));
        handlers.add(new WechatMomentsCaptureCurrentHandler(activity, shareHelper, jsListener));
        handlers.add(new WechatMomentsCaptureRegionHandler(activity, shareHelper, jsListener));
        handlers.add(new UniversalShareHandler(activity, shareHelper, jsListener));
    }

    public void onPageCreated(BridgeWebView webView, Bundle arguments) {
        this.webView = webView;
        for (BaseShareHandler handler : handlers) {
            handler.onPageCreated(webView);
        }
    }

    public void onPostCreate(Bundle savedInstanceState) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onStart() {
        for (BaseShareHandler handler : handlers) {
            handler.onStart();
        }
    }

    public void onStop() {
        for (BaseShareHandler handler : handlers) {
            handler.onStop();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (BaseShareHandler handler : handlers) {
            handler.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onUrlChanged(String url) {
    }

    public boolean canHandleUrl(String url) {
        if (url == null) return false;
        for (BaseShareHandler handler : handlers) {
            if (handler.canHandle(url)) return true;
        }
        return false;
    }

    public boolean handleUrl(String url) {
        if (url == null) return false;
        for (BaseShareHandler handler : handlers) {
            if (handler.canHandle(url)) {
                return handler.handleUrl(url);
            }
        }
        return false;
    }
}
