/*
 * Binds a toggle settings row with a LinearLayout root, holding its divider, a SwitchCompat and
 * its label text. bind is the single place where instances are built. Each inflate overload
 * inflates the toggle layout without attaching it, optionally adds it to the parent, and then
 * passes it to bind. Views are looked up in the order divider, switch, label. The first one not
 * found aborts construction with a NullPointerException that names its resource.
 */
package com.solvilix.biz.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import androidx.viewbinding.ViewBindings;

import app.res3.IdRes2;
import app.res3.LayoutIds;

public final class BizCoreLayoutSettingsItemToggleBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View idSettingDivider;

  @NonNull
  public final SwitchCompat idSettingSwitch;

  @NonNull
  public final TextView idSettingTvLabel;

  private BizCoreLayoutSettingsItemToggleBinding(@NonNull LinearLayout rootView,
      @NonNull View idSettingDivider, @NonNull SwitchCompat idSettingSwitch,
      @NonNull TextView idSettingTvLabel) {
    this.rootView = rootView;
    this.idSettingDivider = idSettingDivider;
    this.idSettingSwitch = idSettingSwitch;
    this.idSettingTvLabel = idSettingTvLabel;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BizCoreLayoutSettingsItemToggleBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so the first missing view can be reported by name.
    int id;
    // id is overwritten before each lookup, so after a break it identifies exactly the child that
    // came back null. For example, if the switch is absent, the divider succeeds, id becomes
    // id_setting_switch, and the message names that id; the label is never looked up.
    missingId: {
      id = IdRes2.id_setting_divider;
      View idSettingDivider = ViewBindings.findChildViewById(rootView, id);
      if (idSettingDivider == null) {
        break missingId;
      }

      id = IdRes2.id_setting_switch;
      // The view found under id_setting_switch must be a SwitchCompat or a subclass; any other
      // widget type under that id throws ClassCastException rather than the missing-view error.
      SwitchCompat idSettingSwitch = (SwitchCompat) ViewBindings.findChildViewById(rootView, id);
      if (idSettingSwitch == null) {
        break missingId;
      }

      id = IdRes2.id_setting_tv_label;
      TextView idSettingTvLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (idSettingTvLabel == null) {
        break missingId;
      }

      return new BizCoreLayoutSettingsItemToggleBinding((LinearLayout) rootView, idSettingDivider,
          idSettingSwitch, idSettingTvLabel);
    }
    // The lookup of the resource name happens only on failure, so a successful bind does no
    // resource-name work.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static BizCoreLayoutSettingsItemToggleBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the row is detached and gets no layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BizCoreLayoutSettingsItemToggleBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the inflater returns the row itself and bind can search below it.
    View root = inflater.inflate(LayoutIds.biz_core_layout_settings_item_toggle, parent, false);
    if (attachToParent) {
      // parent must be non-null here.
      parent.addView(root);
    }
    return bind(root);
  }
}
