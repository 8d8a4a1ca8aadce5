/*
 * Holds upgrade details from the server and decides whether the advertised versionCode is newer
 * than the installed app's.
 */
package com.solvilix.biz.common.model;

import android.content.Context;
import android.content.pm.PackageManager;

import logging.Logger;

import com.solvilix.base.http.Model;

public class UpgradeApiInfo extends Model {
    // 升级时显示的code name
    public String codename;
    // 升级时更新的内容
    public String releaseNote;
    // 是否弹框提示
    public boolean needAlert;
    public String id;
    public String versionName;
    public int versionCode;
    public String releaseDate;
    // 是否为最新版本
    public boolean isCurrent;

    public boolean isNewVersion(Context context) {
        int versionNum = 0;
        try {
            versionNum = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("UpgradeApiInfo", "NameNotFoundException. " + e.getMessage());
            e.printStackTrace();
        }
        // A failed package lookup leaves 0, which gives false; for example, installed 120 against
        // advertised 121 gives true, and 121 against 121 gives false.
        return versionNum != 0 && versionNum < this.versionCode;
    }
}
