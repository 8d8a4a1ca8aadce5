package wechatshare;

import com.solvilix.biz.common.BizActivity;

import java.util.regex.Pattern;

import share.ShareLifecycleHandler;
import sharehandler.WebShareHandler;

/**
 * A WeChat share matched by one URL pattern; shares to a chat unless a subclass says Moments.
 */
public abstract class WechatPatternHandler extends WebShareHandler {

    public WechatPatternHandler(BizActivity activity, ShareLifecycleHandler delegate, JsListener jsListener) {
        super(activity, delegate, jsListener);
    }

    /**
     * true: a WeChat chat; false: Moments.
     */
    protected boolean isShareToSession() {
        return true;
    }

    protected abstract Pattern getUrlPattern();

    @Override
    public boolean canHandle(String url) {
        return getUrlPattern().matcher(url).find();
    }

    protected void fail(String message) {
        callback.onResult(RESULT_FAILURE, message);
    }
}
