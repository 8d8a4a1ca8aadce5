package com.solvilix.base.http;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * Download-then-rename helper: a file is written under a unique temporary name and renamed to its
 * final name in one step, so readers never see a half-written file.
 */
public class FileLock {

  private static final Object LOCK = new Object();

  public static String getTmpFileName() {
    return "tmp_" + UUID.randomUUID().toString() + ".tmp";
  }

  public static void rename(File tmpFile, File target) throws IOException {
    synchronized (LOCK) {
      if (tmpFile.renameTo(target)) {
        return;
      }
      File backup = new File(target.getPath() + "." + getTmpFileName());
      if (target.exists() && !target.renameTo(backup)) {
        throw new IOException("cannot replace " + target);
      }
      if (!tmpFile.renameTo(target)) {
        backup.renameTo(target);
        throw new IOException("cannot rename " + tmpFile + " to " + target);
      }
      backup.delete();
    }
  }
}
