/*
 * Binds a long-text settings row with a LinearLayout root to its divider, info text and label
 * text, which are kept as final fields. The private constructor is reached only through bind. Both
 * inflate overloads inflate the layout and then call bind, so they share its lookup order and its
 * NullPointerException on the first missing child. Apart from the layout it inflates, its
 * behaviour matches the clickable settings row binding.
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

public final class BizCoreLayoutSettingsItemLongTextBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View idSettingDivider;

  @NonNull
  public final TextView idSettingTvInfo;

  @NonNull
  public final TextView idSettingTvLabel;

  private BizCoreLayoutSettingsItemLongTextBinding(@NonNull LinearLayout rootView,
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
  public static BizCoreLayoutSettingsItemLongTextBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so the first missing view can be reported by name.
    int id;
    // Each failed lookup leaves this block with id set to the view just tried, so only the first
    // absent child is reported. For example, if the divider exists but the label is missing, the
    // info lookup succeeds, id becomes id_setting_tv_label, and that name appears in the error.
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

      // The root must actually be a LinearLayout; a different root type throws ClassCastException
      // here even though every child was present.
      return new BizCoreLayoutSettingsItemLongTextBinding((LinearLayout) rootView,
          idSettingDivider, idSettingTvInfo, idSettingTvLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static BizCoreLayoutSettingsItemLongTextBinding inflate(
      @NonNull LayoutInflater inflater) {
    // With a null parent, the inflated row gets no layout params from a container and is returned
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BizCoreLayoutSettingsItemLongTextBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here keeps the row as the returned view, so bind receives the row and not the
    // parent; attaching, if wanted, is done by the next step.
    View root = inflater.inflate(LayoutIds.biz_core_layout_settings_item_long_text, parent, false);
    if (attachToParent) {
      // Assumes a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }
}
