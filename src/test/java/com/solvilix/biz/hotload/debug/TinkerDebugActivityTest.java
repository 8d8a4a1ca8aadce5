/*
 * Runs the hot-patch flow end to end under Robolectric. A small file written to the cache
 * directory is handed to TinkerInstaller, and the library starts HotLoadResultService with the
 * result. Because Robolectric only records started services, the test runs that service by hand.
 * The first test drives the flow through TinkerDebugActivity's input, load and clean controls. The
 * second stores PatchInfo, installs directly and checks that HotLoadChecker asks for a restart,
 * which HotLoadActivity carries out by broadcasting the runtime command. Results are read from the
 * application's recorded broadcasts.
 */
package com.solvilix.biz.hotload.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.solvilix.biz.hotload.service.HotLoadResultService;
import com.tencent.tinker.lib.tinker.TinkerInstaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import com.solvilix.biz.hotload.ui.HotLoadActivity;

import hotload.HotLoadChecker;
import hotpatch.HotLoadUtils;
import hotpatch.IdRes;

@RunWith(RobolectricTestRunner.class)
public class TinkerDebugActivityTest {

    /**
     * A typed patch path goes to the patch library; its result service deletes the raw file and
     * broadcasts a successful install; "clean" removes the kept patch.
     */
    @Test
    public void loadsATypedPatchAndCleansIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The file holds only a few bytes, and the test still expects the install to succeed with
        // it.
        File patch = new File(app.getCacheDir(), "patch-debug.apk");
        try (FileOutputStream out = new FileOutputStream(patch)) {
            out.write("patch".getBytes(StandardCharsets.UTF_8));
        }
        // as host.HostInitializer does at start
        TinkerInstaller.install(app, HotLoadResultService.class);

        TinkerDebugActivity activity = Robolectric.buildActivity(TinkerDebugActivity.class).setup().get();
        ((EditText) activity.findViewById(IdRes.input)).setText(patch.getPath());
        activity.findViewById(IdRes.load_patch).performClick();

        // Robolectric records started services without running them, so the result intent is taken
        // from the shadow and passed through the service's handleIntent explicitly.
        Intent result = shadowOf(app).getNextStartedService();
        assertNotNull(result);
        Robolectric.buildIntentService(HotLoadResultService.class, result).create().handleIntent();

        Intent installed = null;
        // The result action is the package name followed by ACTION_INSTALL_RESULT; the loop keeps
        // the last matching broadcast.
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            if ((app.getPackageName() + HotLoadUtils.ACTION_INSTALL_RESULT).equals(broadcast.getAction())) {
                installed = broadcast;
            }
        }
        assertNotNull(installed);
        assertTrue(installed.getBooleanExtra("success", false));
        // After a successful install the raw file is deleted and one entry remains in the patch
        // directory, which the clean control then empties.
        assertFalse(patch.exists());
        assertEquals(1, TinkerInstaller.getPatchDirectory(app).list().length);

        activity.findViewById(IdRes.clean_patch).performClick();
        assertEquals(0, TinkerInstaller.getPatchDirectory(app).list().length);
    }

    /**
     * A patch the server offered and the library installed makes the next start restart once
     * through HotLoadActivity, which sends the runtime's restart command.
     */
    @Test
    public void installedPatchRestartsTheAppOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File patch = new File(app.getCacheDir(), "patch-p7.apk");
        try (FileOutputStream out = new FileOutputStream(patch)) {
            out.write("p7".getBytes(StandardCharsets.UTF_8));
        }
        HotLoadUtils.PatchInfo info = new HotLoadUtils.PatchInfo();
        info.app = app.getPackageName();
        info.flavor = "stable64";
        info.id = "p7";
        info.version = "1.0";
        HotLoadUtils.setPatchInfo(app, info);
        TinkerInstaller.install(app, HotLoadResultService.class);
        // onReceiveUpgradePatch installs the file directly, without the debug screen; the
        // resulting service intent is again run by hand.
        TinkerInstaller.onReceiveUpgradePatch(app, patch.getPath());
        Robolectric.buildIntentService(HotLoadResultService.class, shadowOf(app).getNextStartedService())
                .create().handleIntent();

        // A plain activity stands for the first screen; needHotLoad reports true while the
        // installed patch awaits its restart.
        android.app.Activity splash = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        assertTrue(HotLoadChecker.needHotLoad(splash));

        Robolectric.buildActivity(HotLoadActivity.class).setup();
        // Launching HotLoadActivity clears the pending restart, so the check turns false, and it
        // broadcasts the package name plus .runtime.cmd with cmd set to 1.
        assertFalse(HotLoadChecker.needHotLoad(splash));
        Intent restart = null;
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            if ((app.getPackageName() + ".runtime.cmd").equals(broadcast.getAction())) {
                restart = broadcast;
            }
        }
        assertNotNull(restart);
        assertEquals(1, restart.getIntExtra("cmd", 0));
    }
}
