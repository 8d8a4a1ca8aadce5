/*
 * Binds one network detection list item, whose LinearLayout root holds two TextViews, one for a
 * domain and one for a result. bind looks up the domain view first and then the result view, and
 * throws a NullPointerException naming the first id it cannot find. Both inflate overloads inflate
 * the item detached and may add it to a parent before binding it. Construction goes only through
 * bind.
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

public final class BizCoreNetworkDetectItemBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView networkDetectDomain;

  @NonNull
  public final TextView networkDetectResult;

  private BizCoreNetworkDetectItemBinding(@NonNull LinearLayout rootView,
      @NonNull TextView networkDetectDomain, @NonNull TextView networkDetectResult) {
    this.rootView = rootView;
    this.networkDetectDomain = networkDetectDomain;
    this.networkDetectResult = networkDetectResult;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BizCoreNetworkDetectItemBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so the first missing view can be reported by name.
    int id;
    // Leaving this block by break means one of the two lookups returned null, and id holds that
    // lookup's resource.
    missingId: {
      id = IdRes2.network_detect_domain;
      // A view under this id that is not a TextView fails the cast with ClassCastException, not
      // with the missing-view message.
      TextView networkDetectDomain = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (networkDetectDomain == null) {
        break missingId;
      }

      // For example, if the domain text is found but the result text is not, id is
      // network_detect_result at the break, so the message names that id.
      id = IdRes2.network_detect_result;
      TextView networkDetectResult = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (networkDetectResult == null) {
        break missingId;
      }

      // Requires a LinearLayout root; other root types fail this cast even when both children
      // exist.
      return new BizCoreNetworkDetectItemBinding((LinearLayout) rootView, networkDetectDomain,
          networkDetectResult);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static BizCoreNetworkDetectItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, which leaves the item without layout params from
    // a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BizCoreNetworkDetectItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflater returns the item itself; the following step attaches
    // it when asked.
    View root = inflater.inflate(LayoutIds.biz_core_network_detect_item, parent, false);
    if (attachToParent) {
      // parent must not be null on this path.
      parent.addView(root);
    }
    return bind(root);
  }
}
