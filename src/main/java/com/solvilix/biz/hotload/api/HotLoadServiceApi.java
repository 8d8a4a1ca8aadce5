/*
 * Declares the Retrofit endpoints that HotLoadClient calls: a POST that checks a client spec and
 * answers with a Result, a streamed GET for any absolute URL, and a POST that records an install
 * outcome. Result and Trace carry @Keep so a code shrinker leaves their JSON field names intact.
 */
package com.solvilix.biz.hotload.api;

import android.net.Uri;

import androidx.annotation.Keep;

import com.google.gson.JsonElement;
import com.solvilix.biz.hotload.spec.ClientSpec;

import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

import rx.Observable;

import hotpatch.HotLoadUtils;

public interface HotLoadServiceApi {

    @POST("/lune/tinker_v2/check")
    Observable<Result> uploadHotLoadSpec(@Body ClientSpec spec);

    @Streaming
    @GET
    Observable<ResponseBody> download(@Url Uri fileUri);

    @POST("/lune/tinker_v2/log")
    Observable<JsonElement> trace(@Body Trace trace);

    @Keep
    class Result {
        public String id;
        public String hash;
        public String url;
        public String patchId;
    }

    @Keep
    class Trace {

        public String app;
        public String flavor;
        public String id;
        public String version;
        public boolean success;

        /**
         * Copies the patch's identifying fields and adds the outcome flag.
         */
        public Trace(HotLoadUtils.PatchInfo info, boolean success) {
            this.app = info.app;
            this.flavor = info.flavor;
            this.id = info.id;
            this.version = info.version;
            this.success = success;
        }
    }

}
