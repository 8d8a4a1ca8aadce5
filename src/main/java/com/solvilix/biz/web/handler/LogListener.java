/*
 * Forwards a log report from a web page to a server endpoint that the page chooses. handleUrl
 * matches the scheme URL and passes it to uploadLog. uploadLog reads the api and data query
 * parameters and posts data as a JSON body through the shared LogClient singleton on an IO thread.
 * LogClient wraps a Retrofit LogApi built from SBClient's client. Responses go through
 * SBRespController, and both success and failure are only logged.
 */
package com.solvilix.biz.web.handler;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import app.activity.lifecycle.ActivityHost;

import logging.Logger;

import api.ApiService;

import com.google.gson.JsonElement;
import com.solvilix.base.http.SBClient;
import com.solvilix.base.http.resp.v3.sb.SBRespController;
import com.solvilix.base.http.resp.v3.sb.SBRespHandler;

import java.util.regex.Pattern;

import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Url;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * 使用场景：页面需要上报日志
 * 链接格式：solvilix.native.app://webview/log?api=...&data=...
 */
public class LogListener extends WebViewListenerAdapter {

    private static final String TAG = "LogListener";

    /**
     * Requires "?" followed by at least one character, so a bare ".../webview/log" is not handled.
     */
    private static final Pattern LOG_PATTERN = Pattern.compile(
            "^solvilix.native.app://webview/log\\?(.+)");

    /**
     * A process-wide singleton created with the application context rather than the activity.
     */
    private final LogClient webView;

    protected LogListener(ActivityHost host) {
        super(host);
        webView = LogClient.getInstance(host.getActivity().getApplicationContext());
    }

    private static void uploadLog(Context context, String url, LogClient webView) {
        Logger.info(TAG,"start upload log");
        try {
            Uri uri = Uri.parse(url);
            final String api = uri.getQueryParameter("api");
            // If either api or data is missing or empty, nothing is sent.
            if (TextUtils.isEmpty(api)) {
                return;
            }
            String data = uri.getQueryParameter("data");
            if (TextUtils.isEmpty(data)) {
                return;
            }
            // The subscription is not stored, so the request is not cancelled when the page goes
            // away.
            webView.trackLog(data, api)
                    .subscribeOn(Schedulers.io())
                    .subscribe(SBRespController.create(context, new SBRespHandler<JsonElement>() {
                        @Override
                        public void onSuccess(JsonElement jsonElement) {
                            Logger.info(TAG,"upload log success");
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            Logger.exception(TAG, error);
                        }
                    }));
        } catch (Throwable e) {
            // Any throwable raised while parsing or setting up the request is logged as a warning
            // together with the URL.
            Logger.warn(TAG, "Uri parse exception." + url+ " " + e.getMessage());
        }

    }

    @Override
    public boolean canHandleUrl(String url) {
        return LOG_PATTERN.matcher(url).find();
    }

    @Override
    public boolean handleUrl(@Nullable String url) {
        if (this.canHandleUrl(url)) {
            uploadLog(host.getActivity(), url, webView);
            return true;
        }
        return false;
    }

    private static class LogClient extends ApiService {

        private static volatile LogClient instance;

        private final LogApi logApi;

        private LogClient(Context context) {
            super();
            this.logApi = SBClient.getInstance(context)
                    .getClient()
                    .create(LogApi.class);
        }

        /**
         * Synchronization ensures the first call creates the instance once; later calls ignore
         * their context argument.
         */
        public static synchronized LogClient getInstance(Context context) {
            if (instance == null) {
                instance = new LogClient(context);
            }
            return instance;
        }

        public Observable<JsonElement> trackLog(String data, String api) {
            return logApi.track(data, api);
        }

    }

    private interface LogApi {
        @POST
        @Headers({"Content-Type: application/json"})
        Observable<JsonElement> track(@Body String data, @Url String api);
    }
}
