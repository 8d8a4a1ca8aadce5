/*
 * Answers two exact page URLs about system notifications. query_status reads whether notifications
 * are enabled for the app through NotificationManagerCompat and passes the answer back by calling
 * the page's updateNotificationSettings function. open sends the user to the system settings for
 * the app. Both patterns are anchored at both ends, so a URL with a query string or extra path is
 * not handled. The web view used for the script is stored in onPageCreated.
 */
package com.solvilix.biz.web.handler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;

import app.activity.lifecycle.ActivityHost;

import java.util.regex.Pattern;

import app.webview.api.BridgeWebView;

public class SystemNotificationListener extends WebViewListenerAdapter {

  private static final Pattern QUERY_STATUS_PATTERN =
      Pattern.compile("^solvilix.native.app://system_notification/query_status$");

  private static final Pattern OPEN_PATTERN =
      Pattern.compile("^solvilix.native.app://system_notification/open$");

  private BridgeWebView webView;

  protected SystemNotificationListener(ActivityHost page) {
    super(page);
  }

  private void openNotificationSettings(Activity activity) {
    // From O on, the app's notification settings page exists and takes the package as an extra;
    // older versions open the general app details page through a package: URI.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Intent intent = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
      intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
      activity.startActivity(intent);
    } else {
      Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      intent.setData(Uri.parse("package:" + activity.getPackageName()));
      activity.startActivity(intent);
    }
  }

  private boolean areNotificationsEnabled(Context context) {
    NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
    return notificationManagerCompat.areNotificationsEnabled();
  }

  /**
   * Does nothing before onPageCreated, since there is then no web view to run the script in.
   */
  private void pushNotificationStatus(boolean status) {
    if (webView == null) {
      return;
    }
    // %b writes the boolean as true or false, e.g. updateNotificationSettings(false).
    String script = String.format("updateNotificationSettings(%b)", status);
    webView.executeScript(script);
  }

  @Override public boolean canHandleUrl(String url) {
    return QUERY_STATUS_PATTERN.matcher(url).find() || OPEN_PATTERN.matcher(url).find();
  }

  @Override public void onPageCreated(BridgeWebView webView, @Nullable Bundle arguments) {
    super.onPageCreated(webView, arguments);
    this.webView = webView;
  }

  @Override public boolean handleUrl(String url) {
    if (QUERY_STATUS_PATTERN.matcher(url).find()) {
      Activity activity = page.getActivity();
      boolean status = areNotificationsEnabled(activity);
      pushNotificationStatus(status);
      // The URL counts as handled even when no script can be run.
      return true;
    } else if (OPEN_PATTERN.matcher(url).find()) {
      Activity activity = page.getActivity();
      openNotificationSettings(activity);
      return true;
    } else {
      return false;
    }
  }
}
