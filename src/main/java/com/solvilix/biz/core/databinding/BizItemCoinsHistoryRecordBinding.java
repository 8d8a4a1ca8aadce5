/*
 * Binds one coin history record item, whose LinearLayout root holds three TextViews: change
 * amount, content and time. bind looks them up in that order and throws a NullPointerException
 * naming the first that is missing. Both inflate overloads inflate the item detached, attach it to
 * the parent on request, and then bind it. bind is the only route to the private constructor.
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

public final class BizItemCoinsHistoryRecordBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView changeCoins;

  @NonNull
  public final TextView content;

  @NonNull
  public final TextView time;

  private BizItemCoinsHistoryRecordBinding(@NonNull LinearLayout rootView,
      @NonNull TextView changeCoins, @NonNull TextView content, @NonNull TextView time) {
    this.rootView = rootView;
    this.changeCoins = changeCoins;
    this.content = content;
    this.time = time;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BizItemCoinsHistoryRecordBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so the first missing view can be reported by name.
    int id;
    // A break leaves this block with id still set to the failing lookup, so the throw below names
    // that view.
    missingId: {
      id = IdRes2.change_coins;
      TextView changeCoins = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (changeCoins == null) {
        break missingId;
      }

      // For example, if change_coins is found but content is not, id is content at the break, the
      // message ends in id/content, and time is never looked up.
      id = IdRes2.content;
      TextView content = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = IdRes2.time;
      // Like the others, this view must be a TextView; another widget type under the id throws
      // ClassCastException.
      TextView time = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (time == null) {
        break missingId;
      }

      // Requires a LinearLayout root; a different root fails this cast after all three children
      // were found.
      return new BizItemCoinsHistoryRecordBinding((LinearLayout) rootView, changeCoins, content,
          time);
    }
    // getResourceName turns the integer id into its package:type/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static BizItemCoinsHistoryRecordBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the record is returned detached and has no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BizItemCoinsHistoryRecordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflater returns the record root, which bind needs; attaching
    // is handled next.
    View root = inflater.inflate(LayoutIds.biz_item_coins_history_record, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true, because addView is called on it.
      parent.addView(root);
    }
    return bind(root);
  }
}
