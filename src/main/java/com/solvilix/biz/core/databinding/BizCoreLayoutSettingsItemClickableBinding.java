/*
 * Wraps a settings row whose root is a LinearLayout, exposing its divider, info text and label
 * text as final fields. Instances come only from bind, because the constructor is private. Both
 * inflate overloads inflate the layout and then hand the new view to bind, so the two paths check
 * views the same way and fail the same way. After construction the binding keeps fixed references
 * and never searches the view tree again.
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

public final class BizCoreLayoutSettingsItemClickableBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View idSettingDivider;

  @NonNull
  public final TextView idSettingTvInfo;

  @NonNull
  public final TextView idSettingTvLabel;

  private BizCoreLayoutSettingsItemClickableBinding(@NonNull LinearLayout rootView,
      @NonNull View idSettingDivider, @NonNull TextView idSettingTvInfo,
      @NonNull TextView idSettingTvLabel) {
    this.rootView = rootView;
    this.idSettingDivider = idSettingDivider;
    this.idSettingTvInfo = idSettingTvInfo;
    this.idSettingTvLabel = idSettingTvLabel;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BizCoreLayoutSettingsItemClickableBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so the first missing view can be reported by name.
    int id;
    // A break out of this labelled block skips the constructor and falls through to the throw,
    // with id still holding the lookup that failed. For example, in a row that lacks the info
    // text, the divider is found, id becomes id_setting_tv_info, the lookup returns null, and the
    // message ends in id/id_setting_tv_info; the label is never checked.
    missingId: {
      id = IdRes2.id_setting_divider;
      View idSettingDivider = ViewBindings.findChildViewById(rootView, id);
      if (idSettingDivider == null) {
        break missingId;
      }

      id = IdRes2.id_setting_tv_info;
      TextView idSettingTvInfo = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (idSettingTvInfo == null) {
        break missingId;
      }

      id = IdRes2.id_setting_tv_label;
      TextView idSettingTvLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (idSettingTvLabel == null) {
        break missingId;
      }

      // Reached only after all three children were found; the cast requires the bound root to be a
      // LinearLayout and throws ClassCastException for any other root type.
      return new BizCoreLayoutSettingsItemClickableBinding((LinearLayout) rootView, idSettingDivider,
          idSettingTvInfo, idSettingTvLabel);
    }
    // getResourceName yields the package:type/entry form of the id, which names the missing view
    // in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static BizCoreLayoutSettingsItemClickableBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BizCoreLayoutSettingsItemClickableBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent with attachToRoot false lets the inflater build layout params from
    // the parent, and the call returns the row itself rather than the parent, which is what bind
    // needs.
    View root = inflater.inflate(LayoutIds.biz_core_layout_settings_item_clickable, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must not be null, because addView is called on it
      // directly.
      parent.addView(root);
    }
    return bind(root);
  }
}
