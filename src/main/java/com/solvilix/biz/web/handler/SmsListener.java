/*
 * Lets a web page ask the app to send an SMS verification code. A URL with scheme
 * solvilix.native.app, host bayuser and a path containing "/sms/send" is caught, and its
 * phone_number and sms_type query values are read. The request then goes through the
 * AccountNavigator from the ServiceLocator. A progress dialog covers the request, and a failure
 * goes first to the activity's common exception handling, then to a toast.
 */
package com.solvilix.biz.web.handler;

import android.net.Uri;
import android.text.TextUtils;

import account.AccountNavigator;

import com.google.gson.JsonElement;
import com.solvilix.base.http.SBRespHandler;
import com.solvilix.base.http.exception.RespException;
import com.solvilix.biz.common.BizActivity;
import com.trello.rxlifecycle.ActivityEvent;

import app.activity.lifecycle.ActivityHost;

import service.ServiceLocator;

import rx.schedulers.Schedulers;

import app.scheduler.MainSchedulers;

public class SmsListener extends WebViewListenerAdapter {
  /**
   * Holds the page host, not a web view; it supplies the activity.
   */
  private ActivityHost webView;

  protected SmsListener(ActivityHost page) {
    super(page);
    this.webView = page;
  }

  private void sendSmsCode(String phoneNumber,int type) {
    BizActivity activity = (BizActivity) webView.getActivity();
    activity.showProgressDialog();
    AccountNavigator navigator = ServiceLocator.getInstance().get(AccountNavigator.class);
    // The request runs on the io scheduler and delivers on the main scheduler. It is bound to the
    // activity's DESTROY event, so no callback runs after the activity is gone.
    navigator.requestSmsCode(activity,phoneNumber,type)
        .subscribeOn(Schedulers.io())
        .observeOn(MainSchedulers.get())
        .compose(activity.<JsonElement>bindUntilEvent(ActivityEvent.DESTROY))
        .subscribe(new SBRespHandler<JsonElement>() {
          @Override public void onSuccess(JsonElement jsonElement) {
            activity.dismissProgressDialog();
          }

          @Override public void onFailure(RespException e) {
            activity.dismissProgressDialog();
            // When the common handler consumes the exception, no toast is shown.
            if (activity.handleCommonException(e)) return;
            activity.showToast(e.getMessage());
          }
        });
  }

  @Override public boolean canHandleUrl(String url) {
    Uri uri = Uri.parse(url);
    // Must stay in step with the same check in handleUrl. The path test uses contains, so
    // "/v1/sms/send" matches as well.
    return (TextUtils.equals(uri.getScheme(), "solvilix.native.app")
        && TextUtils.equals(uri.getHost(), "bayuser")
        && uri.getPath() != null
        && uri.getPath().contains("/sms/send"));
  }

  @Override public boolean handleUrl(String url) {
    Uri uri = Uri.parse(url);
    if (TextUtils.equals(uri.getScheme(), "solvilix.native.app")
        && TextUtils.equals(uri.getHost(), "bayuser")
        && uri.getPath() != null
        && uri.getPath().contains("/sms/send")) {
      String phoneNumber = uri.getQueryParameter("phone_number");
      String type = uri.getQueryParameter("sms_type");
      // -1 stands for an absent or empty sms_type; for sms_type=2 the request carries 2.
      int parsedType = -1;
      if (!TextUtils.isEmpty(type)) {
        parsedType = Integer.valueOf(type);
      }
      sendSmsCode(phoneNumber,parsedType);
      return true;
    } else {
      // Any other URL falls back to the base adapter.
      return super.handleUrl(url);
    }
  }
}
