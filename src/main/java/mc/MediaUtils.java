package mc;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Process-wide settings and helpers of the media players. {@link #init} is called by every
 * {@code MediaPlayer} made, so the cache root is known before an item is played.
 */
public final class MediaUtils {

    private static volatile File cacheRoot;
    private static volatile boolean debug;
    private static volatile boolean compatMode;

    public static void init(Context context) {
        if (cacheRoot == null) {
            cacheRoot = new File(context.getApplicationContext().getCacheDir(), "media");
        }
    }

    public static boolean isDebug() {
        return debug;
    }

    public static void setDebug(boolean enabled) {
        debug = enabled;
    }

    /**
     * Compat mode plays through the system player instead of ExoPlayer; read by each new
     * {@code PlayerOptions}.
     */
    public static boolean isCompatMode() {
        return compatMode;
    }

    public static void setCompatMode(boolean enabled) {
        compatMode = enabled;
    }

    /**
     * The cache folder of one item: {@code <cache>/media/<dirName>/<md5 of key>}.
     */
    public static File getCacheDir(String key, String dirName) {
        return new File(new File(cacheRoot, dirName), md5(key));
    }

    /**
     * A Uri without a scheme, or with {@code file}, names a file on the device.
     */
    public static boolean isLocalFileUri(Uri uri) {
        String scheme = uri.getScheme();
        return scheme == null || "file".equals(scheme);
    }

    private static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
