package com.solvilix.biz.web.handler.link;

import android.content.Context;

import startup.Initializer;

/**
 * Once the privacy agreement is accepted, fetches the external-link white list (at most once a
 * day; ExternalLinkManager keeps it).
 */
public class LinkHandlerInitializer implements Initializer {

    @Override
    public void initWhenPrivacyAccepted(Context context) {
        ExternalLinkManager.getInstance(context).fetchWhiteList();
    }
}
