package com.solvilix.biz.sharing.sdk.wechat;

import android.os.Bundle;

/**
 * WeChat share for one caller (tag). Results come back to the listeners; release ends its use.
 */
public interface WechatShareApi {

    boolean isInstalled();

    void restoreState(Bundle bundle);

    void saveState(Bundle bundle);

    void share(WechatShareData data);

    void shareMiniProgram(WechatShareMiniProgram data);

    void setShareListener(ShareListener listener);

    void setMiniProgramListener(MiniProgramShareListener listener);

    boolean supportsTimeline();

    void release();

    interface ShareListener {

        void onSuccess(WechatShareData data, boolean isFrd);

        void onCancel(WechatShareData data, boolean isFrd);

        void onFailure(WechatShareData data, boolean isFrd, int code, String message);

        /**
         * WeChat is not installed: nothing was sent.
         */
        void onError(WechatShareData data, boolean isFrd);
    }

    interface MiniProgramShareListener {

        void onSuccess(WechatShareMiniProgram data, boolean isFrd);

        void onCancel(WechatShareMiniProgram data, boolean isFrd);

        void onFailure(WechatShareMiniProgram data, boolean isFrd, int code, String message);
    }
}
