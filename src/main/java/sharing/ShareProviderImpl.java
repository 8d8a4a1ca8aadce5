/*
 * Builds share helpers and sign-ins on demand from the WeChat factory and QQ share that are
 * registered into it. The volatile fields let registration happen on one thread while other
 * threads build helpers. Every WeChat-based call throws until a factory is registered. Each create
 * or get call returns a new helper that keeps the factory current at that moment.
 */
package sharing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.solvilix.biz.sharing.sdk.qq.QqShareApi;
import com.solvilix.biz.sharing.sdk.wechat.WechatMiniProgramApi;
import com.solvilix.biz.sharing.sdk.wechat.WechatPlatformFactory;

import share.ShareHandler;
import share.ShareHandlerImpl;
import share.ShareLifecycleHandler;
import share.ShareLifecycleHandlerImpl;

/**
 * The app's share service (registered in ServiceLocator by WechatInitializer): web-page share
 * helpers and sign-ins built on the registered WeChat factory.
 */
public class ShareProviderImpl implements ShareProvider {

    private final String qqAppId;
    private volatile WechatPlatformFactory wechatFactory;
    /**
     * This may stay null; the page share helper then builds its own QQ platform.
     */
    private volatile QqShareApi qqShareApi;

    public ShareProviderImpl(String qqAppId) {
        this.qqAppId = qqAppId;
    }

    @Override
    public boolean isWechatInstalled(Context context) {
        return wechat().isInstalled(context);
    }

    @Override
    public ShareLifecycleHandler createWebShare(Activity activity, String entry) {
        return new ShareLifecycleHandlerImpl(activity, entry, wechat(), qqShareApi, qqAppId);
    }

    @Override
    public WechatMiniProgramApi getWechatShareApi(Context context) {
        return wechat().getMiniProgramFactory().createMiniProgram(context);
    }

    @Override
    public ShareHandler getPopupShare(Activity activity) {
        return new ShareHandlerImpl(activity, wechat(), qqAppId);
    }

    @Override
    public void registerWechatCallback(@NonNull WechatPlatformFactory factory) {
        // A later registration replaces the factory only for helpers built afterwards.
        wechatFactory = factory;
    }

    @Override
    public void registerQqCallback(@NonNull QqShareApi api) {
        qqShareApi = api;
    }

    private WechatPlatformFactory wechat() {
        // Reading the volatile field once means the null check and the returned value refer to the
        // same factory.
        WechatPlatformFactory factory = wechatFactory;
        if (factory == null) {
            throw new IllegalStateException("no WeChat factory registered");
        }
        return factory;
    }
}
