/*
 * Tests WXEntryActivity with intents built by the WeChat SDK's own sender. answerFromWechat writes
 * a response into a bundle, sends it through MMessageActV2 to this app's package, takes the
 * started activity intent from the application's shadow and adds the token extra. Each test then
 * builds the activity from that intent. A share response whose transaction carries a tag must be
 * rebroadcast locally on an action built from that tag, and the screen must finish.
 */
package com.velrator.goods.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.core.app.ApplicationProvider;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * WeChat's answer to a share reaches WXEntryActivity as the SDK's message intent; it becomes the
 * in-app broadcast the share object with that tag listens on, and the screen closes.
 */
@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    @Test
    public void shareResponseIsBroadcastAndScreenFinishes() {
        Application app = ApplicationProvider.getApplicationContext();
        List<Intent> received = new ArrayList<>();
        // The action listened on is the receiver prefix followed by the tag that the transaction's
        // uuid begins with.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("com.solvilix.bay.lib.sns.wechat.sdk.receiver" + "webview_share_v2_wx_sharing"));

        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = 0;
        // The uuid holds the tag, then # and a number; the whole transaction string must come back
        // unchanged in the broadcast.
        resp.transaction = "{\"uuid\":\"webview_share_v2_wx_sharing#1234\",\"action\":2,\"isFrd\":false}";
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class, answerFromWechat(app, resp)).create().get();
        // LocalBroadcastManager delivers through the main looper, so the looper is idled before
        // the received intents are counted.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, received.size());
        // -1 is only the fallback, so a missing resp_code extra fails this check.
        assertEquals(0, received.get(0).getIntExtra("resp_code", -1));
        assertEquals(resp.transaction, received.get(0).getStringExtra("resp_transaction"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void answerWithoutTransactionOnlyFinishes() {
        Application app = ApplicationProvider.getApplicationContext();
        WXLaunchMiniProgram.Resp resp = new WXLaunchMiniProgram.Resp();
        resp.errCode = 0;
        // A mini program response carries no transaction, and the test checks only that the screen
        // finishes.
        resp.extMsg = "from mini program";

        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class, answerFromWechat(app, resp)).create().get();

        assertTrue(activity.isFinishing());
    }

    /** The intent the WeChat app starts WXEntryActivity with to answer, made by the SDK's own sender. */
    public static Intent answerFromWechat(Application app, BaseResp resp) {
        Bundle bundle = new Bundle();
        // toBundle writes the response's fields into the bundle the message carries.
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
        args.bundle = bundle;
        // send starts an activity from the application, which Robolectric records instead of
        // launching.
        MMessageActV2.send(app, args);
        Intent fromWechat = shadowOf(app).getNextStartedActivity();
        // The token key extra is added after send, on the recorded intent the activity is built
        // from.
        fromWechat.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        return fromWechat;
    }
}
