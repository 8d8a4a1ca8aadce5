/*
 * Starts a JDK HttpServer on a free loopback port that serves fixed bytes. It checks that the
 * first model loader Glide's registry gives for an http Uri is HttpUriLoader, then downloads that
 * Uri through Glide and compares the file Glide returns with the served bytes. The server is
 * stopped in finally, even when an assert fails.
 */
package app.loader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Glide finds the app's module in the manifest and loads an http Uri through HttpUriLoader.
 */
@RunWith(RobolectricTestRunner.class)
public class LoaderGlideModuleTest {

    @Test
    public void httpUriIsLoadedThroughTheRegisteredLoader() throws Exception {
        // The body need not be a real image, because downloadOnly keeps the bytes as a file
        // without decoding them.
        byte[] body = "not really a picture".getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system choose a free port; it is read back through getAddress when the
        // Uri is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cover.png", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            Uri uri = Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/cover.png");

            assertTrue(Glide.get(context).getRegistry().getModelLoaders(uri).get(0) instanceof HttpUriLoader);

            FutureTarget<File> target = Glide.with(context).downloadOnly().load(uri).submit();
            // Up to 500 rounds of 10 ms, about 5 s. Each idles the Robolectric main looper so work
            // Glide posts there can run until the future is done.
            for (int i = 0; i < 500 && !target.isDone(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            // target.get() throws if the load failed, so a broken loader fails here rather than by
            // comparison.
            assertArrayEquals(body, Files.readAllBytes(target.get().toPath()));
        } finally {
            server.stop(0);
        }
    }
}
