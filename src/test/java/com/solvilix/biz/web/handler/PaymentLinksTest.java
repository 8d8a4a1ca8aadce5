/*
 * Drives payment links through a page hosted in TestBizActivity with NativeListener and checks
 * what each link produces: a confirmation dialog, a started activity, or a channel result
 * broadcast. The pay test needs the full setup before opening its link: networking aimed at a
 * local ApiServer, then modules, common services and routes. The other two tests only register
 * routes. The pay result comes back as a ChannelResultEvent broadcast, so that test keeps idling
 * the main looper until one arrives. The server sits in a field so tearDown can stop it.
 */
package com.solvilix.biz.web.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.solvilix.base.http.NetworkInitializer;
import com.solvilix.base.http.SBClient;
import com.solvilix.biz.payment.ChargeActivity;
import com.solvilix.biz.web.BayWebViewActivity;
import com.solvilix.biz.web.WebViewIntentBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import events.ChannelResultEvent;
import com.solvilix.biz.common.CommonInitializer;
import com.velrator.goods.common.ModuleInitializer;

import route.RouteInitializer;
import server.ApiServer;

/**
 * Payment links as a page opens them (NativeListener, LinkDispatcher with the routes
 * RouteInitializer adds): the pay link's dialog pays through the server's order and the Alipay SDK
 * (no Alipay app here, so the SDK answers not paid); the charge and order links open their screens.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentLinksTest {

    private ApiServer server;

    @After
    public void tearDown() {
        // The two route-only tests never start a server, so the field is still null when they
        // finish.
        if (server != null) server.stop();
    }

    @Test
    public void payLinkShowsNameAndAmountAndAlipayAnswersNotPaid() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        server = ApiServer.start();
        // Set before the network setup so the order request reaches this server, whose stored
        // orders are checked below.
        SBClient.BASE_API_V3_URL = server.getBaseUrl();
        new NetworkInitializer(NetworkInitializer.Companion.createDefaultNetworkConfig().setIPv4First(),
                context.getPackageName()).init(context);
        // as the boot registers the payment service and the Alipay handler
        new ModuleInitializer().init(context);
        new CommonInitializer().init(context);
        new RouteInitializer().init(context);
        List<String> results = new ArrayList<>();
        // Results only fill while the loop below idles the main looper, where the broadcast is
        // delivered.
        ChannelResultEvent.register(context, new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                results.add(new ChannelResultEvent(intent).result);
            }
        });
        TestPage p = new TestPage(TestBizActivity.class, new Intent(), NativeListener.class);

        // The whole query is percent-encoded into one string after "?", so the handler must decode
        // it to find name Coins, amount 6.00 and product_id 42.
        assertTrue(p.open("shanbay.native.app://pay/?name%3DCoins%26amount%3D6.00%26product_id%3D42"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Coins", shadowOf(dialog).getTitle().toString());
        // The amount is shown with a yuan sign in front: 6.00 becomes ¥6.00.
        assertEquals("¥6.00", shadowOf(dialog).getMessage().toString());

        // Confirming starts the payment: the server creates an order and the SDK is asked to pay
        // it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls at most 300 times with 50 ms sleeps, about 15 seconds in all, and stops as soon as
        // one result has arrived.
        for (int i = 0; i < 300 && results.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("fail", results.get(0));
        // The first order the server creates has id "1"; it keeps the product_id taken from the
        // link.
        assertEquals("unpaid", server.getPayments().getOrders().get("1").get("status").getAsString());
        assertEquals("42", server.getPayments().getOrders().get("1").get("product_id").getAsString());
        // the SDK's memo is shown on the page
        assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
    }

    @Test
    public void payLinkWithoutAmountShowsNoDialog() {
        // No server or network setup is needed, because no dialog means no order request is made.
        new RouteInitializer().init(ApplicationProvider.getApplicationContext());
        TestPage p = new TestPage(TestBizActivity.class, new Intent(), NativeListener.class);

        assertTrue(p.open("shanbay.native.app://pay/?name%3DCoins"));
        // The link is still consumed, since open returned true, but a missing amount means no
        // dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void chargeAndOrderLinksOpenTheirScreens() {
        new RouteInitializer().init(ApplicationProvider.getApplicationContext());
        TestPage p = new TestPage(TestBizActivity.class, new Intent(), NativeListener.class);

        // An https storefront address is intercepted too: the /coins/charge route starts
        // ChargeActivity instead of loading the page.
        assertTrue(p.open("https://web.storefront.example/coins/charge"));
        Intent charge = shadowOf(p.activity).getNextStartedActivity();
        assertEquals(ChargeActivity.class.getName(), charge.getComponent().getClassName());
        // Launching the captured intent confirms that ChargeActivity can start from exactly what
        // the link produced.
        Robolectric.buildActivity(ChargeActivity.class, charge).setup();

        // The order id 77 and the query are moved into the storefront's goods-next payment page,
        // which is opened in BayWebViewActivity through EXTRA_URL.
        assertTrue(p.open("shanbay.native.app://oc/77/?payment_info=abc"));
        Intent order = shadowOf(p.activity).getNextStartedActivity();
        assertEquals(BayWebViewActivity.class.getName(), order.getComponent().getClassName());
        assertEquals("https://web.storefront.example/goods-next/orders/77/payment?payment_info=abc",
                order.getStringExtra(WebViewIntentBuilder.EXTRA_URL));
    }
}
