/*
 * Computes the MD5 checksum of a file as a 32-character lowercase hex string. md5 streams the file
 * through a MessageDigest in 1024-byte chunks and passes the 16-byte digest to toHex. The stream
 * is closed in a finally block, so it is also released when a read throws.
 */
package checksum;

import androidx.annotation.RestrictTo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import ioutils.CloseUtils;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class Md5Util {

    private static final char HEX_DIGITS[] = {'0', '1', '2', '3', '4',
            '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    public static String md5(File file) throws NoSuchAlgorithmException, IOException {
        MessageDigest messagedigest = MessageDigest.getInstance("MD5");
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            byte buf[] = new byte[1024];
            int n = -1;
            // read returns -1 only at end of file, and n can be smaller than the buffer, so only
            // the first n bytes are fed to the digest.
            while ((n = in.read(buf)) != -1) {
                messagedigest.update(buf, 0, n);
            }
            return toHex(messagedigest.digest());
        } finally {
            CloseUtils.closeQuietly(in);
        }
    }

    /**
     * Assumes exactly 16 input bytes, as an MD5 digest has, and writes two hex chars per byte.
     * Example: byte 0xAB (-85) gives (b >>> 4) & 0xf = 0xA and b & 0xf = 0xB, so "ab".
     */
    private static String toHex(byte[] bytes) {
        char[] chars = new char[32];
        int k = 0;
        for (int i = 0; i < 16; i++) {
            byte b = bytes[i];
            // The byte is widened to int with its sign before the shift, so the mask is what keeps
            // only the high nibble for negative bytes.
            chars[k++] = HEX_DIGITS[b >>> 4 & 0xf];
            chars[k++] = HEX_DIGITS[b & 0xf];
        }
        return new String(chars);
    }
}
