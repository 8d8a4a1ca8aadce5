/*
 * Bridges web-page share requests to native share code. The constructor gets a share helper from
 * the ServiceLocator's ShareProvider under the "webview_share_v2" key and wraps it in a
 * ShareDelegate. It also registers activity lifecycle callbacks that pass results, creation, state
 * saving, new intents, start and stop on to the helper, the delegate or both. URL checks, URL
 * handling, page creation and URL changes go straight to the delegate. Once the page is destroyed,
 * the destroyed flag stops most of this forwarding and the helper is released.
 */
package com.solvilix.biz.web.handler;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.solvilix.biz.common.BizActivity;

import app.activity.lifecycle.ActivityHost;

import service.ServiceLocator;

import share.ShareLifecycleHandler;

import sharing.ShareProvider;

import webshare.ShareDelegate;

import app.webview.api.BridgeWebView;

public class ShareV2Listener extends WebViewListenerAdapter {
  private ShareLifecycleHandler shareHelper;
  private ShareDelegate shareDelegate;
  /**
   * Set by onPageDestroyed; the lifecycle callbacks check it so that a released helper gets no
   * further events.
   */
  private boolean destroyed;

  protected ShareV2Listener(ActivityHost page) {
    super(page);
    BizActivity activity = (BizActivity) page.getActivity();
    shareHelper = ServiceLocator.getInstance()
        .get(ShareProvider.class)
        .createWebShare(activity, "webview_share_v2");

    // These callbacks only run on later lifecycle events, so they can read shareDelegate even
    // though it is assigned further down.
    this.page.addCallbacks(new ActivityHost.ActivityLifecycleCallbacks() {
      @Override public void onActivityResult(int requestCode, int resultCode,
          @Nullable Intent data) {
        if (destroyed) return;
        shareHelper.onActivityResult(requestCode, resultCode, data);
        shareDelegate.onActivityResult(requestCode, resultCode, data);
      }

      @Override public void onPostCreate(Bundle savedInstanceState) {
        if (destroyed) return;
        shareHelper.onCreate(savedInstanceState);
        shareDelegate.onPostCreate(savedInstanceState);
      }

      @Override public void onSaveInstanceState(Bundle outState) {
        if (destroyed) return;
        shareHelper.onSaveInstanceState(outState);
        shareDelegate.onSaveInstanceState(outState);
      }

      @Override public void onNewIntent(Intent intent) {
        if (destroyed) return;
        // Only the helper takes new intents; the delegate gets nothing for this event.
        shareHelper.onNewIntent(intent);
      }

      @Override public void onStart() {
        if (destroyed) return;
        shareDelegate.onStart();
      }

      @Override public void onStop() {
        shareDelegate.onStop();
      }
    });

    // The delegate receives the same helper instance, so the events forwarded to each act on one
    // shared helper.
    shareDelegate = new ShareDelegate(activity, shareHelper, page);
  }

  @Override public boolean canHandleUrl(String url) {
    return shareDelegate.canHandleUrl(url);
  }

  @Override public void onPageCreated(BridgeWebView webView, Bundle arguments) {
    shareDelegate.onPageCreated(webView, arguments);
  }

  @Override public void onPageDestroyed() {
    destroyed = true;
    // The delegate is not released here; after this the flag alone keeps lifecycle events away
    // from the helper.
    shareHelper.release();
  }

  @Override public void onUrlChanged(String url) {
    shareDelegate.onUrlChanged(url);
  }

  @Override public boolean handleUrl(@Nullable String url) {
    return shareDelegate.handleUrl(url);
  }
}
