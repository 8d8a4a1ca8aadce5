/*
 * Binds the mobile-tip dialog layout to typed view fields: one ConstraintLayout container, two
 * ImageViews and four TextViews. inflate builds the view tree and hands its root to bind. bind
 * looks up each child by ID and throws as soon as one is absent. Callers reach the views through
 * the public final fields and the root through getRoot.
 */
package com.solvilix.biz.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import app.res3.IdRes2;
import app.res3.LayoutIds;

import androidx.viewbinding.ViewBindings;

public final class ToolsMediaLayoutMobileTipDialogBinding implements ViewBinding {
  /**
   * Root of the bound tree, the same view passed to bind, cast to ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout toolsMediaClDialogContainer;

  @NonNull
  public final ImageView toolsMediaIvClose;

  @NonNull
  public final ImageView toolsMediaIvWifiIcon;

  @NonNull
  public final TextView toolsMediaTvEnable;

  @NonNull
  public final TextView toolsMediaTvNoMoreRemind;

  @NonNull
  public final TextView toolsMediaTvSubtitle;

  @NonNull
  public final TextView toolsMediaTvTitle;

  private ToolsMediaLayoutMobileTipDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout toolsMediaClDialogContainer, @NonNull ImageView toolsMediaIvClose,
      @NonNull ImageView toolsMediaIvWifiIcon, @NonNull TextView toolsMediaTvEnable,
      @NonNull TextView toolsMediaTvNoMoreRemind, @NonNull TextView toolsMediaTvSubtitle,
      @NonNull TextView toolsMediaTvTitle) {
    this.rootView = rootView;
    this.toolsMediaClDialogContainer = toolsMediaClDialogContainer;
    this.toolsMediaIvClose = toolsMediaIvClose;
    this.toolsMediaIvWifiIcon = toolsMediaIvWifiIcon;
    this.toolsMediaTvEnable = toolsMediaTvEnable;
    this.toolsMediaTvNoMoreRemind = toolsMediaTvNoMoreRemind;
    this.toolsMediaTvSubtitle = toolsMediaTvSubtitle;
    this.toolsMediaTvTitle = toolsMediaTvTitle;
  }

  @NonNull
  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's XML layout attributes are not resolved against any
   * container.
   */
  @NonNull
  public static ToolsMediaLayoutMobileTipDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ToolsMediaLayoutMobileTipDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false makes the returned view the layout root rather than the
    // parent. It is attached by hand afterwards when asked, so bind always receives that root.
    View root = inflater.inflate(LayoutIds.tools_media_layout_mobile_tip_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ToolsMediaLayoutMobileTipDialogBinding bind(@NonNull View rootView) {
    // Each lookup stores its ID here first, so after a break the variable still holds the ID of
    // the view that was not found.
    int id;
    // The labeled block reaches its return only when all seven lookups succeed; the first null
    // breaks out to the exception below, and later views are not looked up.
    missingId: {
      id = IdRes2.tools_media_cl_dialog_container;
      ConstraintLayout toolsMediaClDialogContainer = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (toolsMediaClDialogContainer == null) {
        break missingId;
      }

      id = IdRes2.tools_media_iv_close;
      ImageView toolsMediaIvClose = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (toolsMediaIvClose == null) {
        break missingId;
      }

      id = IdRes2.tools_media_iv_wifi_icon;
      ImageView toolsMediaIvWifiIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (toolsMediaIvWifiIcon == null) {
        break missingId;
      }

      id = IdRes2.tools_media_tv_enable;
      TextView toolsMediaTvEnable = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (toolsMediaTvEnable == null) {
        break missingId;
      }

      id = IdRes2.tools_media_tv_no_more_remind;
      TextView toolsMediaTvNoMoreRemind = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (toolsMediaTvNoMoreRemind == null) {
        break missingId;
      }

      id = IdRes2.tools_media_tv_subtitle;
      TextView toolsMediaTvSubtitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (toolsMediaTvSubtitle == null) {
        break missingId;
      }

      id = IdRes2.tools_media_tv_title;
      TextView toolsMediaTvTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (toolsMediaTvTitle == null) {
        break missingId;
      }

      // rootView is cast to ConstraintLayout, so a root of any other type throws
      // ClassCastException here instead of the missing-view error.
      return new ToolsMediaLayoutMobileTipDialogBinding((ConstraintLayout) rootView,
          toolsMediaClDialogContainer, toolsMediaIvClose, toolsMediaIvWifiIcon, toolsMediaTvEnable,
          toolsMediaTvNoMoreRemind, toolsMediaTvSubtitle, toolsMediaTvTitle);
    }
    // Turns the numeric ID into its resource name so the message names the absent view instead of
    // a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
