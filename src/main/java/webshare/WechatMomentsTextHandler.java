/*
 * Shares plain text from a wechat_moments/text URL. handle reads the text query parameter and
 * passes it to the delegate's WeChat share, or reports an error through the callback when the text
 * is empty.
 */
package webshare;

import android.net.Uri;
import android.text.TextUtils;

import com.solvilix.biz.common.BizActivity;
import com.solvilix.biz.sharing.sdk.wechat.WechatShareData;

import java.util.regex.Pattern;

import logging.Logger;
import share.ShareLifecycleHandler;
import sharehandler.WebShareHandler;

public class WechatMomentsTextHandler extends WebShareHandler {

    /**
     * The dots are escaped here, and find matches the pattern anywhere in the URL, so a query
     * string after it still matches.
     */
    private static final Pattern TEXT_PATTERN = Pattern.compile("demoapp\\.native\\.app://share/wechat_moments/text");

    public WechatMomentsTextHandler(BizActivity activity, ShareLifecycleHandler delegate, WebShareHandler.JsListener jsListener) {
        super(activity, delegate, jsListener);
    }

    @Override
    public boolean canHandle(String url) {
        return TEXT_PATTERN.matcher(url).find();
    }

    @Override
    public boolean handle(String url) {
        // Rechecks the pattern so that a direct call with another URL returns false and leaves it
        // unconsumed.
        if (!canHandle(url)) {
            return false;
        }

        String text = Uri.parse(url).getQueryParameter("text");
        // Null or empty text reports code 2 with a message and returns true, so the URL still
        // counts as handled.
        if (TextUtils.isEmpty(text)) {
            Logger.warn("WebShareHandler", "wechat moments share text is empty");
            callback.onResult(2, "分享文字不能为空");
            return true;
        }

        shareDelegate.getWechatShare()
            .share(WechatShareData.createTextShare(text, false));
        return true;
    }
}
