/*
 * Uploads zipped app logs for a web feedback page when the page navigates to the log-media-key
 * scheme URL. handleUrl starts the chain: a media token is fetched on an IO thread and delivered
 * on the main thread, where its key is pushed into the page's onAppGetMediaKey. uploadMedia then
 * zips the logs and sends the archive with that token, retrying with the same token on failure.
 * The page's BridgeWebView is captured in onPageCreated and must be set before a token arrives.
 * onPageDestroyed cancels whichever subscriptions are still running.
 */
package com.solvilix.biz.web.handler;

import android.os.Bundle;

import app.activity.lifecycle.ActivityHost;
import app.scheduler.MainSchedulers;
import app.webview.api.BridgeWebView;

import com.solvilix.biz.common.model.MediaToken;
import com.solvilix.biz.common.utils.AliYunClientUtil;

import java.io.File;
import java.util.regex.Pattern;

import api.LogFileProvider;

import rx.functions.Func1;

import rx.Observable;
import rx.Subscription;
import rx.Subscriber;
import rx.schedulers.Schedulers;

import logfile.LogFileService;

import service.ServiceLocator;

/**
 * 上传反馈日志，主要用于 WebView 中的反馈页面。
 * <p>
 * 处理流程：
 * 1. WebView 在反馈页跳转 solvilix.native.app://feedback/log_media_key，触发反馈日志上传
 * 2. Native 获取 media token，并向 WebView 发送通知 onAppGetMediaKey
 * 3. Native 创建日志文件，上传到阿里云，失败时重试
 */
public class FeedbackWebListener extends WebViewListenerAdapter {


    /**
     * find() searches anywhere in the URL, so a matching URL may carry a trailing path or query
     * string.
     */
    private static final Pattern LOG_MEDIA_KEY_PATTERN = Pattern.compile(
            "solvilix.native.app://feedback/log_media_key"
    );

    /**
     * Set in onPageCreated; notifyMediaKey needs it to be set before a token is delivered.
     */
    private BridgeWebView webView;
    private Subscription logUploadSubscription;
    /**
     * Reassigned on every retry, so it holds only the latest attempt, which is the one
     * onPageDestroyed cancels.
     */
    private Subscription mediaUploadSubscription;

    protected FeedbackWebListener(ActivityHost host) {
        super(host);
    }

    private void uploadFeedbackLog() {
        // The token request runs on an IO thread, and results come back on the main thread so
        // executeScript is called from the UI thread.
        logUploadSubscription = LogFileProvider.getInstance(host.getActivity()).fetchMediaToken("feedback-log", "zip")
                .subscribeOn(Schedulers.io())
                .observeOn(MainSchedulers.get())
                .subscribe(new Subscriber<MediaToken>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(MediaToken token) {
                        // The key is sent before the upload starts, so the page receives it
                        // whether or not the upload later succeeds.
                        notifyMediaKey(token.key);
                        uploadMedia(token, 0);
                    }
                });
    }


    private void notifyMediaKey(String key) {
        // The guard calls onAppGetMediaKey only if the page defined it, and the key is placed
        // inside single quotes in the script.
        webView.executeScript("(function() {"
                + "window.onAppGetMediaKey&&window.onAppGetMediaKey('" + key + "');"
                + "})();");
    }

    private void uploadMedia(MediaToken token, int retryCount) {
        final int retryLimit = 2;
        // Each failure calls back with retryCount + 1, so attempts 0, 1 and 2 run and a call with
        // 3 returns here.
        if (retryCount > retryLimit) {
            return;
        }
        mediaUploadSubscription = ServiceLocator.getInstance()
                .getService(LogFileService.class)
                .zipLogs(host.getActivity())
                .flatMap(new Func1<File, Observable<?>>() {
                    @Override
                    public Observable<?> call(File file) {
                        try {
                            // The upload runs synchronously inside flatMap on the IO thread; an
                            // exception is caught here, so the stream still completes and the
                            // retry is started from this catch instead of from onError.
                            AliYunClientUtil.uploadFile(host.getActivity(), token, file.getAbsolutePath());
                        } catch (Exception e) {
                            uploadMedia(token, retryCount + 1);
                        }
                        // Emits one null item only so the inner stream completes; the value is
                        // never read.
                        return Observable.just(null);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(new Subscriber<Object>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors raised while zipping the logs, or anywhere else in the chain,
                        // start the next attempt with the same token.
                        uploadMedia(token, retryCount + 1);
                    }

                    @Override
                    public void onNext(Object o) {

                    }
                });
    }

    @Override
    public boolean canHandleUrl(String url) {
        if (!LOG_MEDIA_KEY_PATTERN.matcher(url).find()) {
            return false;
        }

        LogFileService logFileService = ServiceLocator.getInstance().getService(LogFileService.class);
        // Claims the URL only when a LogFileService is registered, because uploadMedia depends on
        // it.
        return logFileService != null;
    }

    @Override
    public void onPageCreated(BridgeWebView webView, Bundle extra) {
        super.onPageCreated(webView, extra);
        this.webView = webView;
    }

    @Override
    public void onPageDestroyed() {
        // Unsubscribing stops a pending token result from reaching onNext once the page is gone.
        if (logUploadSubscription != null && !logUploadSubscription.isUnsubscribed()) {
            logUploadSubscription.unsubscribe();
        }
        if (mediaUploadSubscription != null && !mediaUploadSubscription.isUnsubscribed()) {
            mediaUploadSubscription.unsubscribe();
        }

        super.onPageDestroyed();
    }

    @Override
    public boolean handleUrl(String url) {
        if (canHandleUrl(url)) {
            // Each matching navigation starts a new chain and overwrites logUploadSubscription
            // without cancelling the previous one.
            uploadFeedbackLog();
            return true;
        } else {
            return super.handleUrl(url);
        }
    }
}
