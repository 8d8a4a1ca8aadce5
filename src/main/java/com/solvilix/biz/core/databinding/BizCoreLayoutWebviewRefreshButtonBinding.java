/*
 * Binds the blank-page refresh button layout, whose FrameLayout root holds a clickable
 * FrameLayout, an icon and a progress bar. The root itself is also exposed as
 * blankRefreshContainer, so that field and getRoot return the same object. Only the three children
 * are looked up, in the order button, icon, progress bar, and the first one missing aborts with a
 * NullPointerException naming its id. Both inflate overloads funnel into bind.
 */
package com.solvilix.biz.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.viewbinding.ViewBindings;

import app.res3.IdRes2;
import app.res3.LayoutIds;

public final class BizCoreLayoutWebviewRefreshButtonBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout blankRefreshContainer;

  @NonNull
  public final FrameLayout btnBlankRefresh;

  @NonNull
  public final ImageView ivRefreshIcon;

  @NonNull
  public final ProgressBar progressBlankRefresh;

  private BizCoreLayoutWebviewRefreshButtonBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout blankRefreshContainer, @NonNull FrameLayout btnBlankRefresh,
      @NonNull ImageView ivRefreshIcon, @NonNull ProgressBar progressBlankRefresh) {
    this.rootView = rootView;
    this.blankRefreshContainer = blankRefreshContainer;
    this.btnBlankRefresh = btnBlankRefresh;
    this.ivRefreshIcon = ivRefreshIcon;
    this.progressBlankRefresh = progressBlankRefresh;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BizCoreLayoutWebviewRefreshButtonBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so the first missing view can be reported by name.
    int id;
    missingId: {
      // Assigned from the root with no lookup and no null check, so this field cannot cause the
      // missing-view error; a root that is not a FrameLayout throws ClassCastException here,
      // before id is ever set.
      FrameLayout blankRefreshContainer = (FrameLayout) rootView;

      // From here, id tracks each child lookup so that a break reports the right name.
      id = IdRes2.btn_blank_refresh;
      FrameLayout btnBlankRefresh = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (btnBlankRefresh == null) {
        break missingId;
      }

      id = IdRes2.iv_refresh_icon;
      ImageView ivRefreshIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (ivRefreshIcon == null) {
        break missingId;
      }

      // For example, if the button and icon exist but the progress bar does not, id is
      // progress_blank_refresh when the block is left, and that name appears in the error.
      id = IdRes2.progress_blank_refresh;
      ProgressBar progressBlankRefresh = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (progressBlankRefresh == null) {
        break missingId;
      }

      // The root is passed twice: once as the private root behind getRoot and once as the public
      // blankRefreshContainer field.
      return new BizCoreLayoutWebviewRefreshButtonBinding((FrameLayout) rootView,
          blankRefreshContainer, btnBlankRefresh, ivRefreshIcon, progressBlankRefresh);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static BizCoreLayoutWebviewRefreshButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BizCoreLayoutWebviewRefreshButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false so the returned view is the refresh root that bind expects,
    // and not the parent.
    View root = inflater.inflate(LayoutIds.biz_core_layout_webview_refresh_button, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }
}
