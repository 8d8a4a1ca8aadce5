/*
 * Downloads the picture named by the imgurl query parameter through the shared ImageProcessor and
 * shares the resulting bitmap to WeChat. A missing or empty imgurl is reported through fail right
 * away. A download failure is reported later from the callback, with the exception's message
 * appended. For a matching URL, handle returns true in every case.
 */
package wechatshare;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.solvilix.biz.common.BizActivity;
import com.solvilix.biz.sharing.sdk.wechat.WechatShareData;

import java.util.regex.Pattern;

import share.ImageProcessor;
import share.ShareLifecycleHandler;

/**
 * demoapp.native.app://share/wechat/image?imgurl= : the downloaded picture to a WeChat chat.
 */
public class WechatImageHandler extends WechatPatternHandler {

    private final Pattern urlPattern = Pattern.compile("demoapp.native.app://share/wechat/image");

    public WechatImageHandler(BizActivity activity, ShareLifecycleHandler delegate, JsListener jsListener) {
        super(activity, delegate, jsListener);
    }

    @Override
    protected Pattern getUrlPattern() {
        return urlPattern;
    }

    @Override
    public boolean handle(String url) {
        if (!canHandle(url)) {
            return false;
        }
        String imgUrl = Uri.parse(url).getQueryParameter("imgurl");
        if (TextUtils.isEmpty(imgUrl)) {
            fail("分享图片不能为空");
            return true;
        }
        // The download is asynchronous, so handle returns true before the bitmap or the error
        // arrives.
        shareDelegate.getImageProcessor().downloadBitmap(imgUrl, new ImageProcessor.BitmapDownloadCallback() {
            @Override
            public void onBitmapReady(Bitmap bitmap) {
                shareDelegate.getWechatShare().share(WechatShareData.createBitmapShare(bitmap, isShareToSession()));
            }

            @Override
            public void onFailure(Throwable e) {
                fail("图片下载失败: " + e.getMessage());
            }
        });
        return true;
    }
}
