/*
 * Application entry point that passes a delegate class name to the hot-load host base; subclasses
 * can pass a different delegate class name.
 */
package com.velrator.goods.common;

import androidx.annotation.Keep;

import com.solvilix.biz.hotload.host.HotLoadApplication;

/**
 * 商品独立 App
 */
@Keep
public class GoodsApplication extends HotLoadApplication {

    public GoodsApplication() {
        super("com.velrator.goods.common.GoodsApplicationDelegate");
    }

    protected GoodsApplication(String applicationDelegateClassName) {
        super(applicationDelegateClassName);
    }
}
