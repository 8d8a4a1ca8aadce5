/*
 * Binds the HTTP debug panel, whose LinearLayout root holds two EditTexts for base URLs, a confirm
 * Button, a LinearLayout option container and a SwitchCompat. bind looks these up in that order
 * and throws a NullPointerException naming the first id that yields no view. Both inflate
 * overloads inflate the panel detached, optionally add it to a parent, and then bind it. Instances
 * can only be created through bind, because the constructor is private.
 */
package com.solvilix.biz.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import androidx.viewbinding.ViewBindings;

import app.res3.IdRes2;
import app.res3.LayoutIds;

public final class BizHttpDebugViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText apiBaseUrl;

  @NonNull
  public final EditText apiv3BaseUrl;

  @NonNull
  public final Button httpConfirm;

  @NonNull
  public final LinearLayout httpDebugOptionContainer;

  @NonNull
  public final SwitchCompat httpDebugSwitch;

  private BizHttpDebugViewBinding(@NonNull LinearLayout rootView, @NonNull EditText apiBaseUrl,
      @NonNull EditText apiv3BaseUrl, @NonNull Button httpConfirm,
      @NonNull LinearLayout httpDebugOptionContainer, @NonNull SwitchCompat httpDebugSwitch) {
    this.rootView = rootView;
    this.apiBaseUrl = apiBaseUrl;
    this.apiv3BaseUrl = apiv3BaseUrl;
    this.httpConfirm = httpConfirm;
    this.httpDebugOptionContainer = httpDebugOptionContainer;
    this.httpDebugSwitch = httpDebugSwitch;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BizHttpDebugViewBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so the first missing view can be reported by name.
    int id;
    // id is reassigned before every lookup, so after a break it identifies the first absent view
    // and none of the later ones.
    missingId: {
      id = IdRes2.api_base_url;
      EditText apiBaseUrl = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (apiBaseUrl == null) {
        break missingId;
      }

      id = IdRes2.apiv3_base_url;
      EditText apiv3BaseUrl = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (apiv3BaseUrl == null) {
        break missingId;
      }

      id = IdRes2.http_confirm;
      // The view under http_confirm must be a Button or subclass, or the cast throws
      // ClassCastException instead of the missing-view error.
      Button httpConfirm = (Button) ViewBindings.findChildViewById(rootView, id);
      if (httpConfirm == null) {
        break missingId;
      }

      // For example, if both URL fields and the button are found but the option container is not,
      // id is http_debug_option_container at the break, and the switch is never looked up.
      id = IdRes2.http_debug_option_container;
      LinearLayout httpDebugOptionContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (httpDebugOptionContainer == null) {
        break missingId;
      }

      id = IdRes2.http_debug_switch;
      // A plain android Switch is not a SwitchCompat, so a view of that class under this id fails
      // the cast.
      SwitchCompat httpDebugSwitch = (SwitchCompat) ViewBindings.findChildViewById(rootView, id);
      if (httpDebugSwitch == null) {
        break missingId;
      }

      // The root must be a LinearLayout; the option container is a separate LinearLayout found
      // below it.
      return new BizHttpDebugViewBinding((LinearLayout) rootView, apiBaseUrl, apiv3BaseUrl,
          httpConfirm, httpDebugOptionContainer, httpDebugSwitch);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static BizHttpDebugViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the panel gets no layout params from a container and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BizHttpDebugViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the panel root is returned and bind searches below it.
    View root = inflater.inflate(LayoutIds.biz_http_debug_view, parent, false);
    if (attachToParent) {
      // Requires parent to be non-null when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }
}
