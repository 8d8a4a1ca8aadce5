/*
 * Saves an image named by a web page into the device gallery and reports the outcome to the page
 * through window.imageSaveToAlbum. handleUrl parses the scheme URL and reads the image address
 * from its url query parameter. Before Android 10, if storage permissions are missing, it parks
 * the whole request URL in pendingImageUrl and asks PermissionHelper to request them. The
 * lifecycle callback registered in the constructor receives the permission result; on a full grant
 * it replays the parked URL through handleUrl, and otherwise the page gets an error. saveImage
 * loads the picture with Glide, either from an address or from decoded base64 data, and inserts
 * the bitmap through MediaStore.
 */
package com.solvilix.biz.web.handler;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.activity.lifecycle.ActivityHost;
import app.activity.lifecycle.ActivityCallbacks;
import app.webview.api.BridgeWebView;

import logging.Logger;

import com.bumptech.glide.Glide;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import permission.PermissionHelper;

import com.bumptech.glide.request.target.CustomTarget;

import com.bumptech.glide.request.transition.Transition;

/**
 * 保存图片到相册
 */
public class ImageDownloadListener extends WebViewListenerAdapter {

    private static final String TAG = "ImageDownloadListener";
    /**
     * Anchored at both ends, so it matches only after the query has been stripped, e.g.
     * "…/image/save_to_album?url=x" becomes "…/image/save_to_album".
     */
    private static final Pattern IMAGE_SAVE_PATTERN = Pattern.compile(
            "^solvilix.native.app://image/save_to_album$"
    );
    /**
     * The same code is used to start the permission request and to recognise its result in
     * onRequestPermissionsResult.
     */
    private static final int REQ_SAVE_IMAGE_ALBUM = 0x10c0;
    private static final String IMAGE_URL_PARAM = "url";
    /**
     * Both permissions are required: hasStoragePermissions checks them one by one, and they are
     * requested together.
     */
    private static final String[] STORAGE_PERMISSIONS = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
    };
    private static final String MSG_ALBUM_ERROR = "没有访问相册的权限";

    private BridgeWebView webView;
    /**
     * Holds the full request URL, not just the image address, while a permission dialog is open;
     * it is cleared by every permission outcome, by page destruction and by a URL change.
     */
    private String pendingImageUrl;
    /**
     * Created lazily on the first matching request and reused after that.
     */
    private PermissionHelper permissionHelper;

    private boolean hasStoragePermissions(Context context) {
        // From Android 10 MediaStore takes the image without a storage permission, and from 13 the
        // storage permissions are never granted
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true;
        }
        // Any single missing permission returns false.
        for (String storagePermission : STORAGE_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, storagePermission)
                    != PackageManager.PERMISSION_GRANTED) {

                return false;
            }
        }
        return true;
    }

    private void requestStoragePermissions(String[] permissions, int requestCode) {
        // Passed to PermissionHelper as the action that shows the system dialog; the answer
        // arrives in the constructor's onRequestPermissionsResult with this same request code.
        ActivityCompat.requestPermissions(this.host.getActivity(), permissions, requestCode);
    }

    private void onStoragePermissionDenied() {
        // Passed to PermissionHelper as the denial action; dropping the parked URL means a later
        // grant cannot replay it.
        pendingImageUrl = null;
        sendAlbumError(MSG_ALBUM_ERROR);
    }

    protected ImageDownloadListener(ActivityHost host) {
        super(host);
        // Every registered callback except onRequestPermissionsResult forwards its arguments
        // unchanged to the matching ActivityCallbacks helper.
        host.addCallbacks(new ActivityHost.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                ActivityCallbacks.onActivityResult(this, requestCode, resultCode, data);
            }

            @Override
            public void onPostCreate(Bundle savedInstanceState) {
                ActivityCallbacks.onPostCreate(this, savedInstanceState);
            }

            @Override
            public void onSaveInstanceState(Bundle outState) {
                ActivityCallbacks.onSaveInstanceState(this, outState);
            }

            @Override
            public boolean onRequestPermissionsResult(
                    int requestCode,
                    @NonNull String[] permissions,
                    @NonNull final int[] grantResults
            ) {
                // A result for this code that the helper does not claim is reported as consumed,
                // and nothing is saved or sent to the page.
                if (requestCode == REQ_SAVE_IMAGE_ALBUM &&
                        (permissionHelper == null || !permissionHelper.onPermissionsResult(requestCode))) {
                    return true;
                }

                if (requestCode == REQ_SAVE_IMAGE_ALBUM) {
                    if (grantResults.length > 0) {
                        // One denied permission fails the whole request.
                        for (int grantResult : grantResults) {
                            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                                sendAlbumError(MSG_ALBUM_ERROR);
                                pendingImageUrl = null;
                                return true;
                            }
                        }

                        // The parked URL is cleared before the replay; with permissions now
                        // granted, the nested handleUrl reaches saveImage.
                        String imageUrl = pendingImageUrl;
                        pendingImageUrl = null;
                        handleUrl(imageUrl);
                    } else {
                        // An empty result array is treated the same as a denial.
                        sendAlbumError(MSG_ALBUM_ERROR);
                    }
                    // pendingImageUrl is left empty after every branch for this request code.
                    pendingImageUrl = null;
                    return true; // consumed
                }
                // Results for other request codes are left unconsumed.
                return false;
            }

            @Override
            public void onCreate(Intent intent, Bundle savedInstanceState) {
                ActivityCallbacks.onCreate(this, intent, savedInstanceState);
            }

            @Override
            public boolean onOptionsItemSelected(MenuItem item) {
                return ActivityCallbacks.onOptionsItemSelected(this, item);
            }

            @Override
            public boolean onCreateOptionsMenu(Menu menu) {
                return ActivityCallbacks.onCreateOptionsMenu(this, menu);
            }

            @Override
            public boolean onBackPressed() {
                return ActivityCallbacks.onBackPressed(this);
            }

            @Override
            public void onDestroy() {
                ActivityCallbacks.onDestroy(this);
            }

            @Override
            public void onNewIntent(Intent intent) {
                ActivityCallbacks.onNewIntent(this, intent);
            }

            @Override
            public void onPause() {
                ActivityCallbacks.onPause(this);
            }

            @Override
            public void onResume() {
                ActivityCallbacks.onResume(this);
            }

            @Override
            public void onStart() {
                ActivityCallbacks.onStart(this);
            }

            @Override
            public void onStop() {
                ActivityCallbacks.onStop(this);
            }
        });
    }

    public static boolean isBase64ImageUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        // Only the "data:" scheme is compared case-insensitively and rewritten in lower case; the
        // media type stays case-sensitive, so "DATA:image/png;base64,…" passes but
        // "data:IMAGE/png;base64,…" does not.
        if (url.regionMatches(true, 0, "data:", 0, 5)) url = "data:" + url.substring(5);
        return url.startsWith("data:image/png;base64,")
                || url.startsWith("data:image/*;base64,")
                || url.startsWith("data:image/jpg;base64,")
                || url.startsWith("data:image/jpeg;base64,");
    }

    private void sendAlbumError(String toast) {
        // Status 1 marks a failure and the message is passed in double quotes; sendSaveSuccess
        // uses status 0.
        webView.executeScript("window.imageSaveToAlbum(1,\"" + toast + "\")");
    }

    private void sendSaveSuccess() {
        if (webView == null) {
            return;
        }
        webView.executeScript("window.imageSaveToAlbum(0,\"保存成功\")");
    }

    private void saveImage(final String imageUrl) {
        // Glide hands either the decoded bitmap or a failure to this target, and each outcome
        // sends the page one message.
        final CustomTarget<Bitmap> target = new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                // The title is made unique from a random UUID plus the current time in
                // milliseconds, and the description is empty; the call returns the new content URI
                // as a string, or null when the insert fails.
                String url = MediaStore.Images.Media.insertImage(
                        host.getActivity().getApplicationContext().getContentResolver(),
                        resource,
                        "sb_" + UUID.randomUUID().toString() + "_" + System.currentTimeMillis(),
                        ""
                );
                if (url == null) {
                    sendAlbumError("保存文件失败");
                } else {
                    ContentValues values = new ContentValues();
                    ContentResolver contentResolver = host.getActivity().getContentResolver();
                    // MediaStore date columns are in seconds, so the time in milliseconds is
                    // divided by 1000, e.g. 12345678 ms becomes 12345.
                    long dateModified = System.currentTimeMillis() / 1000;
                    values.put(MediaStore.MediaColumns.DATE_ADDED, dateModified);
                    values.put(MediaStore.MediaColumns.DATE_MODIFIED, dateModified);
                    Uri uri = Uri.parse(url);
                    // Writes the current time into the new row's added and modified dates.
                    contentResolver.update(uri, values, null, null);
                    sendSaveSuccess();
                }
            }

            @Override
            public void onLoadFailed(@Nullable Drawable placeholder) {
                super.onLoadFailed(placeholder);
                sendAlbumError("图片数据读取失败");
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {

            }
        };
        if (isBase64ImageUrl(imageUrl)) {

            // Takes the text between the first and second comma, which in a data URL is the base64
            // payload, and decodes it to bytes that Glide loads directly.
            byte[] stream = Base64.decode(imageUrl.split(",")[1], Base64.DEFAULT);
            Glide.with(host.getActivity())
                    .asBitmap()
                    .load(stream)
                    .into(target);
        } else {
            // Any other value, such as an http address, is passed to Glide as a string.
            Glide.with(host.getActivity())
                    .asBitmap()
                    .load(imageUrl)
                    .into(target);
        }
    }

    @Override
    public boolean canHandleUrl(String url) {
        try {
            // The query is removed so that the url parameter does not prevent the anchored match.
            String _url = Uri
                    .parse(url)
                    .buildUpon()
                    .clearQuery()
                    .build()
                    .toString();
            return IMAGE_SAVE_PATTERN.matcher(_url).find();
        } catch (Throwable e) {
            Logger.exception(TAG, e);
            return false;
        }
    }

    @Override
    public void onPageCreated(BridgeWebView webView, @Nullable Bundle extra) {
        super.onPageCreated(webView, extra);
        this.webView = webView;
    }

    @Override
    public void onPageDestroyed() {
        // Releases the helper, and the parked URL is dropped so no later result can replay it.
        if (permissionHelper != null) {
            permissionHelper.release();
        }
        pendingImageUrl = null;
        super.onPageDestroyed();
    }

    @Override
    public void onUrlChanged(String url) {
        if (this.permissionHelper != null) {
            // Cancels any permission flow still running when the page navigates away, so a later
            // grant cannot save an image for the previous page.
            this.permissionHelper.cancel();
        }
        pendingImageUrl = null;
        super.onUrlChanged(url);
    }

    @Override
    public boolean handleUrl(@Nullable String url) {
        // Also ends a replay when nothing was parked, because the replayed value is then null.
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Uri uri;
        try {
            uri = Uri.parse(url);
        } catch (Exception e) {
            Logger.error(TAG, "parse uri error. " + e.getMessage() + ", url: " + url);
            return false;
        }

        String _url = uri
                .buildUpon()
                .clearQuery()
                .build()
                .toString();

        if (!IMAGE_SAVE_PATTERN.matcher(_url).find()) {
            return false;
        }
        final String imageUrl = uri.getQueryParameter(IMAGE_URL_PARAM);

        if (permissionHelper == null) {
            permissionHelper = new PermissionHelper(host.getActivity());
        }

        // While a permission request is in progress, further save requests are consumed and
        // dropped, not queued.
        if (permissionHelper.isRequesting()) {
            return true;
        }

        // From Android 10 this check always passes, and the image is saved straight away.
        if (!hasStoragePermissions(host.getActivity())) {
            // The full URL is stored so that the replay parses it again and re-reads the url
            // parameter.
            pendingImageUrl = url;
            Map<String, String> permissionsTips = new HashMap<>();
            permissionsTips.put(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    "申请存储权限：用于将当前图片保存到相册，拒绝后无法保存图片"
            );
            permissionsTips.put(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    "申请存储权限：用于将当前图片保存到相册，拒绝后无法保存图片"
            );
            // When the helper returns true, saving waits for the permission result; when it
            // returns false, the code falls through and saves immediately.
            if (permissionHelper.requestPermissions(
                    REQ_SAVE_IMAGE_ALBUM,
                    STORAGE_PERMISSIONS,
                    permissionsTips,
                    this::requestStoragePermissions,
                    this::onStoragePermissionDenied
            )) {
                return true;
            }
        }
        saveImage(imageUrl);

        // Every matching URL is consumed, even when the save is deferred.
        return true;
    }

}
