/*
 * Wraps one inflated layout that has a LinearLayout root in an object whose public fields point
 * straight at its eight required child views, so callers skip repeated id lookups and casts. The
 * one-argument inflate delegates to the three-argument one, which inflates the layout resource and
 * hands its root to bind. bind can also be called on a view inflated elsewhere. bind finds each
 * child by id in a fixed order and calls the private constructor only once all of them are found,
 * so no field is ever null or reassigned.
 */
package com.solvilix.biz.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import androidx.viewbinding.ViewBindings;

import app.res3.IdRes2;
import app.res3.LayoutIds;

public final class BizAccountUserActivityBayThirdPartyBindBinding {
  /**
   * Private, so callers reach it only through getRoot; its LinearLayout type is fixed by the cast
   * in bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Guideline guideline27;

  @NonNull
  public final ImageView ivSocialGuide;

  @NonNull
  public final ConstraintLayout layoutContent;

  @NonNull
  public final LinearLayout newUser;

  @NonNull
  public final LinearLayout oldUser;

  @NonNull
  public final Toolbar toolbarBase;

  @NonNull
  public final TextView tvHint;

  @NonNull
  public final TextView tvSocialGuideTitle;

  private BizAccountUserActivityBayThirdPartyBindBinding(@NonNull LinearLayout rootView,
      @NonNull Guideline guideline27, @NonNull ImageView ivSocialGuide,
      @NonNull ConstraintLayout layoutContent, @NonNull LinearLayout newUser,
      @NonNull LinearLayout oldUser, @NonNull Toolbar toolbarBase, @NonNull TextView tvHint,
      @NonNull TextView tvSocialGuideTitle) {
    this.rootView = rootView;
    this.guideline27 = guideline27;
    this.ivSocialGuide = ivSocialGuide;
    this.layoutContent = layoutContent;
    this.newUser = newUser;
    this.oldUser = oldUser;
    this.toolbarBase = toolbarBase;
    this.tvHint = tvHint;
    this.tvSocialGuideTitle = tvSocialGuideTitle;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BizAccountUserActivityBayThirdPartyBindBinding inflate(
      @NonNull LayoutInflater inflater) {
    // No parent is given, so the root is inflated without layout params from a container and is
    // left unattached; the caller must add getRoot() to a view tree itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BizAccountUserActivityBayThirdPartyBindBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false in this call, so the inflater returns the layout's own root rather
    // than the parent; the parent only lets the inflater build layout params for that root.
    View root = inflater.inflate(LayoutIds.biz_account_user_activity_bay_third_party_bind, parent, false);
    // A true attachToParent requires a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BizAccountUserActivityBayThirdPartyBindBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    missingId: {
      id = IdRes2.guideline_27;
      Guideline guideline27 = ViewBindings.findChildViewById(rootView, id);
      if (guideline27 == null) {
        break missingId;
      }

      id = IdRes2.iv_social_guide;
      ImageView ivSocialGuide = ViewBindings.findChildViewById(rootView, id);
      if (ivSocialGuide == null) {
        break missingId;
      }

      id = IdRes2.layout_content;
      ConstraintLayout layoutContent = ViewBindings.findChildViewById(rootView, id);
      if (layoutContent == null) {
        break missingId;
      }

      id = IdRes2.new_user;
      LinearLayout newUser = ViewBindings.findChildViewById(rootView, id);
      if (newUser == null) {
        break missingId;
      }

      id = IdRes2.old_user;
      LinearLayout oldUser = ViewBindings.findChildViewById(rootView, id);
      if (oldUser == null) {
        break missingId;
      }

      id = IdRes2.toolbar_base;
      Toolbar toolbarBase = ViewBindings.findChildViewById(rootView, id);
      if (toolbarBase == null) {
        break missingId;
      }

      id = IdRes2.tv_hint;
      TextView tvHint = ViewBindings.findChildViewById(rootView, id);
      if (tvHint == null) {
        break missingId;
      }

      id = IdRes2.tv_social_guide_title;
      TextView tvSocialGuideTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSocialGuideTitle == null) {
        break missingId;
      }

      // Reached only if every lookup succeeded. The cast throws ClassCastException if the layout's
      // root is not a LinearLayout.
      return new BizAccountUserActivityBayThirdPartyBindBinding((LinearLayout) rootView,
          guideline27, ivSocialGuide, layoutContent, newUser, oldUser, toolbarBase, tvHint,
          tvSocialGuideTitle);
    }
    // id holds the first lookup that failed, in the order above: if both new_user and tv_hint are
    // absent, only new_user is named. getResourceName returns the full package:type/name form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
