/*
 * Writes a minimal APK-shaped file whose signing block carries a channel entry and checks that the
 * boot's ChannelInitializer reads the channel from the app's source file. With no stamp the
 * channel is "exampleapp-channel". After sourceDir points at the stamped file and AppIdentity is
 * reset, both AppIdentity and WalleChannelService give "xiaomi-channel".
 */
package analytics;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.solvilix.base.http.WalleChannelService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import identity.AppIdentity;

@RunWith(RobolectricTestRunner.class)
public class ChannelInitializerTest {

    /** A package whose APK Signing Block carries Walle's channel entry, then an empty central directory. */
    private static File stampedPackage(String channelJson) throws Exception {
        byte[] value = channelJson.getBytes(StandardCharsets.UTF_8);
        // A single ID-value pair: an 8-byte length, a 4-byte ID, then the value. For
        // {"channel":"xiaomi"}, which is 20 bytes, that is 32.
        int pairs = 8 + 4 + value.length;
        // The block size counts the pairs, the trailing 8-byte size copy and the 16-byte magic
        // string: 32 + 24 = 56.
        long blockSize = pairs + 24;
        // The buffer holds 16 leading bytes, the block's leading 8-byte size field (not counted in
        // blockSize), the block and a 22-byte zip end record: 16 + 8 + 56 + 22 = 102 bytes.
        ByteBuffer b = ByteBuffer.allocate(16 + (int) blockSize + 8 + 22).order(ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[16]); // stands for the zip entries
        // The pair's length counts its ID and value only: 4 + 20 = 24.
        b.putLong(blockSize).putLong(4 + value.length).putInt(0x71777777).put(value);
        b.putLong(blockSize).put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        // The block ends here (offset 80 in the example). That offset is written as the
        // central-directory start, so the signing block sits directly before an empty central
        // directory, which is where APK readers look for it.
        int centralDirectory = b.position();
        b.putInt(0x06054b50).putShort((short) 0).putShort((short) 0).putShort((short) 0).putShort((short) 0)
                .putInt(0).putInt(centralDirectory).putShort((short) 0);
        File apk = File.createTempFile("goods", ".apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(b.array());
        }
        return apk;
    }

    @After
    public void tearDown() {
        // the boot channel is process-wide: later tests start from none
        AppIdentity.initChannel(null);
    }

    @Test
    public void bootFixesTheChannelThePackageWasStampedWith() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        // The channel is cleared first, so a value fixed by an earlier test cannot decide this
        // result.
        AppIdentity.initChannel(null);
        new ChannelInitializer("stable64").init(context);
        assertEquals("exampleapp-channel", AppIdentity.getChannel(context));

        context.getApplicationInfo().sourceDir = stampedPackage("{\"channel\":\"xiaomi\"}").getPath();
        // Cleared again so the second init reads the stamped file instead of keeping
        // "exampleapp-channel".
        AppIdentity.initChannel(null);
        new ChannelInitializer("stable64").init(context);
        assertEquals("xiaomi-channel", AppIdentity.getChannel(context));
        assertEquals("xiaomi-channel", WalleChannelService.getChannel(context));
    }
}
