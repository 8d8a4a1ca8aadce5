/*
 * Binds the upgrade dialog layout, whose FrameLayout root holds a banner image and five TextViews
 * for cancel, date, description, update and version. bind checks the six children in a fixed order
 * (banner, cancel, date, desc, update, version) and stops at the first that is absent, throwing a
 * NullPointerException that names it. Both inflate overloads inflate the dialog layout detached,
 * optionally attach it, and then bind it. The private constructor is reached only from bind.
 */
package com.solvilix.biz.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.viewbinding.ViewBindings;

import app.res3.IdRes2;
import app.res3.LayoutIds;

public final class BizDialogUpgradeBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView banner;

  @NonNull
  public final TextView tvCancel;

  @NonNull
  public final TextView tvDate;

  @NonNull
  public final TextView tvDesc;

  @NonNull
  public final TextView tvUpdate;

  @NonNull
  public final TextView tvVersion;

  private BizDialogUpgradeBinding(@NonNull FrameLayout rootView, @NonNull ImageView banner,
      @NonNull TextView tvCancel, @NonNull TextView tvDate, @NonNull TextView tvDesc,
      @NonNull TextView tvUpdate, @NonNull TextView tvVersion) {
    this.rootView = rootView;
    this.banner = banner;
    this.tvCancel = tvCancel;
    this.tvDate = tvDate;
    this.tvDesc = tvDesc;
    this.tvUpdate = tvUpdate;
    this.tvVersion = tvVersion;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BizDialogUpgradeBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so the first missing view can be reported by name.
    int id;
    // The block ends either in the constructor call or in a break, and a break leaves id on the
    // lookup that failed.
    missingId: {
      // The banner must be an ImageView; every later lookup here expects a TextView.
      id = IdRes2.banner;
      ImageView banner = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (banner == null) {
        break missingId;
      }

      id = IdRes2.tv_cancel;
      TextView tvCancel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvCancel == null) {
        break missingId;
      }

      id = IdRes2.tv_date;
      TextView tvDate = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvDate == null) {
        break missingId;
      }

      id = IdRes2.tv_desc;
      TextView tvDesc = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvDesc == null) {
        break missingId;
      }

      // For example, if banner, cancel, date and desc are all found but the update text is not, id
      // is tv_update at the break, and the message names it; tv_version is never looked up.
      id = IdRes2.tv_update;
      TextView tvUpdate = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvUpdate == null) {
        break missingId;
      }

      id = IdRes2.tv_version;
      TextView tvVersion = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      // Reached only when all six lookups succeeded; the root must be a FrameLayout for the cast
      // to pass.
      return new BizDialogUpgradeBinding((FrameLayout) rootView, banner, tvCancel, tvDate, tvDesc,
          tvUpdate, tvVersion);
    }
    // Resolves the last id that was tried into its package:type/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static BizDialogUpgradeBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the dialog root is returned detached and gets no layout params
    // from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BizDialogUpgradeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the dialog root is returned and is the view searched by bind.
    View root = inflater.inflate(LayoutIds.biz_dialog_upgrade, parent, false);
    if (attachToParent) {
      // Calls addView directly, so parent must be non-null whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }
}
