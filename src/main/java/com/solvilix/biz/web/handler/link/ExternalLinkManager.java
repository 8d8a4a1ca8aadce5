/*
 * Decides whether an http(s) link opened inside the app should go to an outside app instead, and
 * asks the user first with a dialog. A link stays inside when it matches an entry from any of
 * three sources: a fixed list set in the constructor, a server list cached in preferences with its
 * fetch date, or hosts added at runtime. One process-wide instance holds this state.
 * fetchWhiteList refreshes the server list at most once per calendar day, and the refresh and
 * shouldOpenExternally lock the same list.
 */
package com.solvilix.biz.web.handler.link;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import logging.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import tracking.EventTracker;

import rx.Subscriber;
import rx.schedulers.Schedulers;

import prefs.PreferenceStore;

public class ExternalLinkManager {

  private static ExternalLinkManager instance;


  private Context context;
  private final List<String> builtInHosts = new ArrayList<>();
  /**
   * A successful fetch replaces this list, and the fetch result arrives on an IO thread, so the
   * refresh and the lookup in shouldOpenExternally synchronise on this list.
   */
  private final List<String> fetchedWhiteList = new ArrayList<String>();
  /**
   * Only addAllowedHost fills this set, and nothing here writes it to preferences, so its entries
   * last only as long as the process.
   */
  private final Set<String> allowedHosts = new HashSet<>();
  /**
   * The external check applies only when the running app's package name is in this list; any other
   * app never opens links externally.
   */
  private List<String> supportedPackages = new ArrayList<>();

  private ExternalLinkManager(Context context) {
    this.context = context.getApplicationContext();
    builtInHosts.add("studyapp.example");
    builtInHosts.add("cdn-assets.example");
    builtInHosts.add("partner-one.example");
    builtInHosts.add("partner-two.example");
    builtInHosts.add("support.qq.com");
    builtInHosts.add("openapi.alipay.com");
    builtInHosts.add("partner-three.example");

    supportedPackages.add("com.solvilix.sentence");
    supportedPackages.add("com.solvilix.news");
    supportedPackages.add("com.solvilix.listen");
    supportedPackages.add("com.solvilix.speak");
    supportedPackages.add("com.codetime");
    supportedPackages.add("com.solvilix.school");
    supportedPackages.add("com.solvilix.kaoyan");
    supportedPackages.add("com.solvilix.wisecards");

    // Loading the cached list here lets checks work before, or without, a fetch in this process.
    ExternalLinkWhiteList loadedWhiteList = loadWhiteList();
    if (loadedWhiteList != null) {
      fetchedWhiteList.addAll(loadedWhiteList.objects);
    }
  }

  /**
   * The constructor keeps only the application context, so the singleton does not hold on to the
   * Activity that first asked for it.
   */
  public static synchronized ExternalLinkManager getInstance(Context context) {
    if (instance == null) {
      instance = new ExternalLinkManager(context);
    }
    return instance;
  }

  /**
   * True when the date that saveWhiteList stored equals today's date in yyyy-MM-dd form, in the
   * default locale and time zone.
   */
  private boolean isFetchedToday() {
    String dateToday = new SimpleDateFormat(
      "yyyy-MM-dd", Locale.getDefault()).format(new Date());

    String dateInPrefs = PreferenceStore.getString(
      context, "external_link_white_list_fetch_date", "");

    return TextUtils.equals(dateToday, dateInPrefs);
  }

  private boolean urlMatchesHost(String url, String host) {
    if (url == null || host == null) return false;
    try {
      Uri target = Uri.parse(url);
      String targetHost = target.getHost();
      String targetPath = target.getPath();
      if (targetHost == null) return false;
      if (targetPath == null) targetPath = "";
      String white = Uri.parse(host).getHost();
      String whitePath = Uri.parse(host).getPath();
      if (white == null) {
        white = "";
      }
      if (whitePath == null) {
        whitePath = "";
      }
      String matchHost = white + whitePath;
      int slash = matchHost.indexOf('/');
      String entryHost = (slash < 0 ? matchHost : matchHost.substring(0, slash)).toLowerCase(Locale.ROOT);
      String entryPath = slash < 0 ? "" : matchHost.substring(slash);
      if (entryHost.isEmpty()) return false;
      String lowerHost = targetHost.toLowerCase(Locale.ROOT);
      boolean hostOk = lowerHost.equals(entryHost) || lowerHost.endsWith("." + entryHost);
      return hostOk && targetPath.startsWith(entryPath);
    } catch (Throwable e) {
      e.printStackTrace();
    }
    return false;
  }

  private ExternalLinkWhiteList loadWhiteList() {
    String json = PreferenceStore.getString(
      context, "external_link_white_list", "");
    // Returns null when nothing is cached or when the JSON cannot be parsed.
    if (TextUtils.isEmpty(json)) return null;
    try {
      return new Gson().fromJson(json, ExternalLinkWhiteList.class);
    } catch (Throwable e) {
      e.printStackTrace();
    }
    return null;
  }

  private void logMessage(String s) {
    Logger.info("ExternalLinkManager", s);
  }

  /**
   * Saving today's date with the JSON makes isFetchedToday skip further fetches until the date
   * changes.
   */
  private void saveWhiteList(ExternalLinkWhiteList whiteList) {
    String dateToday = new SimpleDateFormat(
      "yyyy-MM-dd", Locale.getDefault()).format(new Date());

    PreferenceStore.putString(
      context, "external_link_white_list_fetch_date", dateToday);

    String json = new Gson().toJson(whiteList);
    PreferenceStore.putString(
      context, "external_link_white_list", json);
  }

  public void addAllowedHost(String host) {
    // Null and empty strings are ignored, and duplicates collapse in the set.
    if (host == null || host.isEmpty()) return;
    allowedHosts.add(host);
  }

  public void fetchWhiteList() {
    if (isFetchedToday()) {
      logMessage("already fetched today");
      return;
    }
    logMessage("start fetch white list");
    // The request and its callbacks both run on IO threads, which is why onNext locks
    // fetchedWhiteList.
    ExternalLinkApi.getInstance(context)
      .getWhiteList()
      .subscribeOn(Schedulers.io())
      .observeOn(Schedulers.io())
      .subscribe(new Subscriber<ExternalLinkWhiteList>() {
        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable e) {
          e.printStackTrace();
          // On failure no date is saved, so a later call on the same day tries again.
          logMessage("fetch white list failed: " + e.getMessage());
        }

        @Override
        public void onNext(ExternalLinkWhiteList whiteList) {
          synchronized (fetchedWhiteList) {
            // Clearing first replaces the cached list instead of merging with it.
            fetchedWhiteList.clear();
            fetchedWhiteList.addAll(whiteList.objects);
          }
          saveWhiteList(whiteList);
          logMessage("fetch white list success");
          synchronized (fetchedWhiteList) {
            for (String white : fetchedWhiteList) {
              logMessage("white list item: " + white);
            }
          }
        }
      });
  }

  /**
   * Returns true only for an http or https URL with a non-empty host, in a supported app, that
   * matches no built-in, fetched or runtime entry. Any other case returns false, including an
   * exception while parsing.
   */
  public boolean shouldOpenExternally(String url) {
    if (url == null) return false;
    String packageName = context.getPackageName();
    if (!supportedPackages.contains(packageName)) {
      return false;
    }
    try {
      Uri uri = Uri.parse(url);
      String scheme = uri.getScheme();
      if (!TextUtils.equals(scheme, "http") && !TextUtils.equals(scheme, "https")) {
        return false;
      }
      String host = uri.getHost();

      if (host == null || host.isEmpty()) {
        return false;
      }

      for (String builtin : builtInHosts) {
        if (urlMatchesHost(url, builtin)) {
          return false;
        }
      }

      synchronized (fetchedWhiteList) {
        for (String white : fetchedWhiteList) {
          if (urlMatchesHost(url, white)) {
            return false;
          }
        }
      }

      for (String allowed : allowedHosts) {
        if (urlMatchesHost(url, allowed)) {
          return false;
        }
      }

      return true;
    } catch (Throwable e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Logs the popup as an analytics event, then shows the URL in a dialog. Only the confirm button
   * is set: it opens the URL with ACTION_VIEW and catches the exception when no app can take it.
   */
  public void showLeaveDialog(Activity activity, String url) {
    EventTracker.getInstance()
      .event("App_ExternalLinkPopup")
      .put("url", url)
      .send();
    new AlertDialog.Builder(activity)
      .setTitle("即将离开示例应用，访问第三方网页链接")
      .setMessage(url)
      .setPositiveButton("继续访问", new DialogInterface.OnClickListener() {
        @Override
        @SensorsDataInstrumented
        public void onClick(DialogInterface dialog, int which) {
          try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);
          } catch (Exception e) {
            e.printStackTrace();
          }
          SensorsDataAutoTrackHelper.trackDialog(dialog, which);
        }
      })
      .show();
  }
}
