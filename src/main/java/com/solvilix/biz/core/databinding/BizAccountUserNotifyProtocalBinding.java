/*
 * Binds a layout with a LinearLayout root holding four required TextViews and exposes them as
 * public fields. inflate builds the views and hands the root to bind. bind resolves the four ids
 * in field order and only then constructs the binding, so every field is non-null.
 */
package com.solvilix.biz.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.viewbinding.ViewBindings;

import app.res3.IdRes2;
import app.res3.LayoutIds;

public final class BizAccountUserNotifyProtocalBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvAgree;

  @NonNull
  public final TextView tvDisagree;

  @NonNull
  public final TextView tvPrivacyPolicy;

  @NonNull
  public final TextView tvProtocol;

  private BizAccountUserNotifyProtocalBinding(@NonNull LinearLayout rootView,
      @NonNull TextView tvAgree, @NonNull TextView tvDisagree, @NonNull TextView tvPrivacyPolicy,
      @NonNull TextView tvProtocol) {
    this.rootView = rootView;
    this.tvAgree = tvAgree;
    this.tvDisagree = tvDisagree;
    this.tvPrivacyPolicy = tvPrivacyPolicy;
    this.tvProtocol = tvProtocol;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BizAccountUserNotifyProtocalBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates unattached with no parent; the returned root still has to be added to a view tree
    // by the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BizAccountUserNotifyProtocalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach false makes the inflater return the layout root itself; attaching, when asked, is
    // done afterwards and needs a non-null parent.
    View root = inflater.inflate(LayoutIds.biz_account_user_notify_protocal, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BizAccountUserNotifyProtocalBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // The first null lookup breaks to the throw below with id unchanged; a full set of four
    // returns from inside the block.
    missingId: {
      id = IdRes2.tv_agree;
      TextView tvAgree = ViewBindings.findChildViewById(rootView, id);
      if (tvAgree == null) {
        break missingId;
      }

      id = IdRes2.tv_disagree;
      TextView tvDisagree = ViewBindings.findChildViewById(rootView, id);
      if (tvDisagree == null) {
        break missingId;
      }

      id = IdRes2.tv_privacy_policy;
      TextView tvPrivacyPolicy = ViewBindings.findChildViewById(rootView, id);
      if (tvPrivacyPolicy == null) {
        break missingId;
      }

      id = IdRes2.tv_protocol;
      TextView tvProtocol = ViewBindings.findChildViewById(rootView, id);
      if (tvProtocol == null) {
        break missingId;
      }

      // Every lookup succeeded here; the cast requires the layout's root to be a LinearLayout.
      return new BizAccountUserNotifyProtocalBinding((LinearLayout) rootView, tvAgree, tvDisagree,
          tvPrivacyPolicy, tvProtocol);
    }
    // Example: if tv_disagree and tv_protocol are both missing, only tv_disagree is named, since
    // it is checked first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
