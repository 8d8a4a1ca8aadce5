/*
 * Routes share URLs from web pages to the Android share sheet. canHandle and handleUrl test each
 * URL against four fixed addresses, and handleUrl then reads query parameters to do one of four
 * things: share text directly, load an image by address, decode a data string, or capture the
 * current page. Images are saved to a file and exposed through FileProvider. Every share opens a
 * chooser whose IntentSender is a broadcast PendingIntent to UniversalShareBroadcastReceiver.
 * Between onStart and onStop, a local receiver sends the selected package name back to the page
 * through a script call.
 */
package app.share.universal;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;
import com.solvilix.biz.common.BizActivity;
import com.solvilix.biz.web.handler.share.universal.UniversalShareBroadcastReceiver;

import logging.Logger;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import share.ImageProcessor.BitmapDownloadCallback;
import share.ImageProcessor.BitmapLoadCallback;
import share.ImageProcessor.FileSaveCallback;
import share.ShareLifecycleHandler;

import java.io.File;
import java.util.Locale;
import java.util.regex.Pattern;

import webshare.BaseShareHandler;
import webshare.CaptureCallback;
import webshare.FileProviderUtils;

public class UniversalShareHandler extends BaseShareHandler {

    /**
     * Each address is compiled as a regular expression and matched with find(), so it may sit
     * anywhere inside the URL. Query parameters after it still match, so for example
     * …/share/universal/text?text=Hi matches the text pattern.
     */
    private final String textShareUrl = "solvilix.native.app://share/universal/text";

    private final Pattern textSharePattern = Pattern.compile(textShareUrl);

    private final String imageShareUrl = "solvilix.native.app://share/universal/image";

    private final Pattern imageSharePattern = Pattern.compile(imageShareUrl);

    private final String base64ImageShareUrl = "solvilix.native.app://share/universal/base64_image";

    private final Pattern base64ImageSharePattern = Pattern.compile(base64ImageShareUrl);

    private final Pattern captureCurrentPattern =
            Pattern.compile("solvilix.native.app://share/universal/capture_current");

    /**
     * 监听选中的应用回调
     */
    private final BroadcastReceiver channelSelectReceiver = new BroadcastReceiver() {
        // Reads KEY_PACKAGE_NAME from the local broadcast and passes it to the page's
        // onAppUniversalShareChannelSelected, and each && guard in the script skips the call when
        // the bridge or the function is missing. For pkgName "com.example.app" the page gets
        // onAppUniversalShareChannelSelected("com.example.app"), while a missing extra is
        // formatted as the text null inside the quotes.
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast goes to the tracking helper first, before the package name is read.
            PushAutoTrackHelper.onBroadcastReceiver(this, context, intent);
            String pkgName = intent.getStringExtra("KEY_PACKAGE_NAME");
            // With no webView the selection is dropped without being logged.
            if (UniversalShareHandler.this.webView != null) {
                Logger.info("WebShareHandler", "universal share to package: " + pkgName);
                UniversalShareHandler.this.webView.executeScript(String.format(
                        Locale.getDefault(),
                        "window.nativeBridge&&window.nativeBridge.onAppUniversalShareChannelSelected&&window.nativeBridge.onAppUniversalShareChannelSelected(\"%s\")",
                        pkgName));
            }
        }
    };

    /**
     * The activity, webView and shareHelper fields used below are not declared here and come from
     * BaseShareHandler.
     */
    public UniversalShareHandler(BizActivity activity,
                                 ShareLifecycleHandler shareLifecycleHandler,
                                 ShareCallback shareCallback) {
        super(activity, shareLifecycleHandler, shareCallback);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registering with LocalBroadcastManager means only broadcasts sent inside this app
        // process with this action reach the receiver, and only between onStart and onStop.
        // Selections that arrive after onStop are not forwarded to the page.
        IntentFilter filter = new IntentFilter(
                "com.solvilix.biz.sharing.action.share.universal.select_channel");
        LocalBroadcastManager.getInstance(activity).registerReceiver(channelSelectReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Pairs with onStart so that LocalBroadcastManager does not keep holding the receiver,
        // which as an anonymous inner class also holds this handler.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(channelSelectReceiver);
    }

    @Override
    public boolean canHandle(String url) {
        // Must accept exactly the URLs that handleUrl acts on. An address added here needs a
        // branch there, or handleUrl returns false for a URL this method claimed.
        return this.textSharePattern.matcher(url).find()
                || this.imageSharePattern.matcher(url).find()
                || this.base64ImageSharePattern.matcher(url).find()
                || this.captureCurrentPattern.matcher(url).find();
    }

    @Override
    public boolean handleUrl(String url) {
        // The branches are tried in order and the first match wins. None of the four addresses
        // contains another, so a URL that names one address takes only that branch.
        if (this.textSharePattern.matcher(url).find()) {
            shareText(Uri.parse(url));
            return true;
        }

        if (this.imageSharePattern.matcher(url).find()) {
            shareImageUrl(Uri.parse(url));
            return true;
        }

        if (this.base64ImageSharePattern.matcher(url).find()) {
            shareBase64Image(Uri.parse(url));
            return true;
        }

        if (this.captureCurrentPattern.matcher(url).find()) {
            shareCurrentPage();
            return true;
        }

        return false;
    }

    /**
     * 选中分享文本至第三方应用
     */
    private void shareText(Uri data) {
        // Both parameters are optional: an empty or missing value only logs a warning, and the
        // share still goes ahead.
        String text = data.getQueryParameter("text");
        String linkUrl = data.getQueryParameter("url");

        Logger.info("WebShareHandler", "Start share universal text");
        Logger.info("WebShareHandler", "text:" + text);
        Logger.info("WebShareHandler", "url:" + linkUrl);

        if (TextUtils.isEmpty(text)) {
            Logger.warn("WebShareHandler", "text is invalidate");
        }

        if (TextUtils.isEmpty(linkUrl)) {
            Logger.warn("WebShareHandler", "url is invalidate");
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // Text and link are joined with no separator, and a missing parameter is left out. For
        // example, text "Hi " with no url shares "Hi ".
        shareIntent.putExtra(Intent.EXTRA_TEXT,
                (text == null ? "" : text) + (linkUrl == null ? "" : linkUrl));
        shareIntent.setType("text/plain");

        // From API level Q up the flags add FLAG_MUTABLE, so the system can write the chosen
        // target into the broadcast. FLAG_UPDATE_CURRENT refreshes an existing pending intent
        // instead of keeping its old extras.
        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            flag |= PendingIntent.FLAG_MUTABLE;
        }

        BizActivity bizActivity = this.activity;
        // Every share path builds this same broadcast intent with request code 9094, so all four
        // resolve to the same PendingIntent rather than creating separate ones.
        Intent intent = new Intent(this.activity, UniversalShareBroadcastReceiver.class);
        // The tracking helper is called before and after getBroadcast, and both hooks get the same
        // request code, intent and flags as the real call.
        PushAutoTrackHelper.hookIntentGetBroadcast(bizActivity, 9094, intent, flag);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                bizActivity, 9094, intent, flag);
        PushAutoTrackHelper.hookPendingIntentGetBroadcast(pendingIntent, bizActivity, 9094, intent, flag);

        // Passing the IntentSender as the third argument makes the system send the broadcast to
        // UniversalShareBroadcastReceiver once the user picks a target. The null title leaves the
        // chooser with its default heading.
        Intent chooser = Intent.createChooser(shareIntent,
                null,
                pendingIntent.getIntentSender());

        this.activity.startActivity(chooser);
    }

    /**
     * 分享图片链至第三方应用
     */
    private void shareImageUrl(Uri data) {
        // imgurl is the image address handed to loadBitmapAsync; as with text, a missing value
        // only logs a warning.
        String img = data.getQueryParameter("imgurl");

        Logger.info("WebShareHandler", "Start share universal image");
        Logger.info("WebShareHandler", "imgurl:" + img);

        if (TextUtils.isEmpty(img)) {
            Logger.warn("WebShareHandler", "imgurl is invalidate");
        }

        // The dialog stays open across both asynchronous steps. It is dismissed on each failure
        // and just before the chooser opens.
        this.activity.showProgressDialog();

        // Loading and saving are chained: the bitmap from loadBitmapAsync goes to saveBitmap, and
        // only a successful save builds the share intent.
        this.shareHelper.getImageProcessor().loadBitmapAsync(
                img,
                new BitmapLoadCallback() {
                    @Override
                    public void onBitmapReady(Bitmap bitmap) {
                        shareHelper.getImageProcessor().saveBitmap(
                                bitmap,
                                new FileSaveCallback() {
                                    @Override
                                    public void onFailure(Throwable e) {
                                        // A failed save ends the share: the dialog closes and
                                        // e.getMessage() appears after a fixed prefix, shown as
                                        // null when there is no message.
                                        e.printStackTrace();
                                        activity.dismissProgressDialog();
                                        activity.showToast("分享出现错误: " + e.getMessage());
                                    }

                                    @Override
                                    public void onSuccess(String filePath) {
                                        // The saved file gets .png appended in the same directory,
                                        // so a file saved as share_1 becomes share_1.png, matching
                                        // the image/png type set below.
                                        File originFile = new File(filePath);
                                        File newFile = new File(originFile.getParent(),
                                                originFile.getName() + ".png");
                                        originFile.renameTo(newFile);

                                        String newPath = newFile.getAbsolutePath();
                                        // getUriForFile turns the path into a content URI under
                                        // the app's FileProvider authority. The file must lie in a
                                        // path that provider declares, or the call throws
                                        // IllegalArgumentException.
                                        Uri shareUri = FileProvider.getUriForFile(
                                                activity,
                                                FileProviderUtils.getAuthority(activity),
                                                new File(newPath));

                                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                        shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
                                        shareIntent.setType("image/png");

                                        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                            flag |= PendingIntent.FLAG_MUTABLE;
                                        }

                                        BizActivity bizActivity = activity;
                                        Intent intent = new Intent(
                                                activity,
                                                UniversalShareBroadcastReceiver.class);
                                        PushAutoTrackHelper.hookIntentGetBroadcast(
                                                bizActivity, 9094, intent, flag);
                                        PendingIntent pendingIntent = PendingIntent
                                                .getBroadcast(
                                                        bizActivity,
                                                        9094,
                                                        intent,
                                                        flag);
                                        PushAutoTrackHelper.hookPendingIntentGetBroadcast(
                                                pendingIntent, bizActivity, 9094, intent, flag);

                                        Intent chooser = Intent.createChooser(
                                                shareIntent,
                                                null,
                                                pendingIntent.getIntentSender());

                                        activity.dismissProgressDialog();
                                        activity.startActivity(chooser);
                                    }
                                });
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        e.printStackTrace();
                        activity.dismissProgressDialog();
                        activity.showToast("分享出现错误: " + e.getMessage());
                    }
                });
    }

    /**
     * 分享图片 base64 编码至第三方应用
     */
    private void shareBase64Image(Uri data) {
        // img holds the whole data string, whose header decides the output format. The same string
        // is passed unchanged to downloadBitmap.
        String img = data.getQueryParameter("img");

        Logger.info("WebShareHandler", "Start share universal image");
        Logger.info("WebShareHandler", "img:" + img);

        if (TextUtils.isEmpty(img)) {
            Logger.warn("WebShareHandler", "img is invalidate");
        }

        this.activity.showProgressDialog();
        // The format is fixed once, before the download, and this one value chooses the
        // compression, the file extension and the MIME type below, so the three always agree.
        Bitmap.CompressFormat format = toCompressFormat(img);

        this.shareHelper.getImageProcessor().downloadBitmap(
                img,
                new BitmapDownloadCallback() {
                    @Override
                    public void onBitmapReady(Bitmap bitmap) {
                        shareHelper.getImageProcessor().saveBitmapAs(
                                bitmap,
                                format,
                                new FileSaveCallback() {
                                    @Override
                                    public void onFailure(Throwable e) {
                                        e.printStackTrace();
                                        activity.dismissProgressDialog();
                                        activity.showToast("分享出现错误: " + e.getMessage());
                                    }

                                    @Override
                                    public void onSuccess(String filePath) {
                                        File originFile = new File(filePath);
                                        // For example, WEBP turns share_1 into share_1.webp with
                                        // type image/webp, and JPEG gives .jpg with image/jpeg.
                                        // PNG is the fallback and gives .png with image/png.
                                        File newFile = new File(originFile.getParent(),
                                                originFile.getName()
                                                        + (format == Bitmap.CompressFormat.JPEG ? ".jpg"
                                                        : format == Bitmap.CompressFormat.WEBP ? ".webp" : ".png"));
                                        originFile.renameTo(newFile);

                                        String newPath = newFile.getAbsolutePath();
                                        Uri shareUri = FileProvider.getUriForFile(
                                                activity,
                                                FileProviderUtils.getAuthority(activity),
                                                new File(newPath));

                                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                        shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
                                        shareIntent.setType(format == Bitmap.CompressFormat.JPEG ? "image/jpeg"
                                                : format == Bitmap.CompressFormat.WEBP ? "image/webp" : "image/png");

                                        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                            flag |= PendingIntent.FLAG_MUTABLE;
                                        }

                                        BizActivity bizActivity = activity;
                                        Intent intent = new Intent(
                                                activity,
                                                UniversalShareBroadcastReceiver.class);
                                        PushAutoTrackHelper.hookIntentGetBroadcast(
                                                bizActivity, 9094, intent, flag);
                                        PendingIntent pendingIntent = PendingIntent
                                                .getBroadcast(
                                                        bizActivity,
                                                        9094,
                                                        intent,
                                                        flag);
                                        PushAutoTrackHelper.hookPendingIntentGetBroadcast(
                                                pendingIntent, bizActivity, 9094, intent, flag);

                                        Intent chooser = Intent.createChooser(
                                                shareIntent,
                                                null,
                                                pendingIntent.getIntentSender());

                                        activity.dismissProgressDialog();
                                        activity.startActivity(chooser);
                                    }
                                });
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        e.printStackTrace();
                        activity.dismissProgressDialog();
                        activity.showToast("分享出现错误: " + e.getMessage());
                    }
                });
    }

    /**
     * 截取当前页面图片分享至第三方应用
     */
    private void shareCurrentPage() {
        // Besides sharing, the capture result is reported to the page through onCaptureCompleted:
        // the error text on failure, or null on success.
        this.activity.showProgressDialog("正在获取分享图片");
        // The result arrives through onError or onCaptured below, and the progress dialog opened
        // above is closed in both.
        this.webView.capture(-1, new CaptureCallback(this.webView) {
            // A null message is formatted as the text null, so the page receives the string "null"
            // in quotes, not the bare null that the success path sends.
            @Override
            protected void onError(Throwable e) {
                // 返回给页面错误信息
                UniversalShareHandler.this.webView.executeScript(String.format(
                        Locale.getDefault(),
                        "window.nativeBridge&&window.nativeBridge.onCaptureCompleted&&window.nativeBridge.onCaptureCompleted(\"%s\")",
                        e.getMessage()));
                UniversalShareHandler.this.activity.dismissProgressDialog();
            }

            @Override
            protected void onCaptured(File file) {
                // 返回给页面无错误信息
                UniversalShareHandler.this.webView.executeScript(
                        "window.nativeBridge&&window.nativeBridge.onCaptureCompleted&&window.nativeBridge.onCaptureCompleted(null)");

                UniversalShareHandler.this.activity.dismissProgressDialog();

                // The captured file is shared as image/jpeg under the name the capture gave it,
                // without the renaming step the other image paths use.
                Uri shareUri = FileProvider.getUriForFile(
                        UniversalShareHandler.this.activity,
                        FileProviderUtils.getAuthority(UniversalShareHandler.this.activity),
                        file);

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
                shareIntent.setType("image/jpeg");

                int flag = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    flag |= PendingIntent.FLAG_MUTABLE;
                }

                BizActivity bizActivity = UniversalShareHandler.this.activity;
                Intent intent = new Intent(
                        UniversalShareHandler.this.activity,
                        UniversalShareBroadcastReceiver.class);
                PushAutoTrackHelper.hookIntentGetBroadcast(bizActivity, 9094, intent, flag);
                PendingIntent pendingIntent = PendingIntent
                        .getBroadcast(
                                bizActivity,
                                9094,
                                intent,
                                flag);
                PushAutoTrackHelper.hookPendingIntentGetBroadcast(
                        pendingIntent, bizActivity, 9094, intent, flag);

                Intent chooser = Intent.createChooser(
                        shareIntent,
                        null,
                        pendingIntent.getIntentSender());

                UniversalShareHandler.this.activity.dismissProgressDialog();
                UniversalShareHandler.this.activity.startActivity(chooser);
            }
        });
    }

    /**
     * The format a data URL names (data:image/jpeg;base64,... gives JPEG, webp gives WEBP); PNG
     * for anything else.
     */
    private static Bitmap.CompressFormat toCompressFormat(String img) {
        // Example: for "DATA:IMAGE/JPG;base64,..." the comma sits at index 21, so head becomes
        // "data:image/jpg;base64" and matches the second JPEG prefix. "data:image/gif;base64,...",
        // a null value or a string with no comma falls through to PNG.
        int comma = img == null ? -1 : img.indexOf(',');
        // Locale.ROOT makes the lowercasing ignore the device language, so the prefix checks
        // behave the same on every device.
        String head = comma < 0 ? "" : img.substring(0, comma).toLowerCase(Locale.ROOT);
        if (head.startsWith("data:image/jpeg") || head.startsWith("data:image/jpg")) {
            return Bitmap.CompressFormat.JPEG;
        }
        if (head.startsWith("data:image/webp")) {
            return Bitmap.CompressFormat.WEBP;
        }
        return Bitmap.CompressFormat.PNG;
    }
}
