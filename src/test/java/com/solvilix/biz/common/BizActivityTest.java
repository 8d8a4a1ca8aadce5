/*
 * Robolectric tests of the BizActivity base screen. A stream bound with bindUntilEvent(DESTROY)
 * must stay subscribed through pause and stop and be dropped on destroy. The progress dialog
 * opened by showProgressDialog must close again on dismissProgressDialog. handleCommonException
 * must return true and show a toast for a 404 response and for a network failure, but return false
 * for a 500. Each test builds its own Screen through setup, which runs create, start and resume.
 */
package com.solvilix.biz.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solvilix.base.http.exception.HttpRespException;
import com.solvilix.base.http.exception.NetworkRespException;
import com.trello.rxlifecycle.ActivityEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import rx.Subscription;
import rx.subjects.PublishSubject;

@RunWith(RobolectricTestRunner.class)
public class BizActivityTest {

    /**
     * An empty subclass gives Robolectric a public static activity class to build; it adds
     * nothing, so every behaviour checked belongs to BizActivity.
     */
    public static class Screen extends BizActivity {
    }

    @Test
    public void streamBoundToDestroyEndsWhenTheScreenIsDestroyed() {
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();
        PublishSubject<String> source = PublishSubject.create();
        Subscription subscription = source
                .compose(controller.get().<String>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe();

        // Pause and stop must not end a stream bound to DESTROY; only the destroy event does,
        // after which the subject has no observers left.
        controller.pause().stop();
        assertFalse(subscription.isUnsubscribed());
        controller.destroy();
        assertTrue(subscription.isUnsubscribed());
        assertFalse(source.hasObservers());
    }

    @Test
    public void progressDialogShowsAndHides() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();

        screen.showProgressDialog("loading");
        // The latest dialog Robolectric recorded is the one showProgressDialog opened; the
        // reference is kept so the same dialog is checked after dismissal.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        screen.dismissProgressDialog();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void commonExceptionsAreHandledAndOthersLeftToTheCaller() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();

        assertTrue(screen.handleCommonException(new HttpRespException(404, "not found")));
        assertEquals("服务器开小差了，请稍后再试", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.handleCommonException(new NetworkRespException("offline")));
        assertEquals("网络不给力，请检查网络", ShadowToast.getTextOfLatestToast());
        // A 500 is not among the handled cases, so false leaves it to the caller; the test does
        // not check whether a toast appeared.
        assertFalse(screen.handleCommonException(new HttpRespException(500, "boom")));
    }
}
