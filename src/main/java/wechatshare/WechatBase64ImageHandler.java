/*
 * Takes a picture sent as base64 in the img query parameter, possibly wrapped as a data URL, and
 * gives the decoded bytes to the WeChat sharer. handle first checks the URL against the pattern.
 * An empty parameter or undecodable data is reported through fail, and handle still returns true
 * because the URL was claimed.
 */
package wechatshare;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.solvilix.biz.common.BizActivity;
import com.solvilix.biz.sharing.sdk.wechat.WechatShareData;

import java.util.regex.Pattern;

import share.ShareLifecycleHandler;

/**
 * demoapp.native.app://share/wechat/base64_image?img= : a picture the page sends as base64 (a
 * data URL's "data:...;base64," prefix is dropped) to a WeChat chat.
 */
public class WechatBase64ImageHandler extends WechatPatternHandler {

    private final Pattern urlPattern = Pattern.compile("demoapp.native.app://share/wechat/base64_image");

    public WechatBase64ImageHandler(BizActivity activity, ShareLifecycleHandler delegate, JsListener jsListener) {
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
        String img = Uri.parse(url).getQueryParameter("img");
        if (TextUtils.isEmpty(img)) {
            fail("分享图片不能为空");
            return true;
        }
        // The prefix is cut only when img starts with "data:" in any case and a comma follows. For
        // "data:image/png;base64,iVBO" the comma is at 21, so only "iVBO" is kept. Plain base64
        // has no comma, so indexOf gives -1 and nothing is cut.
        int comma = img.indexOf(',');
        if (img.regionMatches(true, 0, "data:", 0, 5) && comma > 0) {
            img = img.substring(comma + 1);
        }
        byte[] bytes;
        try {
            // Bad characters or padding make Base64.decode throw IllegalArgumentException, which
            // becomes a failure result instead of a crash.
            bytes = Base64.decode(img, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            fail("图片数据无效");
            return true;
        }
        shareDelegate.getWechatShare().share(WechatShareData.createImageBytesShare(bytes, isShareToSession()));
        return true;
    }
}
