/*
 * Builds an in-memory WAV tone, serves bytes from a loopback HTTP server that counts requests per
 * path, and polls a condition while moving Robolectric's main looper. The tone and server are
 * independent of each other, and runUntil lets both main-looper posts and other threads make
 * progress.
 */
package com.solvilix.tools.media;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * A short WAV tone and a loop that moves Robolectric's clock until a condition holds.
 */
final class MediaTestSupport {

    /**
     * 16-bit mono PCM at 8 kHz.
     */
    static byte[] wav(int millis) {
        // Sample count at 8000 per second: 100 ms gives 800 samples, 1600 data bytes and a
        // 1644-byte array once the 44-byte header is added.
        int samples = 8000 * millis / 1000;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVE".getBytes());
        // Format chunk: PCM tag 1, one channel, 8000 Hz, byte rate 16000 (8000 samples × 2 bytes),
        // block align 2, 16 bits per sample.
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            // A 440 Hz sine at amplitude 8000, well inside the signed 16-bit range.
            b.putShort((short) (Math.sin(i * 2 * Math.PI * 440 / 8000) * 8000));
        }
        return b.array();
    }

    /**
     * Serves the given bytes at /tone.wav (anything else is a 404) and counts the requests per path.
     */
    static final class ToneServer {
        final HttpServer server;
        /**
         * The handler runs on the server's thread while tests read counts from theirs, so the map
         * and counters are concurrent.
         */
        final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

        ToneServer(byte[] tone) throws IOException {
            // Port 0 lets the OS choose a free port, and url() reads the bound port back.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                // Counts every path, including paths that are answered with 404.
                hits.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
                if (path.equals("/tone.wav")) {
                    exchange.sendResponseHeaders(200, tone.length);
                    exchange.getResponseBody().write(tone);
                } else {
                    // A length of -1 sends the status with no body.
                    exchange.sendResponseHeaders(404, -1);
                }
                exchange.close();
            });
            server.start();
        }

        String url(String path) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }

        int hits(String path) {
            AtomicInteger n = hits.get(path);
            return n == null ? 0 : n.get();
        }
    }

    static boolean runUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            // Each round moves the looper clock by 10 ms and sleeps 2 ms of real time, so the loop
            // covers up to 15 s of looper time; the sleep gives other threads time to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
        // One last check after the final idle.
        return condition.getAsBoolean();
    }
}
