package com.velrator.goods.common;

import android.content.Context;

import app.web.config.AgreementUrlHolder;
import startup.Initializer;

/**
 * Points the app's user-agreement links at the goods user agreement.
 */
public class AgreementInitializer implements Initializer {

    static final String USER_AGREEMENT_URL = "https://web.example/goods-next/user-agreement";

    @Override
    public void init(Context context) {
        AgreementUrlHolder.setUrlProvider(() -> USER_AGREEMENT_URL);
    }
}
