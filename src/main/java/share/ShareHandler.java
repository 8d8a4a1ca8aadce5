/*
 * Declares accessors for WeChat, Weibo and QQ auth APIs, a system ActivityPlugin and a link
 * ActivityResultHandler, plus activity-result forwarding and release.
 */
package share;

import android.content.Intent;

import app.activity.plugin.ActivityPlugin;
import app.result.ActivityResultHandler;
import com.solvilix.biz.sharing.sdk.qq.QqAuthApi;
import com.solvilix.biz.sharing.sdk.wechat.WechatAuthApi;
import com.solvilix.biz.sharing.sdk.weibo.WeiboAuthApi;

public interface ShareHandler {

    WechatAuthApi getWechatHandler();

    WeiboAuthApi getWeiboHandler();

    QqAuthApi getQqHandler();

    ActivityPlugin getSystemHandler();

    ActivityResultHandler getLinkHandler();

    /**
     * Takes the three arguments of Activity.onActivityResult unchanged.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);

    void release();

}
