/*
 * Hands out one activity's sign-in helpers, each created the first time its getter is called and
 * then reused for the life of this object. The WeChat helper comes from the factory passed in, the
 * QQ and Weibo helpers are built directly, and the system and link helpers come from default
 * plugin and no-op factories. Activity results go only to the link helper. Release acts only on
 * the WeChat, system and link helpers that were actually created.
 */
package share;

import android.app.Activity;
import android.content.Intent;

import com.solvilix.biz.sharing.plugin.qq.QqPlatform;
import com.solvilix.biz.sharing.plugin.weibo.WeiboPlatform;
import com.solvilix.biz.sharing.sdk.qq.QqAuthApi;
import com.solvilix.biz.sharing.sdk.wechat.WechatAuthApi;
import com.solvilix.biz.sharing.sdk.wechat.WechatPlatformFactory;
import com.solvilix.biz.sharing.sdk.weibo.WeiboAuthApi;

import app.activity.plugin.ActivityPlugin;
import app.activity.plugin.DefaultActivityPluginProvider;
import app.result.ActivityResultHandler;
import app.result.NoOpResultHandlerFactory;

/**
 * The sign-ins of one activity: WeChat through the registered WeChat factory, QQ and Weibo
 * through their SDKs; the system (Apple) and link (Google) sign-ins have no provider here.
 */
public class ShareHandlerImpl implements ShareHandler {

    private final Activity activity;
    private final WechatPlatformFactory wechat;
    /**
     * Used only when the QQ helper is first built.
     */
    private final String qqAppId;
    private WechatAuthApi wechatAuth;
    private WeiboAuthApi weiboAuth;
    private QqAuthApi qqAuth;
    private ActivityPlugin systemHandler;
    private ActivityResultHandler linkHandler;

    public ShareHandlerImpl(Activity activity, WechatPlatformFactory wechat, String qqAppId) {
        this.activity = activity;
        this.wechat = wechat;
        this.qqAppId = qqAppId;
    }

    @Override
    public WechatAuthApi getWechatHandler() {
        // Creation is unsynchronised, so the lazy getters are meant to be called on one thread,
        // such as the activity's main thread.
        if (wechatAuth == null) wechatAuth = wechat.getAuthFactory().createAuth(activity);
        return wechatAuth;
    }

    @Override
    public WeiboAuthApi getWeiboHandler() {
        if (weiboAuth == null) weiboAuth = new WeiboPlatform(activity);
        return weiboAuth;
    }

    @Override
    public QqAuthApi getQqHandler() {
        if (qqAuth == null) qqAuth = new QqPlatform(activity, qqAppId);
        return qqAuth;
    }

    @Override
    public ActivityPlugin getSystemHandler() {
        if (systemHandler == null) {
            systemHandler = new DefaultActivityPluginProvider().getFactory().createPlugin(activity);
        }
        return systemHandler;
    }

    @Override
    public ActivityResultHandler getLinkHandler() {
        if (linkHandler == null) {
            linkHandler = new NoOpResultHandlerFactory().createProvider().createHandler(activity);
        }
        return linkHandler;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Calling the getter creates the link helper if no one has asked for it yet, so a result
        // arriving first still has a receiver.
        getLinkHandler().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void release() {
        // Each null check skips helpers that were never requested, so release never builds a
        // helper just to release it.
        if (wechatAuth != null) wechatAuth.release();
        if (systemHandler != null) systemHandler.release();
        if (linkHandler != null) linkHandler.release();
    }
}
