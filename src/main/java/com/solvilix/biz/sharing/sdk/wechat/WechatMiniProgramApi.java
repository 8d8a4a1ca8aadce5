package com.solvilix.biz.sharing.sdk.wechat;

/**
 * Opens a WeChat mini program.
 */
public interface WechatMiniProgramApi {

    /**
     * @param appId the mini program's original id
     * @param type  0 release, 1 test, 2 preview
     * @return whether the request was sent
     */
    boolean launchMiniProgram(String appId, int type, String path);
}
