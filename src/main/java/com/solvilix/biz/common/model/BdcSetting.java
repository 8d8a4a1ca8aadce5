package com.solvilix.biz.common.model;

/**
 * The user's word settings as cached JSON (snake_case keys): the auto-play pronunciation
 * ("美音", "英音" or "关闭发音") and whether Chinese definitions show.
 */
public class BdcSetting {
    public String autoPlayMode;
    public boolean cnDefinitionStatus;
}
