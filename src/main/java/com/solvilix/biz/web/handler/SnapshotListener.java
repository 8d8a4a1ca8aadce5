/*
 * Saves screenshots of web content into the device photo album when the page asks for it. Three
 * URL forms start a capture: the whole content, a region given by x, y, width and height, or a
 * separate URL that WebViewSnapshotActivity renders and returns through onActivityResult. Every
 * path ends in saveToAlbum. Below Q it first asks for write storage permission through a
 * PermissionHelper and retries with the remembered path, then copies the file into MediaStore. The
 * page learns the outcome through window.nativeBridge.onWebViewCaptureSaveToAlbum: code 0 on
 * success, 1 on failure and -1 when permission is denied.
 */
package com.solvilix.biz.web.handler;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;

import com.solvilix.biz.common.BizActivity;
import com.solvilix.biz.web.snapshot.WebViewSnapshotActivity;

import app.activity.lifecycle.ActivityHost;

import ioutils.CloseUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.UUID;
import java.util.regex.Pattern;

import logging.Logger;

import permission.PermissionHelper;

import app.webview.api.BridgeWebView;

public class SnapshotListener extends WebViewListenerAdapter {

  /**
   * Anchored at both ends, so a content URL with a query string does not match; the region and URL
   * patterns have no end anchor and so accept their query parameters.
   */
  @VisibleForTesting
  static final Pattern CAPTURE_CONTENT_PATTERN = Pattern.compile(
      "^solvilix.native.app://webview/capture_content/save_to_album$");

  static final Pattern CAPTURE_REGION_PATTERN =  Pattern.compile(
      "^solvilix.native.app://webview/capture_region/save_to_album");

  @VisibleForTesting
  static final Pattern CAPTURE_URL_PATTERN = Pattern.compile(
      "^solvilix.native.app://webview/capture_url/save_to_album");

  /**
   * Set in onPageCreated and cleared in onPageDestroyed; while it is null, saves and result
   * reports do nothing.
   */
  private BridgeWebView webView;
  final private BizActivity activity;
  private PermissionHelper permissionHelper;
  /**
   * Path waiting for the storage permission answer; onRequestPermissionsResult saves it once the
   * permission is granted.
   */
  private String savePath;

  /**
   * Path from the snapshot activity, held back while the activity is not yet resumed. onResume
   * posts pendingSaveRunnable to save it, and onPause or cancelPendingSave drops it.
   */
  private String pendingSavePath;
  /**
   * Kept as one instance so that removeCallbacks can take back exactly the Runnable that onResume
   * posted.
   */
  private final Runnable pendingSaveRunnable = this::retryPendingSave;

  protected SnapshotListener(ActivityHost page) {
    super(page);
    this.activity = (BizActivity) page.getActivity();

    page.addCallbacks(new ActivityHost.ActivityLifecycleCallbacks() {
      @Override public void onActivityResult(int requestCode, int resultCode,
          @Nullable Intent data) {
        // 56576 is the request code used both to start the snapshot activity and to request
        // storage permission, so a result with any other code is ignored here.
        if (requestCode != 56576) {
          return;
        }
        // A result code of 400 or a missing Intent counts as failure.
        if (resultCode != 400 && data != null) {
          String path = data.getStringExtra("RESULT_INTENT_SUCCESS_FILE_PATH");
          // When a permission request would be needed and the activity is not yet resumed, the
          // save waits for onResume.
          if (webView != null && needsStoragePermission() && !isActivityAlive()) {
            pendingSavePath = path;
          } else {
            saveToAlbum(path);
          }
        } else {
          reportSaveFailed();
        }
      }

      @Override public boolean onRequestPermissionsResult(int requestCode,
          @NonNull String[] permissions, @NonNull int[] grantResults) {
        // When the permission helper is absent or does not accept this result, the event is still
        // reported as handled but nothing is saved.
        if (requestCode == 56576
            && (permissionHelper == null || !permissionHelper.onPermissionsResult(requestCode))) {
          return true;
        }

        if (requestCode == 56576 && activity != null) {
          // The permission is checked again directly rather than read from grantResults.
          if (ContextCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE")
              != PackageManager.PERMISSION_GRANTED) {
            logInfo("permission denied");
            notifySaveResult(-1, "没有访问相册的权限");
          } else {
            logInfo("try to save img again");
            if (!TextUtils.isEmpty(savePath)) {
              saveToAlbum(savePath);
            }
          }
          return true;
        }
        return false;
      }

      @Override public void onPause() {
        cancelPendingSave();
      }

      @Override public void onResume() {
        if (pendingSavePath != null) {
          // Posting to the decor view runs the retry after the resume completes, when
          // isActivityAlive can pass.
          activity.getWindow().getDecorView().post(pendingSaveRunnable);
        }
      }
    });
  }

  private void cancelPendingSave() {
    pendingSavePath = null;
    if (activity != null) {
      activity.getWindow().getDecorView().removeCallbacks(pendingSaveRunnable);
    }
  }

  /**
   * Shows the progress dialog and returns a listener that hides it on success, cancel or error.
   * Success hands the captured file to saveToAlbum; cancel and error report failure.
   */
  private BridgeWebView.CaptureListener createSnapshotCallback() {
    // The engine has no start callback: the capture starts as soon as its listener is made.
    if (activity != null) {
      activity.showProgressDialog();
    }
    return new BridgeWebView.CaptureListener() {
      @Override public void onCaptureSuccess(File file) {
        logInfo("on snapshot success");
        if (activity != null) {
          activity.dismissProgressDialog();
        }
        saveToAlbum(file.getAbsolutePath());
      }

      @Override public void onCaptureCancel() {
        if (activity != null) {
          activity.dismissProgressDialog();
        }
        reportSaveFailed();
      }

      @Override public void onCaptureError(Throwable error) {
        logInfo("on snapshot failed");
        logError(error);
        if (activity != null) {
          activity.dismissProgressDialog();
        }
        reportSaveFailed();
      }
    };
  }

  private void saveToAlbum(final String path) {
    if (TextUtils.isEmpty(path)) {
      return;
    }

    if (activity == null) {
      return;
    }

    if (webView == null) return;

    if (needsStoragePermission()) {
      // A second save while a request is already open is dropped, and savePath keeps the earlier
      // path.
      if (permissionHelper != null && permissionHelper.isRequesting()) {
        return;
      }
      this.savePath = path;
      if (permissionHelper == null) {
        permissionHelper = new PermissionHelper(activity);
      }
      // The helper shows the rationale text, calls requestStoragePermission to raise the system
      // dialog, and calls onStoragePermissionDenied on refusal; the answer arrives in
      // onRequestPermissionsResult.
      permissionHelper.requestPermissions(56576,
          new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
          Collections.singletonMap("android.permission.WRITE_EXTERNAL_STORAGE", "存储权限：用于保存当前截图；拒绝后无法保存截图。"),
          this::requestStoragePermission, this::onStoragePermissionDenied);
      return;
    }

    try {
      if (!copyImageToAlbum(activity, path)) {
        reportSaveFailed();
        return;
      }
      // Code 0 with an empty message tells the page the image was saved.
      webView.executeScript(
          String.format("if (window.nativeBridge && window.nativeBridge.onWebViewCaptureSaveToAlbum) window.nativeBridge.onWebViewCaptureSaveToAlbum(%s, \"%s\")", 0, ""));
    } catch (Throwable error) {
      reportSaveFailed();
    }
  }

  private static void logInfo(String msg) {
    Logger.info("SnapshotListener", msg);
  }

  private boolean isActivityAlive() {
    // Alive means not finishing, not destroyed and at least RESUMED, so an activity that is
    // started but not yet resumed counts as not alive.
    return activity != null
        && !activity.isFinishing()
        && !activity.isDestroyed()
        && activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
  }

  private void requestStoragePermission(String[] permissions, int requestCode) {
    ActivityCompat.requestPermissions(activity, permissions, requestCode);
  }

  private void onStoragePermissionDenied() {
    notifySaveResult(-1, "没有访问相册的权限");
  }

  private boolean needsStoragePermission() {
    // From Q on, MediaStore inserts into the album need no write permission, so this is always
    // false there.
    return activity != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
        && ContextCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE")
        != PackageManager.PERMISSION_GRANTED;
  }

  private void reportSaveFailed() {
    notifySaveResult(1, "保存失败");
  }

  private void notifySaveResult(int code, String msg) {
    // Read into a local once so the null check and the call use the same reference.
    BridgeWebView bridgeWebView = webView;
    if (bridgeWebView != null) {
      bridgeWebView.executeScript(String.format("if (window.nativeBridge && window.nativeBridge.onWebViewCaptureSaveToAlbum) window.nativeBridge.onWebViewCaptureSaveToAlbum(%s, \"%s\")", code, msg));
    }
  }

  private void retryPendingSave() {
    // Cleared before the check, so each stored path is tried at most once, even when the activity
    // is not alive and the save is skipped.
    String path = pendingSavePath;
    pendingSavePath = null;
    if (isActivityAlive()) {
      saveToAlbum(path);
    }
  }

  /**
   * Inserts a MediaStore image row and streams the file into it. Returns false when the file is
   * missing, the insert or output stream gives null, or the copy throws.
   */
  private static boolean copyImageToAlbum(Context context, String path) {
    File imagePath = new File(path);
    if (!imagePath.exists()) return false;
    ContentValues values = new ContentValues();
    long currentTime = System.currentTimeMillis();
    // A random UUID plus the millisecond time keeps each saved name distinct.
    String displayName = "example_" + UUID.randomUUID().toString() + "_" + currentTime;
    values.put(MediaStore.Images.Media.TITLE, displayName);
    values.put(MediaStore.Images.Media.DESCRIPTION, "示例网页截图");
    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
    values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
    // MediaStore dates are in seconds, so 12345 ms becomes 12.
    values.put(MediaStore.Images.Media.DATE_ADDED, currentTime / 1000);
    values.put(MediaStore.Images.Media.DATE_MODIFIED, currentTime / 1000);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // IS_PENDING 1 keeps the item hidden until the copy is done and it is reset to 0 below;
      // RELATIVE_PATH puts it in a DCIM subfolder.
      values.put(MediaStore.Images.Media.IS_PENDING, 1);
      values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/example");
    }
    ContentResolver cr = context.getContentResolver();
    Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    if (uri == null) return false;
    logInfo("path: " + imagePath.getAbsolutePath() + " uri: " + uri);
    InputStream is = null;
    OutputStream os = null;
    try {
      is = new BufferedInputStream(new FileInputStream(imagePath));
      os = cr.openOutputStream(uri);
      if (os == null) return false;
      byte[] buff = new byte[4096];
      int len = 0;
      // Copies in 4096-byte chunks until read returns -1 at end of file.
      while ((len = is.read(buff)) != -1) {
        os.write(buff, 0, len);
      }
      os.flush();
    } catch (Throwable e) {
      // A failed copy deletes the half-written row so no broken image stays in the album.
      logInfo("write snapshot failed, delete: " + cr.delete(uri, null, null));
      logError(e);
      return false;
    } finally {
      // Both streams are closed on every path, including the early return when no output stream
      // opens.
      CloseUtils.closeQuietly(os);
      CloseUtils.closeQuietly(is);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      values.clear();
      // Clearing IS_PENDING publishes the finished image.
      values.put(MediaStore.Images.Media.IS_PENDING, 0);
      logInfo("update: " + cr.update(uri, values, null, null));
    }
    return true;
  }

  private void captureContent() {
    if (webView == null) return;
    webView.capture(2097152, createSnapshotCallback());
  }

  private void captureRegion(int x, int y, int width, int height){
    if (webView == null) return;
    webView.captureArea(x, y, width, height, 2097152, createSnapshotCallback());
  }

  private void openSnapshotActivity(String snapshotUrl, int contentWidth, int contentHeight) {
    if (activity != null) {
      // The result comes back to onActivityResult under request code 56576.
      Intent intent = WebViewSnapshotActivity.createIntent(activity, snapshotUrl, 2097152, contentWidth, contentHeight);
      activity.startActivityForResult(intent, 56576);
    }
  }

  private void captureUrl(String url) {
    try {
      Uri uri = Uri.parse(url);
      String snapshotUrl = uri.getQueryParameter("url");
      // Without a url query parameter nothing is opened; width and height become -1 when absent or
      // not numeric.
      if (TextUtils.isEmpty(snapshotUrl)) return;
      String contentWidth = uri.getQueryParameter("width");
      String contentHeight = uri.getQueryParameter("height");
      openSnapshotActivity(snapshotUrl, parseIntOrDefault(contentWidth), parseIntOrDefault(contentHeight));
    } catch (Throwable throwable) {
      Logger.error("SnapshotListener", throwable);
    }
  }

  /**
   * Parses through Double, so "12.7" gives 12; null, empty or non-numeric text gives -1.
   */
  private static int parseIntOrDefault(String value) {
    try {
      return Double.valueOf(value).intValue();
    } catch (Throwable throwable) {
      return -1;
    }
  }

  private static void logError(Throwable throwable) {
    Logger.error("SnapshotListener", throwable);
  }

  @Override public boolean canHandleUrl(final String url) {
    return CAPTURE_CONTENT_PATTERN.matcher(url).find() || CAPTURE_REGION_PATTERN.matcher(url).find() || CAPTURE_URL_PATTERN.matcher(url).find();
  }

  @Override public void onPageCreated(BridgeWebView webView, @Nullable Bundle arguments) {
    this.webView = webView;
  }

  @Override public void onPageDestroyed() {
    // Drops any pending save and clears webView so that late capture or permission callbacks do
    // nothing.
    cancelPendingSave();
    webView = null;
    if (permissionHelper != null) {
      permissionHelper.release();
    }
    super.onPageDestroyed();
  }

  @Override public void onUrlChanged(String url) {
    // A new URL cancels the pending save and any permission request, so a result meant for the
    // previous page is not saved.
    cancelPendingSave();
    if (permissionHelper != null) {
      permissionHelper.cancel();
    }
    super.onUrlChanged(url);
  }

  @Override public boolean handleUrl(String url) {
    // Content is checked first, then region, then URL; only the content form needs an exact match.
    if (CAPTURE_CONTENT_PATTERN.matcher(url).find()) {
      captureContent();
      return true;
    } else if (CAPTURE_REGION_PATTERN.matcher(url).find()) {
      try {
        Uri uri = Uri.parse(url);
        // Missing or bad coordinates become -1 and are passed to captureArea unchanged.
        int x = parseIntOrDefault(uri.getQueryParameter("x"));
        int y = parseIntOrDefault(uri.getQueryParameter("y"));
        int width = parseIntOrDefault(uri.getQueryParameter("width"));
        int height = parseIntOrDefault(uri.getQueryParameter("height"));
        captureRegion(x, y, width, height);
        return true;
      } catch (Exception e) {
        // Any exception while reading the query leaves the URL unhandled.
        return false;
      }
    } else if (CAPTURE_URL_PATTERN.matcher(url).find()) {
      captureUrl(url);
      return true;
    } else {
      return false;
    }
  }
}
