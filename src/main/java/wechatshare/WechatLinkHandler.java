/*
 * Shares a web page link, with its title and description, to WeChat and attaches a thumbnail when
 * imgurl is given. With no imgurl the link is shared at once. Otherwise the picture is downloaded,
 * scaled to 150 by 150 and compressed. If either step fails, the link is still shared with a null
 * thumbnail. Every path ends in one call to the private share method.
 */
package wechatshare;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.solvilix.biz.common.BizActivity;
import com.solvilix.biz.sharing.sdk.wechat.WechatShareData;

import java.util.regex.Pattern;

import logging.Logger;
import share.ImageProcessor;
import share.ShareLifecycleHandler;

/**
 * demoapp.native.app://share/wechat/link?url=&title=&description=&imgurl= : a web page link to a
 * WeChat chat; imgurl, when given, is downloaded as the thumbnail (the link goes without one if
 * that fails).
 */
public class WechatLinkHandler extends WechatPatternHandler {

    /**
     * Used for both width and height. createScaledBitmap does not keep the aspect ratio, so a
     * 600x300 picture becomes a stretched 150x150 thumbnail.
     */
    private static final int THUMB_SIZE = 150;

    private final Pattern urlPattern = Pattern.compile("demoapp.native.app://share/wechat/link");

    public WechatLinkHandler(BizActivity activity, ShareLifecycleHandler delegate, JsListener jsListener) {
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
        Uri uri = Uri.parse(url);
        // Absent parameters come back as null and are passed on unchecked; only imgurl decides
        // which path is taken.
        String link = uri.getQueryParameter("url");
        String title = uri.getQueryParameter("title");
        String description = uri.getQueryParameter("description");
        String imgUrl = uri.getQueryParameter("imgurl");
        if (TextUtils.isEmpty(imgUrl)) {
            share(title, description, link, null);
            return true;
        }
        ImageProcessor images = shareDelegate.getImageProcessor();
        images.downloadBitmap(imgUrl, new ImageProcessor.BitmapDownloadCallback() {
            @Override
            public void onBitmapReady(Bitmap bitmap) {
                Bitmap thumb = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
                // The scaled copy is compressed, not the downloaded original, so the thumbnail
                // bytes stay small whatever the source size.
                images.compress(thumb, 80, new ImageProcessor.ByteArrayCallback() {
                    @Override
                    public void onBytesReady(byte[] bytes) {
                        share(title, description, link, bytes);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        share(title, description, link, null);
                    }
                });
            }

            @Override
            public void onFailure(Throwable e) {
                // Only the download failure is logged; a failed compress falls back to a link
                // without a thumbnail silently.
                Logger.warn("WebShareHandler", "link thumbnail failed: " + e.getMessage());
                share(title, description, link, null);
            }
        });
        return true;
    }

    private void share(String title, String description, String link, byte[] thumb) {
        shareDelegate.getWechatShare()
                .share(WechatShareData.createWebpageShare(title, description, link, thumb, isShareToSession()));
    }
}
