/*
 * Binds a layout whose root is a MaxContentWidthLinearLayout containing two required ImageViews,
 * exposed as ivOtherLoginBay and ivOtherLoginWeibo. inflate creates the views and forwards the
 * root to bind. bind resolves both ids and throws with the name of the first one that is absent.
 */
package com.solvilix.biz.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.viewbinding.ViewBindings;

import com.solvilix.ui.cview.max.contentwidth.MaxContentWidthLinearLayout;

import app.res3.IdRes2;
import app.res3.LayoutIds;

public final class BizAccountUserDialogOtherLoginBinding {
  @NonNull
  private final MaxContentWidthLinearLayout rootView;

  @NonNull
  public final ImageView ivOtherLoginBay;

  @NonNull
  public final ImageView ivOtherLoginWeibo;

  private BizAccountUserDialogOtherLoginBinding(@NonNull MaxContentWidthLinearLayout rootView,
      @NonNull ImageView ivOtherLoginBay, @NonNull ImageView ivOtherLoginWeibo) {
    this.rootView = rootView;
    this.ivOtherLoginBay = ivOtherLoginBay;
    this.ivOtherLoginWeibo = ivOtherLoginWeibo;
  }

  /**
   * The root keeps its MaxContentWidthLinearLayout type, so callers can use that class's members
   * without casting.
   */
  @NonNull
  public MaxContentWidthLinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BizAccountUserDialogOtherLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BizAccountUserDialogOtherLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false here so the inflated root, not the parent, goes to bind; the parent only
    // supplies layout params, and a true attachToParent needs it to be non-null.
    View root = inflater.inflate(LayoutIds.biz_account_user_dialog_other_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BizAccountUserDialogOtherLoginBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    missingId: {
      id = IdRes2.iv_other_login_bay;
      ImageView ivOtherLoginBay = ViewBindings.findChildViewById(rootView, id);
      if (ivOtherLoginBay == null) {
        break missingId;
      }

      id = IdRes2.iv_other_login_weibo;
      ImageView ivOtherLoginWeibo = ViewBindings.findChildViewById(rootView, id);
      if (ivOtherLoginWeibo == null) {
        break missingId;
      }

      // The layout's root must be a MaxContentWidthLinearLayout; any other root class makes this
      // cast throw ClassCastException.
      return new BizAccountUserDialogOtherLoginBinding((MaxContentWidthLinearLayout) rootView,
          ivOtherLoginBay, ivOtherLoginWeibo);
    }
    // Reports iv_other_login_bay if it is missing, and iv_other_login_weibo only when the first
    // lookup succeeded.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
