package sharing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.solvilix.biz.sharing.sdk.qq.QqShareApi;
import com.solvilix.biz.sharing.sdk.wechat.WechatMiniProgramApi;
import com.solvilix.biz.sharing.sdk.wechat.WechatPlatformFactory;

import share.ShareHandler;
import share.ShareLifecycleHandler;

/**
 * 客户端分享业务接口
 */
public interface ShareProvider {

    /**
     * 是否安装微信
     */
    boolean isWechatInstalled(Context context);

    /**
     * 创建 webview 分享
     */
    ShareLifecycleHandler createWebShare(Activity activity, String entry);

    /**
     * 微信小程序分享
     */
    WechatMiniProgramApi getWechatShareApi(Context context);

    /**
     * 通用弹窗分享
     */
    ShareHandler getPopupShare(Activity activity);

    /**
     * 注册微信分享回调
     */
    void registerWechatCallback(@NonNull WechatPlatformFactory factory);

    /**
     * 注册QQ分享回调
     */
    void registerQqCallback(@NonNull QqShareApi api);
}
