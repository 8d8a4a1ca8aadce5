package com.solvilix.biz.sharing.plugin.wechat;

/**
 * Sent to WeChat as a request's transaction (JSON) and read back from its response: uuid picks the
 * receiver, action 1 login, 2 share, 3 mini program; isFrd true for a chat, false for Moments.
 */
public class WechatTransaction {
    public String uuid;
    public int action;
    public boolean isFrd;
}
