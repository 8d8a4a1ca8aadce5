/*
 * Binds the views of an inflated layout that has a FrameLayout root and exposes eighteen required
 * descendants as public final fields. inflate turns the layout resource into a view tree and
 * passes its root to bind, while bind also accepts a root inflated by other code. bind resolves
 * each id in the order the fields are declared and builds the object only when every one is found.
 * Otherwise it throws an exception naming the first absent id, so a constructed binding never
 * holds a null field.
 */
package com.solvilix.biz.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.viewbinding.ViewBindings;

import com.solvilix.tools.media.widget.video.VideoView;
import com.solvilix.ui.cview.max.contentwidth.MaxContentWidthLinearLayout;

import app.res3.IdRes2;
import app.res3.LayoutIds;

public final class BizAccountUserActivityLoginMainBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView bgImage;

  @NonNull
  public final VideoView bgVideo;

  @NonNull
  public final View bgVideoOverlay;

  @NonNull
  public final ImageView btnOtherLogin;

  @NonNull
  public final ImageView btnQqLogin;

  @NonNull
  public final ImageView cbProtocol;

  @NonNull
  public final RelativeLayout layoutWechatContainer;

  @NonNull
  public final MaxContentWidthLinearLayout loginContainer;

  @NonNull
  public final LinearLayout otherLoginChannelContainer;

  @NonNull
  public final LinearLayout qqLoginChannelContainer;

  @NonNull
  public final TextView qqLoginLastLoginLabel;

  @NonNull
  public final RelativeLayout quickLogin;

  @NonNull
  public final LinearLayout quickLoginLabel;

  @NonNull
  public final TextView quickLoginLastLoginLabel;

  @NonNull
  public final FrameLayout sloganContainer;

  @NonNull
  public final TextView tvProtocol;

  @NonNull
  public final LinearLayout wxLoginLabel;

  @NonNull
  public final TextView wxLoginLastLoginLabel;

  /**
   * Private, so instances come only from bind, and only after all eighteen lookups have returned
   * non-null values.
   */
  private BizAccountUserActivityLoginMainBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView bgImage, @NonNull VideoView bgVideo, @NonNull View bgVideoOverlay,
      @NonNull ImageView btnOtherLogin, @NonNull ImageView btnQqLogin, @NonNull ImageView cbProtocol,
      @NonNull RelativeLayout layoutWechatContainer,
      @NonNull MaxContentWidthLinearLayout loginContainer,
      @NonNull LinearLayout otherLoginChannelContainer,
      @NonNull LinearLayout qqLoginChannelContainer, @NonNull TextView qqLoginLastLoginLabel,
      @NonNull RelativeLayout quickLogin, @NonNull LinearLayout quickLoginLabel,
      @NonNull TextView quickLoginLastLoginLabel, @NonNull FrameLayout sloganContainer,
      @NonNull TextView tvProtocol, @NonNull LinearLayout wxLoginLabel,
      @NonNull TextView wxLoginLastLoginLabel) {
    this.rootView = rootView;
    this.bgImage = bgImage;
    this.bgVideo = bgVideo;
    this.bgVideoOverlay = bgVideoOverlay;
    this.btnOtherLogin = btnOtherLogin;
    this.btnQqLogin = btnQqLogin;
    this.cbProtocol = cbProtocol;
    this.layoutWechatContainer = layoutWechatContainer;
    this.loginContainer = loginContainer;
    this.otherLoginChannelContainer = otherLoginChannelContainer;
    this.qqLoginChannelContainer = qqLoginChannelContainer;
    this.qqLoginLastLoginLabel = qqLoginLastLoginLabel;
    this.quickLogin = quickLogin;
    this.quickLoginLabel = quickLoginLabel;
    this.quickLoginLastLoginLabel = quickLoginLastLoginLabel;
    this.sloganContainer = sloganContainer;
    this.tvProtocol = tvProtocol;
    this.wxLoginLabel = wxLoginLabel;
    this.wxLoginLastLoginLabel = wxLoginLastLoginLabel;
  }

  @NonNull
  public FrameLayout getRoot() {
    // Returns the same object that bind received, already cast to FrameLayout once at
    // construction.
    return rootView;
  }

  @NonNull
  public static BizAccountUserActivityLoginMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and no attach, so the caller has to place getRoot() into a hierarchy
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BizAccountUserActivityLoginMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false returns the layout root itself, which is what bind needs; a
    // non-null parent still supplies layout params for that root.
    View root = inflater.inflate(LayoutIds.biz_account_user_activity_login_main, parent, false);
    // addView is called on parent directly, so attachToParent true with a null parent throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BizAccountUserActivityLoginMainBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Any null lookup breaks out of this labeled block with id still set to the id that failed;
    // the block ends in a return, so success never reaches the throw below.
    missingId: {
      id = IdRes2.bgImage;
      ImageView bgImage = ViewBindings.findChildViewById(rootView, id);
      if (bgImage == null) {
        break missingId;
      }

      id = IdRes2.bgVideo;
      // findChildViewById is generic, so this assignment casts its result to the project's
      // VideoView class; a view of any other class under this id throws ClassCastException here
      // instead of breaking to the error path.
      VideoView bgVideo = ViewBindings.findChildViewById(rootView, id);
      if (bgVideo == null) {
        break missingId;
      }

      id = IdRes2.bgVideoOverlay;
      // Declared as plain View, so any view class under this id is accepted.
      View bgVideoOverlay = ViewBindings.findChildViewById(rootView, id);
      if (bgVideoOverlay == null) {
        break missingId;
      }

      id = IdRes2.btn_other_login;
      ImageView btnOtherLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnOtherLogin == null) {
        break missingId;
      }

      id = IdRes2.btn_qq_login;
      ImageView btnQqLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnQqLogin == null) {
        break missingId;
      }

      id = IdRes2.cb_protocol;
      ImageView cbProtocol = ViewBindings.findChildViewById(rootView, id);
      if (cbProtocol == null) {
        break missingId;
      }

      id = IdRes2.layout_wechat_container;
      RelativeLayout layoutWechatContainer = ViewBindings.findChildViewById(rootView, id);
      if (layoutWechatContainer == null) {
        break missingId;
      }

      id = IdRes2.login_container;
      MaxContentWidthLinearLayout loginContainer = ViewBindings.findChildViewById(rootView, id);
      if (loginContainer == null) {
        break missingId;
      }

      id = IdRes2.other_login_channel_container;
      LinearLayout otherLoginChannelContainer = ViewBindings.findChildViewById(rootView, id);
      if (otherLoginChannelContainer == null) {
        break missingId;
      }

      id = IdRes2.qq_login_channel_container;
      LinearLayout qqLoginChannelContainer = ViewBindings.findChildViewById(rootView, id);
      if (qqLoginChannelContainer == null) {
        break missingId;
      }

      id = IdRes2.qq_login_last_login_label;
      TextView qqLoginLastLoginLabel = ViewBindings.findChildViewById(rootView, id);
      if (qqLoginLastLoginLabel == null) {
        break missingId;
      }

      id = IdRes2.quick_login;
      RelativeLayout quickLogin = ViewBindings.findChildViewById(rootView, id);
      if (quickLogin == null) {
        break missingId;
      }

      id = IdRes2.quick_login_label;
      LinearLayout quickLoginLabel = ViewBindings.findChildViewById(rootView, id);
      if (quickLoginLabel == null) {
        break missingId;
      }

      id = IdRes2.quick_login_last_login_label;
      TextView quickLoginLastLoginLabel = ViewBindings.findChildViewById(rootView, id);
      if (quickLoginLastLoginLabel == null) {
        break missingId;
      }

      id = IdRes2.slogan_container;
      FrameLayout sloganContainer = ViewBindings.findChildViewById(rootView, id);
      if (sloganContainer == null) {
        break missingId;
      }

      id = IdRes2.tv_protocol;
      TextView tvProtocol = ViewBindings.findChildViewById(rootView, id);
      if (tvProtocol == null) {
        break missingId;
      }

      id = IdRes2.wx_login_label;
      LinearLayout wxLoginLabel = ViewBindings.findChildViewById(rootView, id);
      if (wxLoginLabel == null) {
        break missingId;
      }

      id = IdRes2.wx_login_last_login_label;
      TextView wxLoginLastLoginLabel = ViewBindings.findChildViewById(rootView, id);
      if (wxLoginLastLoginLabel == null) {
        break missingId;
      }

      // All lookups have succeeded at this point. The cast assumes a FrameLayout root and throws
      // ClassCastException for any other root class.
      return new BizAccountUserActivityLoginMainBinding((FrameLayout) rootView, bgImage, bgVideo,
          bgVideoOverlay, btnOtherLogin, btnQqLogin, cbProtocol, layoutWechatContainer,
          loginContainer, otherLoginChannelContainer, qqLoginChannelContainer,
          qqLoginLastLoginLabel, quickLogin, quickLoginLabel, quickLoginLastLoginLabel,
          sloganContainer, tvProtocol, wxLoginLabel, wxLoginLastLoginLabel);
    }
    // Example: if cb_protocol is missing and later ids such as tv_protocol are also missing, only
    // cb_protocol is reported, because the block stops at the first null. The name comes back in
    // package:type/name form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
