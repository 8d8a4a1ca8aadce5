package util.io;

import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;

import org.apache.commons.lang.StringUtils;

public class FileUtils {

    /**
     * Closes a <code>Reader</code> unconditionally.
     * <p>
     * Equivalent to {@link Reader#close()}, except any exceptions will be ignored.
     *
     * @param reader the Reader to close, may be null or already closed
     */
    public static void closeQuietly(final Reader reader) {
        try {
            if (reader != null) {
                reader.close();
            }
        } catch (final IOException e) { // NOPMD
            // ignore
        }
    }
    
    /**
     * 文件是否存在
     * 
     * @param filePath
     *            文件路径
     * @return 若文件存在返回true
     */
    public static boolean fileExists(String filePath) {
        // Null, empty or whitespace-only paths count as missing.
        if (StringUtils.isBlank(filePath)) {
            return false;
        }

        File file = new File(filePath);
        // A directory returns false even though it exists.
        if (file.exists() && file.isFile()) {
            return true;
        }
        return false;
    }

    /**
     * 读取文本文件内容，返回读取的文本
     * 
     * @param filePath
     *            文件路径
     * @return 读取到的内容
     */
    public static String readText(String filePath) {

        // Returns null for a missing file and for a read error alike, so callers cannot tell the
        // two apart.
        if (!util.io.FileUtils.fileExists(filePath)) {
            return null;
        }

        FileReader in = null;
        try {
            StringBuilder sb = new StringBuilder();

            in = new FileReader(filePath);
            char[] cb = new char[512];
            // read returns -1 at end of file; each pass appends only the len chars actually
            // filled.
            for (int len = 0; (len = in.read(cb)) != -1;) {
                sb.append(cb, 0, len);
            }
            return sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including when opening failed and in is still null.
            util.io.FileUtils.closeQuietly(in);
        }
        return null;
    }

    /**
     * Closes anything closeable unconditionally; null and close errors are ignored.
     */
    public static void closeQuietly(final Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (final IOException e) { // NOPMD
            // ignore
        }
    }

    /**
     * 写入文本文件（覆盖），成功返回 true
     */
    public static boolean writeStringToFile(String filePath, String content) {
        FileWriter out = null;
        try {
            out = new FileWriter(filePath);
            out.write(content == null ? "" : content);
            out.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(out);
        }
    }

}
