package sharehandler;

import com.solvilix.biz.common.BizActivity;

import share.ShareLifecycleHandler;
import webshare.BaseShareHandler;

/**
 * A WeChat share asked for by a page URL. The outcome goes to the page's JsListener: 0 shared,
 * 1 cancelled, 2 failed (WeChat missing, bad input, WeChat's error).
 */
public abstract class WebShareHandler extends BaseShareHandler {

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_CANCEL = 1;
    public static final int RESULT_FAILURE = 2;

    public interface JsListener extends ShareCallback {
    }

    protected final JsListener callback;
    protected final ShareLifecycleHandler shareDelegate;

    public WebShareHandler(BizActivity activity, ShareLifecycleHandler delegate, JsListener jsListener) {
        super(activity, delegate, jsListener);
        this.callback = jsListener;
        this.shareDelegate = delegate;
    }

    public abstract boolean handle(String url);

    @Override
    public boolean handleUrl(String url) {
        return handle(url);
    }
}
