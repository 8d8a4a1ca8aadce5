package com.solvilix.biz.web.handler;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import app.activity.lifecycle.ActivityHost;
import app.webview.api.BridgeWebView;

import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import oaid.OaidInitializer;

import device.AndroidIdProvider;
import device.ImeiProvider;
import device.MacAddressProvider;

/**
 * 通过 jsbridge 获取设备信息
 */
public class DeviceInfoListener extends WebViewListenerAdapter {

    /**
     * Static and shared by all instances; while it is false, mac is null and the imei list is
     * empty.
     */
    private static boolean phoneStatePermitted;

    /**
     * Anchored at both ends, so any trailing query or path makes the URL fall through to the next
     * listener.
     */
    private static final Pattern DEVICE_INFO_PATTERN = Pattern.compile("^solvilix.native.app://device/info$");

    private BridgeWebView webView;

    @Keep
    private static class DeviceInfo {
        /**
         * idfa is always an empty string, and a null or empty oaid also becomes one. mac and
         * android_id keep null as given, so Gson's default settings leave those fields out of the
         * JSON.
         */
        public String idfa = "";

        public String mac;
        public List<String> imei;
        public String oaid;
        public String android_id;

        public DeviceInfo(String mac, String androidId, String imei, String oaid) {

            this.mac = mac;
            this.imei = new ArrayList<>();
            if (!TextUtils.isEmpty(imei)) {
                this.imei.add(imei);
            }

            if (!TextUtils.isEmpty(oaid)) {
                this.oaid = oaid;
            } else {
                this.oaid = "";
            }

            this.android_id = androidId;
        }
    }

    protected DeviceInfoListener(ActivityHost page) {
        super(page);
    }

    @Override
    public boolean canHandleUrl(String url) {
        return url != null && DEVICE_INFO_PATTERN.matcher(url).find();
    }

    @Override
    public void onPageCreated(BridgeWebView webView, @Nullable Bundle savedInstanceState) {
        super.onPageCreated(webView, savedInstanceState);
        this.webView = webView;
    }

    @Override
    public boolean handleUrl(@Nullable String url) {
        if (url == null) {
            return false;
        }
        if (!DEVICE_INFO_PATTERN.matcher(url).find()) {
            return false;
        }

        String oaid = OaidInitializer.getOaid();
        DeviceInfo info = new DeviceInfo(phoneStatePermitted ? MacAddressProvider.get(page.getActivity().getApplication()) : null,
                AndroidIdProvider.get(page.getActivity()),
                phoneStatePermitted ? ImeiProvider.get(page.getActivity()) : null,
                oaid
        );
        String json = new GsonBuilder().create().toJson(info);
        if (webView != null) {
            // 将设备信息回调给页面
            webView.executeScript(String.format(
                    "window.nativeBridge&&window.nativeBridge.getDeviceInfo&&window.nativeBridge.getDeviceInfo('%s')",
                    json));
        }
        return true;
    }
}
