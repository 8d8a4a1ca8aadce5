/*
 * Shares a picture of another page. handle passes the url, delay, width, height and offset query
 * parameters to a WebViewSnapshotLauncher, which reports back through the listener set in the
 * constructor. onStart shows the progress dialog. onSnapshotSaved dismisses it and shares the
 * saved file's path, and onFailed dismisses it and reports failure. The launcher is built with
 * byOrder, and onActivityResult passes every activity result on to it unfiltered, so the host
 * screen has to forward its results here.
 */
package wechatshare;

import android.content.Intent;
import android.net.Uri;

import app.snapshot.WebViewSnapshotLauncher;

import com.solvilix.biz.common.BizActivity;
import com.solvilix.biz.sharing.sdk.wechat.WechatShareData;

import java.io.File;
import java.util.regex.Pattern;

import share.ShareLifecycleHandler;

/**
 * demoapp.native.app://share/wechat/capture_url?url=&delay=&width=&height=&offset= : another page,
 * rendered by the snapshot screen (started with request code byOrder), to a WeChat chat.
 */
public class WechatCaptureUrlHandler extends WechatPatternHandler {

    private final Pattern urlPattern = Pattern.compile("demoapp.native.app://share/wechat/capture_url");
    private final WebViewSnapshotLauncher launcher;

    public WechatCaptureUrlHandler(BizActivity activity, ShareLifecycleHandler delegate, int byOrder, JsListener jsListener) {
        super(activity, delegate, jsListener);
        launcher = new WebViewSnapshotLauncher(activity, byOrder);
        launcher.setListener(new WebViewSnapshotLauncher.SnapshotCallback() {
            @Override
            public void onSnapshotSaved(File snapshotFile) {
                WechatCaptureUrlHandler.this.activity.dismissProgressDialog();
                shareDelegate.getWechatShare()
                        .share(WechatShareData.createImagePathShare(snapshotFile.getAbsolutePath(), isShareToSession()));
            }

            @Override
            public void onStart() {
                WechatCaptureUrlHandler.this.activity.showProgressDialog("正在获取分享图片");
            }

            @Override
            public void onFailed() {
                WechatCaptureUrlHandler.this.activity.dismissProgressDialog();
                fail("截图失败");
            }
        });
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
        // A missing url query parameter reaches startSnapshot as null, while missing or
        // non-numeric numbers arrive as 0 through intParam.
        launcher.startSnapshot(uri.getQueryParameter("url"), intParam(uri, "delay"),
                intParam(uri, "width"), intParam(uri, "height"), intParam(uri, "offset"));
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        launcher.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Integer.parseInt throws NumberFormatException for null too, so an absent parameter gives 0
     * just as text like "abc" does.
     */
    private static int intParam(Uri uri, String name) {
        try {
            return Integer.parseInt(uri.getQueryParameter(name));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
