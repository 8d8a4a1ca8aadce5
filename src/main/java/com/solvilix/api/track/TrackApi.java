/*
 * Retrofit service with two calls: a GET to whatever full URL is passed, which returns the raw
 * response, and a POST of a parameter map to the short-URL endpoint, which returns ShareUrls
 * wrapped in SBResponse.
 */
package com.solvilix.api.track;

import com.solvilix.base.http.SBResponse;
import com.solvilix.biz.model.ShareUrls;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

import rx.Observable;

public interface TrackApi {

  @GET
  Observable<Response<ResponseBody>> track(@Url String url);

  @POST("api/v2/track/short_urls/")
  Observable<SBResponse<ShareUrls>> fetchShareUrls(@Body Map<String, Object> params);
}
