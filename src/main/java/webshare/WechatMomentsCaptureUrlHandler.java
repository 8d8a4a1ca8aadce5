/*
 * Handles capture-url share URLs under the wechat_moments path by reusing WechatCaptureUrlHandler.
 * It overrides only the URL pattern and answers false from isShareToSession. The constructor
 * passes the activity, delegate, byOrder and JS listener unchanged to the superclass.
 */
package webshare;

import com.solvilix.biz.common.BizActivity;

import java.util.regex.Pattern;

import share.ShareLifecycleHandler;
import sharehandler.WebShareHandler;
import wechatshare.WechatCaptureUrlHandler;

public class WechatMomentsCaptureUrlHandler extends WechatCaptureUrlHandler {

    private final String schemeUrl = "demoapp.native.app://share/wechat_moments/capture_url";

    /**
     * The dots are unescaped, so each one matches any character; the superclass decides how this
     * pattern is applied.
     */
    private final Pattern urlPattern = Pattern.compile("demoapp.native.app://share/wechat_moments/capture_url");

    public WechatMomentsCaptureUrlHandler(BizActivity activity, ShareLifecycleHandler delegate, int byOrder, WebShareHandler.JsListener jsListener) {
        super(activity, delegate, byOrder, jsListener);
    }

    @Override
    protected boolean isShareToSession() {
        return false;
    }

    @Override
    protected Pattern getUrlPattern() {
        return urlPattern;
    }
}
