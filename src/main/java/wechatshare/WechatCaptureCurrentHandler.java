/*
 * Captures what the handler's web view shows as an image file and shares that file's path to
 * WeChat, with a progress dialog while the capture runs. handle claims a matching URL, shows the
 * dialog and calls capture. The capture callback dismisses the dialog, then either shares the file
 * or reports the error through fail. capture is the hook a subclass overrides to choose which part
 * of the page is taken.
 */
package wechatshare;

import com.solvilix.biz.common.BizActivity;
import com.solvilix.biz.sharing.sdk.wechat.WechatShareData;

import java.io.File;
import java.util.regex.Pattern;

import share.ShareLifecycleHandler;
import webshare.CaptureCallback;

/**
 * demoapp.native.app://share/wechat/capture_current : the visible page, captured, to a WeChat chat.
 */
public class WechatCaptureCurrentHandler extends WechatPatternHandler {

    private final Pattern urlPattern = Pattern.compile("demoapp.native.app://share/wechat/capture_current");

    public WechatCaptureCurrentHandler(BizActivity activity, ShareLifecycleHandler delegate, JsListener jsListener) {
        super(activity, delegate, jsListener);
    }

    @Override
    protected Pattern getUrlPattern() {
        return urlPattern;
    }

    @Override
    public boolean handle(String url) {
        if (!canHandle(url)) {
            return false;
        }
        // The dialog opens before the capture starts, and both callback paths below dismiss it, so
        // any new outcome path must dismiss it too.
        activity.showProgressDialog("正在获取分享图片");
        capture(url, new CaptureCallback(webView) {
            @Override
            protected void onError(Throwable e) {
                activity.dismissProgressDialog();
                fail("截图失败: " + e.getMessage());
            }

            @Override
            protected void onCaptured(File file) {
                activity.dismissProgressDialog();
                shareDelegate.getWechatShare()
                        .share(WechatShareData.createImagePathShare(file.getAbsolutePath(), isShareToSession()));
            }
        });
        // Returns at once: the share or failure arrives later through the callback, so true only
        // means the URL was taken.
        return true;
    }

    /**
     * The whole visible page; a subclass may capture a part of it.
     */
    protected void capture(String url, CaptureCallback callback) {
        webView.capture(-1, callback);
    }
}
