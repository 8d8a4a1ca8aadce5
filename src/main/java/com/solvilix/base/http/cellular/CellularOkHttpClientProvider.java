/*
 * Builds OkHttp clients whose sockets come from the active cellular Network, so requests travel
 * over mobile data whatever the default network is. Both methods ask CellularNetworkManager for
 * that network and return null when there is none, so every caller must handle a null client.
 * getClient derives a client from an existing one, keeping its other settings, and strips
 * SmartRoutingInterceptor from the copy. getSimpleClient builds a fresh client with 5-second
 * connect and read timeouts.
 */
package com.solvilix.base.http.cellular;

import android.net.Network;

import java.net.Proxy;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

/**
 * 蜂窝OkHttp客户端提供者 - 绑定到蜂窝网络
 */
public class CellularOkHttpClientProvider {
    private static volatile OkHttpClient cellularClient;

    /**
     * 将标准的OkHttp客户端转换为绑定到蜂窝网络的版本.
     *
     * @param originalClient 原始的OkHttp客户端.
     * @return 一个新的OkHttp客户端, 其请求将绑定到蜂窝网络.
     *         如果蜂窝网络不可用, 则返回 null.
     */
    public static OkHttpClient getClient(OkHttpClient originalClient) {
        Network cellularNetwork = CellularNetworkManager.getInstance().getActiveCellularNetwork();
        if (cellularNetwork == null) {
            return null; // 如果蜂窝网络不可用, 则不进行处理
        }

        // Proxy.NO_PROXY makes connections go straight to the target host through the cellular
        // socket factory instead of through any proxy configured on the original client.
        OkHttpClient.Builder builder = originalClient.newBuilder()
                .socketFactory(cellularNetwork.getSocketFactory())
                .proxy(Proxy.NO_PROXY);
        // Only the builder's application interceptors are filtered; network interceptors are kept.
        // Requests made with the returned client therefore skip SmartRoutingInterceptor.
        Iterator<Interceptor> iterator = builder.interceptors().iterator();
        while (iterator.hasNext()) {
            if (iterator.next() instanceof SmartRoutingInterceptor) {
                iterator.remove();
            }
        }
        return builder.build();
    }

    /**
     * 创建一个绑定到蜂窝网络的简单客户端, 连接和读取超时为5秒.
     *
     * @return 一个绑定到蜂窝网络的OkHttp客户端, 如果不可用则返回null.
     */
    public static OkHttpClient getSimpleClient() {
        Network cellularNetwork = CellularNetworkManager.getInstance().getActiveCellularNetwork();
        if (cellularNetwork == null) {
            return null;
        }

        return new OkHttpClient.Builder()
                .socketFactory(cellularNetwork.getSocketFactory())

                .proxy(Proxy.NO_PROXY)
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build();
    }
}
