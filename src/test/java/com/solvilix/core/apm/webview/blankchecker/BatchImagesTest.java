/*
 * Checks the batch pass of the vertical-line blank checker over a folder of screenshots. PNG files
 * are judged one by one and moved into is_blank or is_not_blank, and other files are left alone.
 * The test writes a white PNG and one with a dark block into the result folder. It starts the run
 * with a callback that records each processed name and the final report, then pumps the main
 * looper until the report arrives. Native graphics mode makes the bitmaps really drawn and
 * encoded. The processed names come case-insensitively sorted, so page.PNG comes before White.png.
 */
package com.solvilix.core.apm.webview.blankchecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BatchImagesTest {

    /**
     * Writes a 120 by 80 PNG at full quality. The image is plain white, or has a black rectangle
     * from x 0 to 60 and y 10 to 30 when drawn is true.
     */
    private static void writePng(File file, boolean drawn) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        if (drawn) {
            // a dark title bar across the left half: the sampled lines no longer agree
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            new Canvas(bitmap).drawRect(0, 10, 60, 30, paint);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void sortsFolderIntoBlankAndNotBlank() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        File dir = VerticalLineCheckerTestUtils.resultDir(context);
        // mkdirs must create the folder here, so the folder must not exist before the test.
        assertTrue(dir.mkdirs());
        writePng(new File(dir, "White.png"), false);
        // The upper-case extension still counts as an image, as the total of 2 below shows.
        writePng(new File(dir, "page.PNG"), true);
        // A non-image file. It is not counted in the report and stays where it is.
        new File(dir, "notes.txt").createNewFile();

        final List<String> processed = new ArrayList<>();
        final VerticalLineCheckerTestUtils.Report[] report = new VerticalLineCheckerTestUtils.Report[1];
        assertTrue(VerticalLineCheckerTestUtils.start(context, new VerticalLineCheckerTestUtils.Callback() {
            @Override
            public void onFileProcessed(String fileName) {
                processed.add(fileName);
            }

            @Override
            public void onComplete(VerticalLineCheckerTestUtils.Report r) {
                report[0] = r;
            }
        }));
        // Up to 200 rounds of 20 ms, about 4 s, for onComplete to fill the report slot.
        for (int i = 0; i < 200 && report[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        // Two images are counted, and the text file is skipped.
        assertEquals(2, report[0].getTotalFiles());
        assertEquals(1, report[0].getBlankCount());
        assertEquals(1, report[0].getNonBlankCount());
        assertEquals(0, report[0].getFails());
        // sorted by name ignoring case
        assertEquals("page.PNG", processed.get(0));
        // Each image moves to the subfolder for its verdict and keeps its file name.
        assertTrue(new File(dir, "is_blank/White.png").exists());
        assertTrue(new File(dir, "is_not_blank/page.PNG").exists());
        assertTrue(new File(dir, "notes.txt").exists());
        // The running flag can still be set just after onComplete. The test waits up to 1 s for it
        // to clear before requiring that the run has ended.
        for (int i = 0; i < 100 && VerticalLineCheckerTestUtils.running.get(); i++) {
            Thread.sleep(10);
        }
        assertFalse(VerticalLineCheckerTestUtils.running.get());
    }
}
