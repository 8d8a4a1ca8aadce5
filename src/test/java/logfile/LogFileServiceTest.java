/*
 * Checks that the log-zipping service packs every file under the app's log folder, nested folders
 * included, into one zip with unchanged contents. The test writes one line through Logger and one
 * file by hand, then blocks on the zip result. It reads each entry back into a name-to-text map
 * for the assertions.
 */
package logfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import logging.Logger;

@RunWith(RobolectricTestRunner.class)
public class LogFileServiceTest {

    /** Every file of the log folder, sub-folders included, goes into the zip with its content. */
    @Test
    public void zipsTheAppsLogFiles() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File logDir = LogFileService.getLogDir(context);
        // This line is expected to land in app.log in the log folder; only its end is checked,
        // since the line begins with a prefix the test does not fix.
        Logger.info("Home", "started");
        // A nested path shows that sub-folders are zipped under their relative names, here
        // net/http.log.
        write(new File(logDir, "net/http.log"), "GET /home 200");

        // toBlocking().single() waits for the one file the observable emits, so the entries are
        // read only after zipping ends; it fails if none or more than one is emitted.
        File zip = new LogFileService().zipLogs(context).toBlocking().single();

        Map<String, String> entries = new TreeMap<>();
        try (ZipFile zipFile = new ZipFile(zip)) {
            for (ZipEntry entry : java.util.Collections.list(zipFile.entries())) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                zipFile.getInputStream(entry).transferTo(out);
                entries.put(entry.getName(), out.toString(StandardCharsets.UTF_8.name()));
            }
        }
        // Exactly two entries, so any other file left in the log folder would fail this count.
        assertEquals(2, entries.size());
        assertTrue(entries.get("app.log").endsWith(" I/Home: started\n"));
        assertEquals("GET /home 200", entries.get("net/http.log"));
    }

    /**
     * Parent folders are made first because FileOutputStream fails on a missing folder; the text
     * is written as UTF-8 with no trailing newline, which is why the entry is compared exactly.
     */
    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
