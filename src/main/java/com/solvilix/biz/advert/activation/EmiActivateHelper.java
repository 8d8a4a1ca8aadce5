/*
 * Sends channel tracking events through ActivateApiService, together with device details gathered
 * at send time. Callers fill an EmiInfo with fluent setters and then call trackActive,
 * trackRegister or trackPay. Each of these routes to sendTrack, which collects the network IP,
 * encoded user agent and timestamp and subscribes on the io scheduler. Once-only events are gated
 * by an ActivationStore preference that is marked only after a successful response.
 */
package com.solvilix.biz.advert.activation;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import app.activation.ActivationStore;

import com.google.gson.JsonElement;
import com.solvilix.biz.advert.activation.api.ActivateApiService;

import logging.Logger;

import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.util.Enumeration;

import rx.Subscriber;
import rx.schedulers.Schedulers;

public class EmiActivateHelper {
    public static final String TAG = "EmiActivateHelper";

    /**
     * Fields are package-private and read directly by sendTrack; every setter mutates and returns
     * the same instance, so shared instances see each change.
     */
    public static class EmiInfo {
        String oaid;
        String imei;
        @Nullable
        String clickId;
        boolean optOut;

        public EmiInfo setOaid(String oaid) {
            this.oaid = oaid;
            return this;
        }

        public EmiInfo setImei(String imei) {
            this.imei = imei;
            return this;
        }

        public EmiInfo setOptOut(boolean optOut) {
            this.optOut = optOut;
            return this;
        }

        public EmiInfo setClickId(@Nullable String clickId) {
            this.clickId = clickId;
            return this;
        }
    }

    /**
     * When both transports are reported, Wi-Fi is checked first. Any other transport, or a missing
     * manager, network or capabilities, yields null.
     */
    private static String resolveNetworkIp(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            Network network = connectivityManager.getActiveNetwork();
            if (network != null) {
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                if (networkCapabilities != null) {
                    // 判断当前网络类型
                    if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        // Wi-Fi 网络
                        return getWifiIpAddress(context);
                    } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        // 移动网络
                        return getMobileIpAddress();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the first non-loopback IPv4 address across all interfaces, in enumeration order, or
     * null when none exists or enumeration throws.
     */
    private static String getMobileIpAddress() {
        try {
            for (Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces(); networkInterfaces.hasMoreElements(); ) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                for (Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses(); inetAddresses.hasMoreElements(); ) {
                    InetAddress inetAddress = inetAddresses.nextElement();
                    // 判断是否为 IPv4 && 非回环地址
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "Error getting mobile IP address", e);
        }
        return null;
    }

    private static String getWifiIpAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            int ipAddressInt = wifiManager.getConnectionInfo().getIpAddress();

            // 将整数转换为点分十进制格式
            return ((ipAddressInt & 0xFF) + "." + ((ipAddressInt >> 8) & 0xFF) + "."
                    + ((ipAddressInt >> 16) & 0xFF) + "." + (ipAddressInt >> 24 & 0xFF));
        }
        return null;
    }

    /**
     * The IP may be null and the user agent empty; both are passed as they are. The request runs
     * asynchronously, so this method returns before the outcome is known.
     */
    private static void sendTrack(final Context context, EmiInfo info, final String event, @Nullable final String pref) {
        String cid = info.clickId;
        String ip = resolveNetworkIp(context);
        String ua = "";
        try {
            String httpAgent = System.getProperty("http.agent");
            if (httpAgent != null) {
                ua = URLEncoder.encode(httpAgent, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            // 忽略编码异常，使用空字符串作为默认值
        }
        String idfa = info.imei;
        String oaid = info.oaid;
        // Sent in epoch milliseconds from the device clock.
        long time = System.currentTimeMillis();
        int optOut = info.optOut ? 1 : 0;

        ActivateApiService.getInstance(context)
                .trackXiaomiActivation("xiaomi", 0, cid,
                        ip, ua, idfa, oaid,
                        event, time, optOut)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(new Subscriber<JsonElement>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable th) {
                        Logger.error(TAG, "track failed for event: " + event, th);
                    }

                    @Override
                    public void onNext(JsonElement jsonObject) {
                        Logger.info(TAG, "track success for event: " + event);
                        // A null or empty pref means no marker is written, so such events are sent
                        // on every call. A failed request goes to onError and leaves the marker
                        // unset.
                        if (!TextUtils.isEmpty(pref)) {
                            // 标记事件已上报
                            ActivationStore.markActivated(context, pref);
                        }
                    }
                });
    }

    /**
     * Skips the send when the preference is already marked activated. Because marking happens only
     * on success, a failed earlier send does not block a later attempt.
     */
    private static void sendTrackOnce(Context context, EmiInfo info, String event, String pref) {
        if (!ActivationStore.isNotActivated(context, pref)) {
            Logger.info(TAG, "already sent for event: " + event);
            return;
        }
        sendTrack(context, info, event, pref);
    }

    /**
     * Two separate events with separate preferences, so each can succeed or be skipped
     * independently of the other.
     */
    public static void trackActive(Context context, EmiInfo info) {
        sendTrackOnce(context, info, "APP_ACTIVE", "pref_emi_activated");
        sendTrackOnce(context, info, "APP_ACTIVE_NEW", "pref_emi_activated_new");
    }

    /**
     * Passes no preference, so every payment success is reported.
     */
    public static void trackPay(Context context, EmiInfo info) {
        sendTrack(context, info, "APP_PAY", null);
    }

    public static void trackRegister(Context context, EmiInfo info) {
        sendTrackOnce(context, info, "APP_REGISTER", "pref_emi_registered");
    }
}
