/*
 * Sends one recording file to the upload endpoint under a media code and emits the URL from the
 * JSON answer. BaydnOption carries the page's code, UploadAnswer is read from the reply, and
 * BaydnApi is the Retrofit interface that upload builds its call on.
 */
package com.solvilix.biz.web.handler.audio.baydn;

import android.content.Context;

import com.solvilix.base.http.SBClient;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Query;
import rx.Observable;

/**
 * Puts a recording on the media CDN (baydn) under the page's media code; gives its CDN URL.
 */
public final class BaydnHelper {

    /** The page's "oss" JSON. */
    public static class BaydnOption {
        public String mediaCode;
    }

    static class UploadAnswer {
        String url;
    }

    interface BaydnApi {
        @POST("api/v3/media/baydn/upload")
        Observable<UploadAnswer> upload(@Query("media_code") String mediaCode, @Body RequestBody audio);
    }

    private BaydnHelper() {
    }

    /**
     * Nothing is sent until subscription; defer builds the client and request then, so each
     * subscriber makes its own upload. The file always goes as audio/wav.
     */
    public static Observable<String> upload(Context context, String mediaCode, File file) {
        return Observable.defer(() -> SBClient.getInstanceV3(context).getClient().create(BaydnApi.class)
                .upload(mediaCode, RequestBody.create(file, MediaType.get("audio/wav")))
                .map(answer -> answer.url));
    }
}
