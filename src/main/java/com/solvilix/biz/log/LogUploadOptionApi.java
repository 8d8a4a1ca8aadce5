package com.solvilix.biz.log;

import com.google.gson.JsonElement;

import retrofit2.http.DELETE;
import retrofit2.http.GET;
import rx.Observable;

/**
 * The log-upload option of the signed-in user's device: read it, and clear it once the logs are
 * uploaded.
 */
public interface LogUploadOptionApi {

    @GET("api/v3/log/upload-option")
    Observable<LogUploadOption> fetchUploadOption();

    @DELETE("api/v3/log/upload-option")
    Observable<JsonElement> deleteUploadOption();
}
