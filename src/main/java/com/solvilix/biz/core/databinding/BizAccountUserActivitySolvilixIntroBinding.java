/*
 * Binds a layout with a LinearLayout root that holds a toolbar and a ProgressBayWebView, exposing
 * both as non-null public fields. inflate builds the view tree and forwards its root to bind. bind
 * looks up each child by id and builds the object only if both exist.
 */
package com.solvilix.biz.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import androidx.viewbinding.ViewBindings;

import com.solvilix.lib.webview.ProgressBayWebView;

import app.res3.IdRes2;
import app.res3.LayoutIds;

public final class BizAccountUserActivitySolvilixIntroBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final ProgressBayWebView webView;

  private BizAccountUserActivitySolvilixIntroBinding(@NonNull LinearLayout rootView,
      @NonNull Toolbar toolbar, @NonNull ProgressBayWebView webView) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.webView = webView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BizAccountUserActivitySolvilixIntroBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BizAccountUserActivitySolvilixIntroBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so the inflater returns the layout root; a non-null parent only provides
    // layout params, and attaching happens below.
    View root = inflater.inflate(LayoutIds.biz_account_user_activity_solvilix_intro, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BizAccountUserActivitySolvilixIntroBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    missingId: {
      id = IdRes2.toolbar;
      // The generic result is cast to the androidx Toolbar on assignment; a view of any other
      // class under this id throws ClassCastException.
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = IdRes2.web_view;
      ProgressBayWebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      return new BizAccountUserActivitySolvilixIntroBinding((LinearLayout) rootView, toolbar,
          webView);
    }
    // If both ids are absent, only toolbar is named, because it is looked up first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
