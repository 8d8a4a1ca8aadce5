/*
 * Declares a share session driven by activity callbacks. It exposes the share target, per-platform
 * share APIs, an image share and an ImageProcessor. It receives onCreate, onSaveInstanceState,
 * onNewIntent and onActivityResult, plus release.
 */
package share;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.solvilix.biz.sharing.sdk.qq.QqShareApi;
import com.solvilix.biz.sharing.sdk.wechat.WechatShareApi;
import com.solvilix.biz.sharing.sdk.weibo.WeiboShareApi;
import session.ImageShare;
import target.ShareTarget;

public interface ShareLifecycleHandler {

    @NonNull
    ShareTarget getShareTarget();

    WechatShareApi getWechatShare();

    WeiboShareApi getWeiboShare();

    QqShareApi getQqShare();

    ImageShare getImageShare();

    ImageProcessor getImageProcessor();

    void onCreate(Bundle savedInstanceState);

    void onSaveInstanceState(Bundle outState);

    void onNewIntent(Intent intent);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void release();
}
