/*
 * Runs SkeletonApp's boot inside Robolectric's application lifecycle. The configured application
 * is a HotLoadApplication given TestDelegate's class name. The delegate builds a TestSkeleton when
 * the base context is attached and calls its onCreate, and the skeleton registers two Step
 * initializers. Every initializer phase and onCreated append to the shared LOG, so the tests
 * compare its order. Each test starts from the LOG left by application creation, which
 * onConfigureBootLoader clears first.
 */
package com.solvilix.biz.skeleton.boot;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.solvilix.biz.hotload.host.HotLoadApplication;
import com.solvilix.biz.hotload.host.HotLoadApplicationDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import startup.Initializer;

/**
 * Boots a SkeletonApp the way the host Application does and watches when each initializer step runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SkeletonAppTest.TestApplication.class)
public class SkeletonAppTest {

    /**
     * Static so steps, skeleton and tests share one record across the application Robolectric
     * creates for each test.
     */
    static final List<String> LOG = new ArrayList<>();

    public static class TestApplication extends HotLoadApplication {
        /**
         * Lets the tests reach the skeleton the delegate built, for example its BootLoaderConfig.
         */
        static TestSkeleton sSkeleton;

        public TestApplication() {
            // The delegate is passed by class name; TestDelegate declares the same six-parameter
            // constructor as its parent and passes each value through.
            super(TestDelegate.class.getName());
        }
    }

    public static class TestDelegate extends HotLoadApplicationDelegate {
        private TestSkeleton mSkeleton;

        public TestDelegate(Application application, int version, boolean installOnVersionUpgrade,
                            long bootApkModifyTimeOffset, long hotloadApkModifyTimeOffset, Intent bootLoadActivity) {
            super(application, version, installOnVersionUpgrade, bootApkModifyTimeOffset,
                    hotloadApkModifyTimeOffset, bootLoadActivity);
        }

        @Override
        public void onBaseContextAttached(Context context) {
            // The skeleton is made at attach time, so it already exists when application creation
            // reaches onCreate.
            mSkeleton = new TestSkeleton(getApplication());
            TestApplication.sSkeleton = mSkeleton;
        }

        @Override
        public void onCreate() {
            mSkeleton.onCreate();
        }
    }

    static class TestSkeleton extends SkeletonApp {
        BootLoaderConfig config;

        TestSkeleton(Application application) {
            super(application);
        }

        @Override
        protected void onConfigureBootLoader(Application application, BootLoaderConfig bootLoader) {
            config = bootLoader;
            // Clearing here restarts LOG at each skeleton's configuration; the third check relies
            // on this, since a second skeleton's run replaces the earlier entries.
            LOG.clear();
            bootLoader.add(new Step("a")).add(new Step("b"));
        }

        @Override
        protected void onCreated(Application application) {
            LOG.add("created");
        }
    }

    static class Step implements Initializer {
        private final String mName;

        Step(String name) {
            mName = name;
        }

        @Override
        public void init(Context context) {
            LOG.add("init " + mName);
        }

        @Override
        public void initWhenPrivacyAccepted(Context context) {
            LOG.add("privacy " + mName);
        }

        @Override
        public void initWhenOAIDReady(Context context, String oaid) {
            LOG.add("oaid " + mName + " " + oaid);
        }
    }

    @Test
    public void initRunsInOrderAndPrivacyWorkWaitsForTheFirstAgreement() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(Arrays.asList("init a", "init b", "created"), LOG);

        SkeletonBootHelper.getInstance().init(app);
        // The second init call adds nothing: the privacy work runs only on the first agreement, as
        // the expected list shows.
        SkeletonBootHelper.getInstance().init(app);
        assertEquals(Arrays.asList("init a", "init b", "created", "privacy a", "privacy b"), LOG);

        // a later start, with the agreement given before, runs the privacy work at once
        new TestSkeleton(app).onCreate();
        // The earlier entries are gone because configuration cleared LOG, and the privacy entries
        // now come before created.
        assertEquals(Arrays.asList("init a", "init b", "privacy a", "privacy b", "created"), LOG);
    }

    @Test
    public void oaidWorkRunsOnApplyOaidWithTheOaid() {
        Application app = RuntimeEnvironment.getApplication();
        // applyOaid passes the given id to each step's initWhenOAIDReady in registration order.
        TestApplication.sSkeleton.config.applyOaid(app, "oaid-1");
        assertEquals(Arrays.asList("init a", "init b", "created", "oaid a oaid-1", "oaid b oaid-1"), LOG);
    }
}
