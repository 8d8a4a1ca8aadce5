/*
 * Downloads a PDF through the shared PdfDownloader, renders up to its first ten pages into a
 * scrolling list, then hands the file to an outside PDF viewer. createIntent packs the title, url
 * and optional file name as extras. onCreate registers this activity as the downloader's callback
 * and starts the download at once on API 24 and above, or when storage access is held; otherwise
 * it defers the permission request to onResume. Pages are rendered on an IO thread and delivered
 * on the main thread. onDestroy clears the callback and cancels rendering.
 */
package com.solvilix.biz.web.handler.pdf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.solvilix.biz.common.BizActivity;

import app.res3.ActionBarIds;
import res.ViewIds;
import app.res3.LayoutIds;
import app.res3.StringIds;

import logging.Logger;

import permission.PermissionHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.scheduler.MainSchedulers;

import rx.functions.Func1;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.schedulers.Schedulers;

public class PdfPreviewActivity extends BizActivity implements PdfDownloader.DownloadCallback {

  /**
   * hasStoragePermissions passes only when both entries are granted.
   */
  private static final String[] STORAGE_PERMISSIONS = {
    Manifest.permission.WRITE_EXTERNAL_STORAGE,
    Manifest.permission.READ_EXTERNAL_STORAGE
  };

  /**
   * The file name extra is left out when it is empty, so the activity then reads null for it.
   */
  public static Intent createIntent(Context context, String title, String url, @Nullable String fileName) {
    Intent intent = new Intent(context, PdfPreviewActivity.class);
    intent.putExtra("KEY_INTENT_TITLE", title);
    intent.putExtra("KEY_INTENT_URL", url);
    if (!TextUtils.isEmpty(fileName)) {
      intent.putExtra("KEY_INTENT_FILE_NAME", fileName);
    }
    return intent;
  }

  private RecyclerView recyclerView;
  private PdfPageAdapter pageAdapter;
  private String url;
  private Subscription renderSubscription;
  private String fileName;

  /**
   * Created lazily by requestPermissionsIfNeeded and released in onDestroy.
   */
  private PermissionHelper permissionHelper;

  // onCreate 时若权限未授予，不在此创建 PermissionHelper，改到 Activity 完全可用后再创建并请求
  private boolean needsPermissionRequest;

  private boolean hasStoragePermissions() {
    for (String permission : STORAGE_PERMISSIONS) {
      if (ContextCompat.checkSelfPermission(this, permission) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
        return false;
      }
    }
    return true;
  }

  private void requestStoragePermissions(String[] permissions, int requestCode) {
    ActivityCompat.requestPermissions(this, permissions, requestCode);
  }

  private void onPermissionDenied() {
    showToast("请打开读写权限哦～");
    finish();
  }

  /**
   * Clears the flag before requesting, so several calls posted from repeated onResume produce one
   * request. It does nothing once the activity is finishing or destroyed. Request code 100 must
   * match the check in onRequestPermissionsResult.
   */
  private void requestPermissionsIfNeeded() {
    if (!needsPermissionRequest || isFinishing() || isDestroyed()) return;
    needsPermissionRequest = false;
    if (permissionHelper == null) {
      permissionHelper = new PermissionHelper(this);
    }
    permissionHelper.requestPermissions(
      100,
      new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
      Collections.singletonMap(Manifest.permission.WRITE_EXTERNAL_STORAGE, "存储权限：用于下载并导出当前PDF；拒绝后无法下载并导出文档。"),
      this::requestStoragePermissions,
      this::onPermissionDenied
    );
  }

  /**
   * Opens the file read-only, renders at most the first ten pages at screen width, and emits the
   * list. It emits an error if opening or rendering throws. The descriptor and renderer close with
   * the try block.
   */
  private Observable<List<PdfPageAdapter.PdfPage>> renderPdfPages(File pdfFile) {
    return Observable.just(pdfFile).flatMap(new Func1<File, Observable<? extends List<PdfPageAdapter.PdfPage>>>() {
      @Override
      public Observable<? extends List<PdfPageAdapter.PdfPage>> call(File file) {
        ArrayList<PdfPageAdapter.PdfPage> pages = new ArrayList<>();
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(fd)) {
          int pageCount = renderer.getPageCount();
          if (pageCount < 10) {
            pageCount = renderer.getPageCount();
          } else {
            pageCount = 10;
          }

          // 渲染宽度设置为手机宽度
          int renderWidth = getResources().getDisplayMetrics().widthPixels;

          for (int i = 0; i < pageCount; i++) {
            PdfRenderer.Page page = renderer.openPage(i);

            // The height keeps the page's aspect ratio using integer math: a 1080-pixel-wide
            // screen and a 612 by 792 page give 1080 * 792 / 612 = 1397.
            int renderHeight = renderWidth * page.getHeight() / page.getWidth();
            Bitmap bitmap = Bitmap.createBitmap(renderWidth, renderHeight, Bitmap.Config.ARGB_8888);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

            PdfPageAdapter.PdfPage pdfPage = new PdfPageAdapter.PdfPage(bitmap, 1);
            pages.add(pdfPage);
            page.close();
          }
          // One more entry, with no bitmap and type 2, follows the bitmaps. A 25-page file
          // therefore yields 11 entries and a 3-page file yields 4.
          pages.add(new PdfPageAdapter.PdfPage(null, 2));
        } catch (Exception e) {
          e.printStackTrace();
          Logger.exception("PdfPreviewActivity", "loadFile2Bitmap: ", e);
          return Observable.error(e);
        }
        return Observable.just(pages);
      }
    });
  }

  /**
   * On API 24 and above a FileProvider content URI replaces the file URI, because the platform
   * rejects file URIs passed to other apps there. The authority is the package name plus
   * ".webview.fileprovider" and must match a declared provider. A failure to start a viewer, such
   * as no app for application/pdf, ends in a toast.
   */
  private void openPdfFile(File file) {
    if (file == null || !file.exists()) {
      showToast("当前文件不存在或者已经被删除");
    } else {
      try {
        if (file.exists()) {
          Intent intent = new Intent();
          intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          intent.setAction(Intent.ACTION_VIEW);
          Uri uri = Uri.fromFile(file);
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String authority = getPackageName() + ".webview.fileprovider";
            uri = FileProvider.getUriForFile(this, authority, file);
          }
          intent.setDataAndType(uri, "application/pdf");
          startActivity(intent);
        } else {
          showToast("文件不存在，请重试");
        }
      } catch (Exception e) {
        showToast("打开文件失败，请重试");
      }
    }
  }

  @Override
  protected Toolbar findToolbarById() {
    return (Toolbar) findViewById(ViewIds.toolbar);
  }

  @Override
  public void onDownloadSuccess(String url, File file) {
    // The downloader is a shared instance, so results for any URL other than this activity's are
    // ignored.
    if (!TextUtils.equals(url, this.url)) {
      Logger.warn("PdfPreviewActivity", "onDownloadSuccess: url is not equal");
      return;
    }
    // The subscription is kept so onDestroy can cancel the work. Both branches close the progress
    // dialog and open the file externally; only the success branch fills the list first.
    renderSubscription = renderPdfPages(file).subscribeOn(Schedulers.io()).observeOn(MainSchedulers.get()).subscribe(new Subscriber<List<PdfPageAdapter.PdfPage>>() {
      @Override
      public void onCompleted() {
      }

      @Override
      public void onError(Throwable e) {
        dismissProgressDialog();
        showToast("预览失败");
        openPdfFile(file);
      }

      @Override
      public void onNext(List<PdfPageAdapter.PdfPage> pdfPages) {
        dismissProgressDialog();
        pageAdapter.setPages(pdfPages);
        openPdfFile(file);
      }
    });
  }

  @Override
  public void onDownloadStarted(String url) {
    showProgressDialog();
  }

  @Override
  public Activity getHostActivity() {
    return this;
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(LayoutIds.biz_webview_activity_pdf_preview);
    String title = getIntent().getStringExtra("KEY_INTENT_TITLE");
    pageAdapter = new PdfPageAdapter(this);
    recyclerView = findViewById(ViewIds.content_rv);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    recyclerView.setAdapter(pageAdapter);
    if (!TextUtils.isEmpty(title)) {
      this.setTitle(title);
    }
    // Registering before any download starts ensures the first callback reaches this activity.
    PdfDownloader.getInstance(getApplicationContext()).setCallback(this);
    url = getIntent().getStringExtra("KEY_INTENT_URL");
    fileName = getIntent().getStringExtra("KEY_INTENT_FILE_NAME");

    // Below API 24 without both permissions, a fresh launch defers the request to onResume. A
    // recreated instance only shows the retry message and does not ask again.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N || hasStoragePermissions()) {
      if (!TextUtils.isEmpty(url)) {
        PdfDownloader.getInstance(getApplicationContext()).download(url, fileName);
      }
    } else if (savedInstanceState == null) {
      // 等 Activity 完全可交互后再创建 PermissionHelper 并请求
      needsPermissionRequest = true;
    } else {
      showToast(getString(StringIds.biz_permission_retry));
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(ActionBarIds.biz_actionbar_webview_share, menu);
    return true;
  }

  @Override
  protected void onDestroy() {
    if (permissionHelper != null) {
      permissionHelper.release();
    }
    super.onDestroy();
    // Clearing the callback stops the shared downloader from calling back into this destroyed
    // activity.
    PdfDownloader.getInstance(getApplicationContext()).setCallback(null);
    // 终止当前的 rx 链接
    if (renderSubscription != null && !renderSubscription.isUnsubscribed()) {
      renderSubscription.unsubscribe();
    }
  }

  @SensorsDataInstrumented
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Sharing runs the download again with the same URL and file name, so its success path renders
    // the pages and opens the file externally once more.
    if (item.getItemId() == ViewIds.solvilix_webpage_share_button) {
      if (!TextUtils.isEmpty(url)) {
        PdfDownloader.getInstance(getApplicationContext()).download(url, fileName);
      }
      SensorsDataAutoTrackHelper.trackMenuItem(this, item);
      return true;
    }
    boolean result = super.onOptionsItemSelected(item);
    SensorsDataAutoTrackHelper.trackMenuItem(this, item);
    return result;
  }

  @Override
  public void onRequestPermissionsResult(
    int requestCode,
    @NonNull String[] permissions,
    @NonNull int[] grantResults
  ) {
    // For request code 100, the result goes only to the superclass when no helper exists or the
    // helper does not accept it. Otherwise the current grant state decides between downloading and
    // closing.
    if (requestCode == 100
      && (permissionHelper == null || !permissionHelper.onPermissionsResult(requestCode))) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      return;
    }
    if (requestCode == 100) {
      if (hasStoragePermissions()) {
        if (!TextUtils.isEmpty(url)) {
          PdfDownloader.getInstance(getApplicationContext()).download(url, fileName);
        }
      } else {
        showToast("请打开读写权限哦～");
        finish();
      }
    }
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The flag is checked here and again in requestPermissionsIfNeeded, because the activity may
    // finish or be destroyed before the posted call runs.
    if (!needsPermissionRequest) return;
    // 确保在 Activity 完全可交互后再请求
    new Handler(Looper.getMainLooper()).post(this::requestPermissionsIfNeeded);
  }

  @Override
  public void onDownloadFailed(String downloadUrl, Throwable t) {
    Logger.exception("PdfPreviewActivity", "onDownloadFailed: Failed to download from URL: " + downloadUrl, t);

    // runOnUiThread moves the dialog and toast work to the main thread, whichever thread reports
    // the failure.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        dismissProgressDialog(); // 关闭进度框
        showToast("下载失败，请重试");
      }
    });
  }

}
