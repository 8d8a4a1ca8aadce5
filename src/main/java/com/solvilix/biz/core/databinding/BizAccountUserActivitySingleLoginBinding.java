/*
 * Binds a small layout with a FrameLayout root, exposing a back ImageView and a container
 * FrameLayout, and exposing the root a second time as singleLoginRoot. inflate turns the layout
 * into views and passes the root to bind. bind finds the two children by id and throws an
 * exception naming the first one that is missing.
 */
package com.solvilix.biz.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.viewbinding.ViewBindings;

import app.res3.IdRes2;
import app.res3.LayoutIds;

public final class BizAccountUserActivitySingleLoginBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView singleLoginBack;

  @NonNull
  public final FrameLayout singleLoginContainer;

  @NonNull
  public final FrameLayout singleLoginRoot;

  private BizAccountUserActivitySingleLoginBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView singleLoginBack, @NonNull FrameLayout singleLoginContainer,
      @NonNull FrameLayout singleLoginRoot) {
    this.rootView = rootView;
    this.singleLoginBack = singleLoginBack;
    this.singleLoginContainer = singleLoginContainer;
    this.singleLoginRoot = singleLoginRoot;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BizAccountUserActivitySingleLoginBinding inflate(
      @NonNull LayoutInflater inflater) {
    // No parent and no attach: the caller must add getRoot() to a view tree.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BizAccountUserActivitySingleLoginBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(LayoutIds.biz_account_user_activity_single_login, parent, false);
    // attachToParent true requires a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BizAccountUserActivitySingleLoginBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    missingId: {
      id = IdRes2.single_login_back;
      ImageView singleLoginBack = ViewBindings.findChildViewById(rootView, id);
      if (singleLoginBack == null) {
        break missingId;
      }

      id = IdRes2.single_login_container;
      FrameLayout singleLoginContainer = ViewBindings.findChildViewById(rootView, id);
      if (singleLoginContainer == null) {
        break missingId;
      }

      // No lookup is done here: findChildViewById searches only below rootView, so the root itself
      // is used, and this field refers to the same object as rootView.
      FrameLayout singleLoginRoot = (FrameLayout) rootView;

      return new BizAccountUserActivitySingleLoginBinding((FrameLayout) rootView, singleLoginBack,
          singleLoginContainer, singleLoginRoot);
    }
    // id holds the first failed lookup; single_login_back is checked before
    // single_login_container, so it is the one named if both are absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
