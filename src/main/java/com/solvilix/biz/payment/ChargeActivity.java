/*
 * Only sets its layout. Other code opens it with the explicit Intent from createIntent, and it
 * gets BizActivity's lifecycle stream and home behaviour.
 */
package com.solvilix.biz.payment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solvilix.biz.common.BizActivity;

import app.res3.LayoutIds;

/**
 * The coins charge screen, opened by a /coins/charge link.
 */
public class ChargeActivity extends BizActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, ChargeActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.biz_payment_activity_charge);
    }
}
