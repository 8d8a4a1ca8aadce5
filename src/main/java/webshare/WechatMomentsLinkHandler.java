/*
 * Handles link share URLs under the wechat_moments path by reusing WechatLinkHandler. It overrides
 * only the URL pattern and answers false from isShareToSession. The constructor passes the
 * activity, delegate and JS listener unchanged to the superclass.
 */
package webshare;

import com.solvilix.biz.common.BizActivity;

import java.util.regex.Pattern;

import share.ShareLifecycleHandler;
import sharehandler.WebShareHandler;
import wechatshare.WechatLinkHandler;

public class WechatMomentsLinkHandler extends WechatLinkHandler {

    private final String schemeUrl = "demoapp.native.app://share/wechat_moments/link";

    /**
     * The dots are unescaped, so each one matches any character; the superclass decides how this
     * pattern is applied.
     */
    private final Pattern urlPattern = Pattern.compile("demoapp.native.app://share/wechat_moments/link");

    public WechatMomentsLinkHandler(BizActivity activity, ShareLifecycleHandler delegate, WebShareHandler.JsListener jsListener) {
        super(activity, delegate, jsListener);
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
