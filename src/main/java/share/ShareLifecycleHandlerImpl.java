/*
 * Builds one page's share helper set eagerly in the constructor and ties it to the activity's
 * lifecycle. The share target and the WeChat share both carry the page's entry, and only the
 * WeChat share keeps state across a recreated activity. Release ends the WeChat share and the
 * image processor, which drops image callbacks that are still pending.
 */
package share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.solvilix.biz.sharing.plugin.qq.QqPlatform;
import com.solvilix.biz.sharing.plugin.weibo.WeiboPlatform;
import com.solvilix.biz.sharing.sdk.qq.QqShareApi;
import com.solvilix.biz.sharing.sdk.wechat.WechatPlatformFactory;
import com.solvilix.biz.sharing.sdk.wechat.WechatShareApi;
import com.solvilix.biz.sharing.sdk.weibo.WeiboShareApi;

import session.ImageShare;
import target.ShareTarget;

/**
 * The share helper of one page: a WeChat share tagged with the page's entry, QQ and Weibo shares
 * and an image processor, kept in step with the page's lifecycle.
 */
public class ShareLifecycleHandlerImpl implements ShareLifecycleHandler {

    private final ShareTarget shareTarget;
    private final WechatShareApi wechatShare;
    private final WeiboShareApi weiboShare;
    private final QqShareApi qqShare;
    private final ImageProcessor imageProcessor;

    public ShareLifecycleHandlerImpl(Activity activity, String entry, WechatPlatformFactory wechat,
                                     QqShareApi registeredQqShare, String qqAppId) {
        this.shareTarget = new ShareTarget(entry);
        this.wechatShare = wechat.getShareFactory().createShare(activity, entry);
        this.weiboShare = new WeiboPlatform(activity);
        // A QQ share registered with the share service takes priority; without one, a new QQ
        // platform is built with the app id.
        this.qqShare = registeredQqShare != null ? registeredQqShare : new QqPlatform(activity, qqAppId);
        // The processor keeps the application context, not the activity.
        this.imageProcessor = new DefaultImageProcessor(activity);
    }

    @NonNull
    @Override
    public ShareTarget getShareTarget() {
        return shareTarget;
    }

    @Override
    public WechatShareApi getWechatShare() {
        return wechatShare;
    }

    @Override
    public WeiboShareApi getWeiboShare() {
        return weiboShare;
    }

    @Override
    public QqShareApi getQqShare() {
        return qqShare;
    }

    @Override
    public ImageShare getImageShare() {
        // Callers must handle null, since no image share is provided.
        return null;
    }

    @Override
    public ImageProcessor getImageProcessor() {
        return imageProcessor;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The bundle is null on a fresh start, so state is only restored when the activity is
        // being recreated.
        if (savedInstanceState != null) {
            wechatShare.restoreState(savedInstanceState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Together with the restore in onCreate, this lets a WeChat share that was in progress
        // survive the activity being recreated.
        wechatShare.saveState(outState);
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void release() {
        wechatShare.release();
        imageProcessor.release();
    }
}
