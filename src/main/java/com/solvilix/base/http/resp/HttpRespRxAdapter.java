/*
 * Turns an Rx Subscriber into two callbacks: items go to onAdapterSuccess, errors are logged and
 * go to onAdapterFailure, and completion is ignored. The Subscriber methods are final, so
 * subclasses implement only these two.
 */
package com.solvilix.base.http.resp;

import logging.Logger;

import com.solvilix.base.http.log.SafeLogUtil;

import okhttp3.internal.http2.StreamResetException;

import rx.Subscriber;

public abstract class HttpRespRxAdapter<T> extends Subscriber<T> {
    @Override
    public final void onCompleted() {
        // noop
    }

    @Override
    public final void onError(Throwable e) {
        Logger.logError("HttpRespRxAdapter", e);
        // Only a StreamResetException is also reported remotely, and then by class name alone,
        // without its message.
        if (e instanceof StreamResetException) {
            SafeLogUtil.remoteLog("HttpRespError", "HttpRespRxAdapter - " + e.getClass().getName());
        }
        onAdapterFailure(e);
    }

    @Override
    public final void onNext(T t) {
        onAdapterSuccess(t);
    }

    /**
     * 成功
     */
    public abstract void onAdapterSuccess(T t);

    /**
     * 失败回调
     */
    public abstract void onAdapterFailure(Throwable e);
}
