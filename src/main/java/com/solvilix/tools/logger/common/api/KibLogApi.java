package com.solvilix.tools.logger.common.api;

import androidx.annotation.Keep;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import retrofit2.http.Body;
import retrofit2.http.POST;
import rx.Observable;

/**
 * The Kibbeat log endpoint: one business log record per call.
 */
public interface KibLogApi {

    @POST("api/v3/kib/logs")
    Observable<JsonElement> send(@Body LogData logData);

    @Keep
    class LogData {
        public String biz;
        public String action;
        public JsonObject data;
    }
}
