/*
 * Declares Retrofit endpoints that return RxJava 1 Observables of raw JSON. It also holds the
 * plain field classes that Gson serializes as request bodies. The two GET endpoints carry
 * everything in query parameters, while the three POST endpoints send a body. activateOppoTrack
 * also passes a timestamp and content type as headers. activateVivoTrack wraps its events in a
 * VivoUploadBody. Nothing is sent until a caller subscribes.
 */
package com.solvilix.biz.advert.activation.api;

import com.google.gson.JsonElement;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;
import rx.Observable;

/**
 * Install/register/pay attribution reports to the backend, one endpoint per app-store channel.
 */
public interface ActivateApi {

    /**
     * Every argument becomes a query parameter. Retrofit leaves a null String argument out of the
     * URL.
     */
    @GET("goods/api/v1/activation/honor")
    Observable<JsonElement> activateHonerTrack(@Query("click_id") String clickId, @Query("ua") String ua,
                                               @Query("event_type") int eventType, @Query("timestamp") long timestamp);

    @POST("goods/api/v1/activation/huawei")
    Observable<JsonElement> activateHuaweiTrack(@Body HuaweiRequestData data);

    /**
     * The timestamp and Content-Type go as HTTP headers, separate from the body's own timestamp,
     * so the caller supplies both on each call.
     */
    @POST("goods/api/v1/activation/oppo")
    Observable<JsonElement> activateOppoTrack(@Header("timestamp") long timestamp,
                                              @Header("Content-Type") String contentType,
                                              @Body OppoRequestData data);

    /**
     * Ten query parameters. customerId and optOut go as numbers, the rest as the given strings.
     */
    @GET("goods/api/v1/activation/xiaomi")
    Observable<JsonElement> activateXiaomiTrack(@Query("channel") String channel, @Query("customer_id") int customerId,
                                                @Query("click_id") String clickId, @Query("ip") String ip,
                                                @Query("ua") String ua, @Query("imei") String imei,
                                                @Query("oaid") String oaid, @Query("event") String event,
                                                @Query("timestamp") long timestamp, @Query("opt_out") int optOut);

    /**
     * timestamp and request_id travel in the query string alongside the JSON body.
     */
    @POST("goods/api/v1/activation/vivo")
    Observable<JsonElement> activateVivoTrack(@Query("timestamp") long timestamp, @Query("request_id") String requestId,
                                              @Body VivoUploadBody body);

    class HuaweiRequestData {
        public long actionTime;
        /** "1" activation, "3" second day, "4" pay, "7" register. */
        public String actionType;
        public String callBack;
        public String deviceId;
    }

    class OppoRequestData {
        public String ouId;
        public long timestamp;
        public String pkg;
        public int channel;
        public int dataType;
        public int type;
        public int ascribeType;
    }

    class VivoRequestData {
        public String userIdType;
        public String installReferrer;
        public String cvType;
        public long cvTime;
    }

    /**
     * One upload can carry several events, each a VivoRequestData in dataList.
     */
    class VivoUploadBody {
        public String oaid;
        public String srcType;
        public String pkgName;
        public String srcId;
        public List<VivoRequestData> dataList;
    }
}
