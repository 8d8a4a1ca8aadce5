/*
 * Starts an ApiServer, points both base URLs at it and registers a LogFileService, then writes one
 * log line and opens the log_media_key bridge URL. The test reads the key from the script the page
 * receives, waits until an object appears under that key in the server's object store, and unzips
 * it to find the logged line.
 */
package com.solvilix.biz.web.handler;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.test.core.app.ApplicationProvider;

import com.solvilix.base.http.SBClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import logfile.LogFileService;
import logging.Logger;
import server.ApiServer;
import service.ServiceLocator;

/**
 * The feedback page asks for a log media key: it gets the key of a media token from the
 * stand-in, and the zipped logs land in the stand-in's object store under that key.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackJobsTest {

    private ApiServer server;
    private final Application app = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        // Both base URLs point at the same server, so the key request and the upload reach it
        // whichever base they use.
        SBClient.BASE_API_URL = server.getBaseUrl();
        SBClient.BASE_API_V3_URL = server.getBaseUrl();
        // as the app's start registers its services
        ServiceLocator.getInstance().register(LogFileService.class, new LogFileService());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void logMediaKeyThenTheZippedLogsAreUploaded() throws Exception {
        // The line is logged before the page asks, so it is already in the logs that get zipped.
        Logger.info("Pay", "order 7 paid");
        TestPage p = new TestPage(FeedbackWebListener.class);

        assertTrue(p.open("solvilix.native.app://feedback/log_media_key"));
        // The key reaches the page asynchronously, so the test waits for the script.
        PageToolsJobsTest.waitFor(() -> p.lastScript() != null);
        // The pattern captures the text between the single quotes:
        // window.onAppGetMediaKey('feedback-log/a.zip') yields feedback-log/a.zip.
        Matcher m = Pattern.compile("window\\.onAppGetMediaKey\\('([^']+)'\\)").matcher(p.lastScript());
        assertTrue(p.lastScript(), m.find());
        String key = m.group(1);
        assertTrue(key, key.startsWith("feedback-log/") && key.endsWith(".zip"));

        // The upload can still be running after the key is delivered, so the test waits again,
        // this time for the stored object.
        PageToolsJobsTest.waitFor(() -> server.getObjects().getObject(key) != null);
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(server.getObjects().getObject(key)))) {
            // Only the first zip entry is read; the line appears with the level letter and tag in
            // front of it.
            ZipEntry entry = zip.getNextEntry();
            assertNotNull(entry);
            assertTrue(new String(zip.readAllBytes(), StandardCharsets.UTF_8).contains(" I/Pay: order 7 paid\n"));
        }
    }
}
