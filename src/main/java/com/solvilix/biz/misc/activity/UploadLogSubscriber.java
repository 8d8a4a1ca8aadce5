/*
 * Shows a toast for each uploaded key and one with the error's message on failure. Completion on
 * its own shows nothing.
 */
package com.solvilix.biz.misc.activity;

import com.solvilix.biz.common.BizActivity;

import rx.Subscriber;

/**
 * Tells the debug panel's user how the local-log upload ended.
 */
class UploadLogSubscriber extends Subscriber<String> {

    private final BizActivity activity;

    UploadLogSubscriber(BizActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        activity.showToast("本地日志上传失败: " + e.getMessage());
    }

    @Override
    public void onNext(String key) {
        activity.showToast("本地日志已上传: " + key);
    }
}
