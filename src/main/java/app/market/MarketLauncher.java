/*
 * Opens an app store page for the running app, choosing the store from the distribution channel
 * and from which store apps are installed at or above a minimum version code. launchChannelMarket
 * is the entry point. For three channel values it tries a store-specific launcher. When that
 * fails, or for any other channel, it falls back to launchDefaultMarket, which tries
 * MarketUrlOpener, then launchHuaweiMarket, then a generic details link. The store-specific
 * launchers read the installed version through getVersionCode before firing through
 * startMarketIntent. The only shared state is the static package-to-app-id map, filled once at
 * class load and read by launchHuaweiMarket.
 */
package app.market;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.solvilix.base.http.WalleChannelService;

import java.util.HashMap;
import java.util.Map;

import app.device.RomChecker;

public class MarketLauncher {

    // Package name -> app id in the Huawei app market
    private static final Map<String, String> marketPackages = new HashMap<>();

    static {
        marketPackages.put("com.solvilix.news", "YOUR_HUAWEI_APP_ID_NEWS");
        marketPackages.put("com.solvilix.sentence", "YOUR_HUAWEI_APP_ID_SENTENCE");
        marketPackages.put("com.solvilix.speak", "YOUR_HUAWEI_APP_ID_SPEAK");
        marketPackages.put("com.solvilix.listen", "YOUR_HUAWEI_APP_ID_LISTEN");
        marketPackages.put("com.solvilix.brainbay", "YOUR_HUAWEI_APP_ID_BRAINBAY");
        marketPackages.put("com.codetime", "YOUR_HUAWEI_APP_ID_CODETIME");
        marketPackages.put("com.velrator.goods", "YOUR_HUAWEI_APP_ID_GOODS");
        marketPackages.put("com.solvilix.wisecards", "YOUR_HUAWEI_APP_ID_WISECARDS");
        marketPackages.put("com.solvilix.kaoyan", "YOUR_HUAWEI_APP_ID_KAOYAN");
        marketPackages.put("com.solvilix.school", "YOUR_HUAWEI_APP_ID_SCHOOL");
    }

    /**
     * Returns -1 when pkg is not installed, because NameNotFoundException is swallowed, so callers
     * can use a single >= threshold test. -1 is below every threshold used here, so an absent
     * store always fails the test.
     */
    private static long getVersionCode(Activity activity, String pkg) {
        long versionCode = -1;
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(
                    pkg, PackageManager.GET_META_DATA);
            if (packageInfo != null) {
                // API 28 and above expose the long version code; older releases only have the int
                // field.
                if (Build.VERSION.SDK_INT >= 28 ) {
                    versionCode = packageInfo.getLongVersionCode();
                } else {
                    versionCode = packageInfo.versionCode;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }

    /**
     * A null pkg leaves the choice of handler to the system. Any exception, such as no matching
     * activity, is printed and turned into false so the caller can try the next store.
     */
    private static boolean startMarketIntent(Activity activity, Uri uri, String pkg) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setPackage(pkg);
            intent.setData(uri);
            activity.startActivityForResult(intent, 100);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean launchHonorMarket(Activity activity) {
        String pkg = "com.hihonor.appmarket";
        long version = getVersionCode(activity, pkg);
        // For example, an absent store gives -1 and a store at 160036300 is one short; both return
        // false without starting anything.
        if (version >= 160036301) {
            Uri uri = Uri.parse("market://comment?id=" + activity.getPackageName());
            return startMarketIntent(activity, uri, pkg);
        }
        return false;
    }

    public static boolean launchHuaweiMarket(Activity activity) {
        String pkg = "com.huawei.appmarket";
        String appId = marketPackages.get(activity.getPackageName());
        // Checked first, so an unlisted app returns false without touching the ROM check or the
        // package manager.
        if (TextUtils.isEmpty(appId)) {
            return false;
        }

        if (!RomChecker.isHuaweiRom()) {
            return false;
        }

        // A negative value means the store package is not installed.
        if (getVersionCode(activity, pkg) < 0) {
            return false;
        }

        try {
            Intent intent = new Intent("com.huawei.appmarket.appmarket.intent.action.AppDetail.withid");
            intent.setPackage(pkg);
            intent.putExtra("appId", appId);
            // Uses startActivity, not startActivityForResult, and catches Throwable, so any
            // failure reports false.
            activity.startActivity(intent);
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    public static boolean launchDefaultMarket(Activity activity) {
        // For "xiaomi-channel" the method returns true at once, because the URL is resolved
        // asynchronously and a later failure only shows a toast.
        String channel = WalleChannelService.getChannel(activity);
        if (channel.equals("xiaomi-channel")) {
            MarketUrlOpener.openMarket(activity, activity.getPackageName());
            return true;
        }
        if (launchHuaweiMarket(activity)) {
            return true;
        }

        Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
        return startMarketIntent(activity, uri, null);
    }

    public static boolean launchChannelMarket(Activity activity) {
        boolean marketLaunched = false;
        // The channel is read again in each branch; a channel matching none of the three goes
        // straight to launchDefaultMarket.
        if (WalleChannelService.getChannel(activity).equals("oppo-channel")) {
            marketLaunched = launchOppoMarket(activity);
        } else if (WalleChannelService.getChannel(activity).equals("vivo-channel")) {
            marketLaunched = launchVivoMarket(activity);
        } else if (WalleChannelService.getChannel(activity).equals("honor-channel")) {
            marketLaunched = launchHonorMarket(activity);
        }

        // For example, "oppo-channel" with neither store at version 84000 or above gives false
        // here, so the default chain runs.
        if (!marketLaunched) {
            marketLaunched = launchDefaultMarket(activity);
        }
        return marketLaunched;
    }

    public static boolean launchOppoMarket(Activity activity) {
        String url = "oaps://mk/developer/comment?pkg=" + activity.getPackageName();
        String pkg = "com.heytap.market";
        long version = getVersionCode(activity, pkg);
        // The second store package is checked only when the first is missing or below the
        // threshold; both use the same comment URL.
        if (version >= 84000) {
            return startMarketIntent(activity, Uri.parse(url), pkg);
        } else {
            pkg = "com.oppo.market";
            version = getVersionCode(activity, pkg);
            if (version >= 84000) {
                return startMarketIntent(activity, Uri.parse(url), pkg);
            }
        }
        return false;
    }

    public static boolean launchVivoMarket(Activity activity) {
        String pkg = "com.bbk.appstore";
        long version = getVersionCode(activity, pkg);
        if (version >= 5020) {
            Uri uri = Uri.parse("market://details?id=" + activity.getPackageName() + "&th_name=need_comment");
            return startMarketIntent(activity, uri, pkg);
        }
        return false;
    }
}
