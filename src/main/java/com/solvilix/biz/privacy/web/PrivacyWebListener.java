package com.solvilix.biz.privacy.web;

import com.solvilix.biz.app.sdk.home.user.privacy.PrivacySettingsActivity;
import com.solvilix.lib.runtime.ui.Renderable;

import deeplink.UrlHandler;

import java.util.regex.Pattern;

/**
 * Opens the privacy settings screen for a page's native privacy link, the way the other native
 * routes (solvilix.native.app://name/) are opened.
 */
public class PrivacyWebListener extends UrlHandler {

    private static final Pattern PRIVACY_PATTERN = Pattern.compile("^solvilix.native.app://privacy/?$");

    @Override
    public boolean canHandle(Renderable renderable, String url) {
        return url != null && PRIVACY_PATTERN.matcher(url).find();
    }

    @Override
    public boolean handle(Renderable renderable, String url) {
        if (!canHandle(renderable, url)) {
            return false;
        }
        renderable.startActivity(PrivacySettingsActivity.createIntent(renderable.getContext()));
        return true;
    }
}
