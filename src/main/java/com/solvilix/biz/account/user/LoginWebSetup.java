/*
 * Wires the login web flow into shared registries: registerHandlers adds the review-progress link
 * handler to LinkDispatcher, and registerListeners registers three listener classes with
 * DefaultWebViewListener, passing classes rather than instances.
 */
package com.solvilix.biz.account.user;

import com.solvilix.biz.common.utils.LinkDispatcher;
import com.solvilix.biz.web.handler.DefaultWebViewListener;
import com.solvilix.biz.web.handler.OneStepBindPhoneListener;
import com.solvilix.biz.web.handler.SessionListener;
import com.solvilix.biz.web.handler.SmsListener;

public class LoginWebSetup {

    public void registerHandlers() {
        LinkDispatcher.addHandler(new ReviewProgressWebHandler());
    }

    public void registerListeners() {
        DefaultWebViewListener.registerListener(SessionListener.class);
        DefaultWebViewListener.registerListener(SmsListener.class);
        DefaultWebViewListener.registerListener(OneStepBindPhoneListener.class);
    }
}
