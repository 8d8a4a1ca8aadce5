/*
 * Binds the normal splash layout, whose FrameLayout root holds a single FrameLayout container for
 * advert content. The advert container is the only child that bind checks, so the failure path can
 * report just that one id. Both inflate overloads inflate the layout and pass the result to bind,
 * which builds the binding through the private constructor.
 */
package com.solvilix.biz.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.viewbinding.ViewBindings;

import app.res3.IdRes2;
import app.res3.LayoutIds;

public final class BizCoreLayoutSplashNormalBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout layoutAdvertContainer;

  private BizCoreLayoutSplashNormalBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout layoutAdvertContainer) {
    this.rootView = rootView;
    this.layoutAdvertContainer = layoutAdvertContainer;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BizCoreLayoutSplashNormalBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so the first missing view can be reported by name.
    int id;
    // With a single lookup, reaching the throw means layout_advert_container was not found below
    // the root; the message names that id.
    missingId: {
      id = IdRes2.layout_advert_container;
      // The view under this id must be a FrameLayout, or the cast throws ClassCastException before
      // the null check runs.
      FrameLayout layoutAdvertContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (layoutAdvertContainer == null) {
        break missingId;
      }

      // The root must also be a FrameLayout for this cast to succeed.
      return new BizCoreLayoutSplashNormalBinding((FrameLayout) rootView, layoutAdvertContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static BizCoreLayoutSplashNormalBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BizCoreLayoutSplashNormalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the splash root itself, while a non-null parent
    // still provides layout params for it.
    View root = inflater.inflate(LayoutIds.biz_core_layout_splash_normal, parent, false);
    if (attachToParent) {
      // Requires parent to be non-null when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }
}
