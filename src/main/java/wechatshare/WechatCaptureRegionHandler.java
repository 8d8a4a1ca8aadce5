/*
 * Reuses the parent's capture-and-share flow, including its dialog and callbacks. Only the URL
 * pattern changes, and capture takes the rectangle named by the x, y, width and height query
 * parameters instead of the whole page.
 */
package wechatshare;

import android.net.Uri;

import com.solvilix.biz.common.BizActivity;

import java.util.regex.Pattern;

import share.ShareLifecycleHandler;
import webshare.CaptureCallback;

/**
 * demoapp.native.app://share/wechat/capture_region?x=&y=&width=&height= : that part of the page,
 * captured, to a WeChat chat.
 */
public class WechatCaptureRegionHandler extends WechatCaptureCurrentHandler {

    private final Pattern urlPattern = Pattern.compile("demoapp.native.app://share/wechat/capture_region");

    public WechatCaptureRegionHandler(BizActivity activity, ShareLifecycleHandler delegate, JsListener jsListener) {
        super(activity, delegate, jsListener);
    }

    @Override
    protected Pattern getUrlPattern() {
        return urlPattern;
    }

    @Override
    protected void capture(String url, CaptureCallback callback) {
        Uri uri = Uri.parse(url);
        int x = intParam(uri, "x");
        int y = intParam(uri, "y");
        int width = intParam(uri, "width");
        int height = intParam(uri, "height");
        // All four values come from intParam, so a missing one is passed on as 0 rather than
        // rejected.
        webView.captureArea(x, y, width, height, -1, callback);
    }

    /**
     * Integer.parseInt throws NumberFormatException for null as well as for text, so a missing or
     * non-numeric parameter gives 0. For "?x=10&y=abc", x is 10 and y, width and height are 0.
     */
    private static int intParam(Uri uri, String name) {
        try {
            return Integer.parseInt(uri.getQueryParameter(name));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
