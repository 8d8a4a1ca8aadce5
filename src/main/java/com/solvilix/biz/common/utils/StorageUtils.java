/*
 * Resolves and creates per-type storage directories under the app's external files folder
 * SolvilixV2, either shared by module or nested under a u_{userId} folder. init sets the static
 * context, the module name and the cached external dir, and it must run before any path method.
 * getExternalDir retries the lookup while the external dir is unavailable and meanwhile returns
 * the legacy sdcard root. When the new location is available, init deletes the legacy v1 folder on
 * a background thread.
 */
package com.solvilix.biz.common.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

/**
 * 文件存储目录工具。
 * 公共目录为：<strong>{外部文件目录 SolvilixV2}/{big_type_dir}/{dir_name}</strong>
 * 用户目录为：<strong>{外部文件目录 SolvilixV2}/u_{userId}/{big_type_dir}/{dir_name}</strong>
 * 外部文件目录不可用时退回旧目录 <strong>{sdcard}/Solvilix/{module}</strong>
 * <p>
 * big_type_dir:
 * TYPE_AUDIO -> "audio"
 * TYPE_VIDEO -> "video"
 * TYPE_IMAGE -> "image"
 * TYPE_CACHE -> "cache"
 * TYPE_LOG -> "log"
 * TYPE_DATA -> "data"
 * 其他 -> "other"
 * <p>
 * dir_name: 调用时指定的名字，如果未指定，则使用由包名映射出的模块名，如 words
 * <p>
 * Eg, 要获取 App 在外部内存中存储音频文件的目录需要
 * <pre> {@code
 *
 * StorageUtils.getPublicDir(StorageUtils.Type.TYPE_AUDIO)
 *
 * } </pre>
 */

public class StorageUtils {

    /**
     * Application context set by init; getExternalDir dereferences it, so path methods throw a
     * NullPointerException if init has not run.
     */
    private static Context appContext;
    /**
     * Module folder name from mapPackageToDirName, used whenever a caller gives no directory name.
     */
    private static String appDirName;
    /**
     * Cached external files dir; it stays null while external storage is unavailable, so the next
     * lookup tries again.
     */
    private static File externalDir;
    /**
     * Root {sdcard}/Solvilix/{name} returned by getExternalDir while externalDir is null; it is
     * also the folder that init deletes.
     */
    private static File legacyDir;
    private static File legacyV2Dir;

    /**
     * 获取类型文件目录
     *
     * @return 类型目录
     */
    public static String getTypeDir(@Type int type) {
        // For TYPE_AUDIO this gives {externalDir}/audio, or {legacyDir}/audio while external
        // storage is unavailable; the type folder itself is not created here.
        return new File(getExternalDir(), typeToFolderName(type)).getAbsolutePath();
    }

    /**
     * 获取外部内存可用的类型目录
     *
     * @param type 存储文件类型，如 {@link Type#TYPE_AUDIO }
     * @return 类型目录
     */
    public static String getPublicDir(@Type int type) {
        // In com.solvilix.words, TYPE_AUDIO resolves to {externalDir}/audio/words.
        return getPublicDirByName(type, null);
    }

    /**
     * 获取外部内存可用的类型目录
     *
     * @param type 存储文件类型，如 {@link Type#TYPE_AUDIO }
     * @param dirName 具体模块/公共目录的名字
     * @return 类型目录
     */
    public static String getPublicDirByName(@Type int type, String dirName) {
        // A null or empty name falls back to the module name set by init, e.g. "words" for
        // com.solvilix.words.
        dirName = TextUtils.isEmpty(dirName) ? appDirName : dirName;
        File directory = new File(getTypeDir(type), dirName);
        // A failed mkdirs is only logged and the path is still returned, so callers must cope with
        // a directory that may not exist.
        if (!directory.exists() && !directory.mkdirs()) {
            logMessage("make public directories failed: " + directory.getAbsolutePath());
        }
        return directory.getAbsolutePath();
    }

    /**
     * 获取指定类型文件的公共目录，包名不参与路径计算
     */
    @Deprecated
    public static String getDirByContext(@NonNull Context appContext, @Type int type) {
        // The deprecated wrappers ignore the package: the result depends only on type, dirName and
        // the module name set by init.
        return getDirByPackage(appContext.getPackageName(), type);
    }

    /**
     * 获取指定类型文件的公共目录，包名不参与路径计算
     */
    @Deprecated
    public static String getDirByContextAndName(@NonNull Context appContext, @Type int type,
                                                @Nullable String appDirName) {
        return getDirByPackageAndName(appContext.getPackageName(), type, appDirName);
    }

    /**
     * 获取指定类型文件的公共目录，包名不参与路径计算
     *
     * @param packageName eg: com.solvilix.news
     * @param type        存储文件类型，如 {@link Type#TYPE_AUDIO }
     * @return 类型目录
     */
    @Deprecated
    public static String getDirByPackage(@NonNull String packageName, @Type int type) {
        return getDirByPackageAndName(packageName, type, null);
    }

    /**
     * 获取指定类型文件的公共目录，包名不参与路径计算
     *
     * @param packageName eg: com.solvilix.news
     * @param type        存储文件类型，如 {@link Type#TYPE_AUDIO }
     * @param dirName     指定的目录名字，如果传了null则使用模块名
     * @return 类型目录
     */
    @Deprecated
    public static String getDirByPackageAndName(@NonNull String packageName, @Type int type, @Nullable String dirName) {
        // 仅为兼容旧接口保留 packageName 参数, 实际目录与 getPublicDirByName 相同
        return getPublicDirByName(type, dirName);
    }

    /**
     * 获取用户维度的外部目录
     *
     * @param userId   用户 id 标识
     * @param type     存储文件类型，如 {@link Type#TYPE_AUDIO }
     * @param dirName  模块名字
     * @return 类型目录
     */
    public static String getUserDir(long userId, @Type int type, String dirName) {
        // Example: userId 42, TYPE_IMAGE and "avatar" give {externalDir}/u_42/image/avatar.
        return getPrivateUserDir(userFolderName(userId), type, dirName);
    }

    /**
     * 使用 SDK 指定的目录, 用户维度只做透传，不做任何校验
     *
     * @param userDirName   用户维度模块标识
     * @param type          文件类型，如 {@link Type#TYPE_AUDIO }
     * @param subDirName    业务模块名
     * @return              类型目录
     */
    private static String getPrivateUserDir(String userDirName, @Type int type, String subDirName) {
        // An empty sub-directory name falls back to the module name, as in the public variant.
        subDirName = TextUtils.isEmpty(subDirName) ? appDirName : subDirName;
        File directory = new File(getPrivateTypeDir(userDirName, type), subDirName);
        // As with public directories, a failure is only logged.
        if (!directory.exists() && !directory.mkdirs()) {
            logMessage("make private directories failed: " + directory.getAbsolutePath());
        }
        return directory.getAbsolutePath();
    }

    private static String userFolderName(long userId) {
        return "u_" + userId;
    }

    private static String getPrivateTypeDir(String userDirName, int type) {
        // The user folder and the type folder are joined as one relative child path.
        return new File(getExternalDir(), userDirName + "/" + typeToFolderName(type)).getAbsolutePath();
    }

    @NonNull
    private static File getExternalDir() {
        // 已获取过外部文件目录时直接返回
        if (externalDir != null) {
            return externalDir;
        }
        // 重新获取外部文件目录并缓存
        File dir = appContext.getExternalFilesDir("SolvilixV2");
        // getExternalFilesDir returns null when shared storage is not available, so the result is
        // cached only when it is non-null.
        if (dir != null) {
            externalDir = dir;
            return dir;
        }
        // 外部文件目录依然不可用, 返回旧目录
        return legacyDir;
    }

    /**
     * Matches by equality, so a combined flag such as TYPE_AUDIO | TYPE_IMAGE (5) is not
     * recognized and yields "other".
     */
    private static String typeToFolderName(@Type int type) {
        if (type == Type.TYPE_AUDIO) {
            return "audio";
        } else if (type == Type.TYPE_IMAGE) {
            return "image";
        } else if (type == Type.TYPE_CACHE) {
            return "cache";
        } else if (type == Type.TYPE_LOG) {
            return "log";
        } else if (type == Type.TYPE_DATA) {
            return "data";
        } else if (type == Type.TYPE_VIDEO) {
            return "video";
        }
        return "other";
    }

    private static void logMessage(String message) {
        Log.i("StorageUtils", message);
    }

    /**
     * Each constant is a distinct single-bit value, and every path method expects exactly one of
     * them.
     */
    public @interface Type {
        int TYPE_AUDIO = 1;
        int TYPE_VIDEO = 1 << 1;
        int TYPE_IMAGE = 1 << 2;
        int TYPE_CACHE = 1 << 3;
        int TYPE_LOG = 1 << 4;
        int TYPE_DATA = 1 << 8;
    }

    /**
     * 初始化存储目录, 外部文件目录可用时在子线程删除旧目录
     */
    public static void init(Context context) {
        final String packageName = context.getPackageName();
        // Keeping the application context means the static field does not hold on to an Activity.
        appContext = context.getApplicationContext();
        appDirName = mapPackageToDirName(packageName);

        // This mapping differs from the other two: unknown packages and com.solvilix.sentence map
        // to "sentence", not "solvilix" or "words2".
        String legacyExternalPath = String.format("%s/%s/%s", Environment.getExternalStorageDirectory(), "Solvilix", mapPackageToSentenceDirName(context.getPackageName()));

        legacyDir = new File(legacyExternalPath);

        String legacyExternalV2Path = String.format("%s/%s/%s", Environment.getExternalStorageDirectory(), "SolvilixV2", mapPackageToV2DirName(context.getPackageName()));
        legacyV2Dir = new File(legacyExternalV2Path);

        // Looked up once here; if this is null, getExternalDir tries again on each later call.
        externalDir = appContext.getExternalFilesDir("SolvilixV2");

        // Without the new location, legacyDir is the live fallback root, so it must not be
        // deleted.
        if (externalDir == null) {
            logMessage("get v2 failed");
            return;
        }

        deleteLegacyDirAsync(legacyDir);
    }

    /**
     * Supplies the default directory name for both public and per-user paths.
     */
    private static String mapPackageToDirName(String packageName) {
        if (TextUtils.equals(packageName, "com.solvilix.words")) {
            return "words";
        } else if (TextUtils.equals(packageName, "com.solvilix.news")) {
            return "news";
        } else if (TextUtils.equals(packageName, "com.solvilix.listen")) {
            return "listen";
        } else if (TextUtils.equals(packageName, "com.solvilix.speak")) {
            return "speak";
        } else if (TextUtils.equals(packageName, "com.solvilix.sentence")) {
            // com.solvilix.sentence maps to "words2", and unknown packages map to "solvilix".
            return "words2";
        } else if (TextUtils.equals(packageName, "com.codetime")) {
            return "codetime";
        } else {
            return "solvilix";
        }
    }

    private static String mapPackageToV2DirName(String packageName) {
        if (TextUtils.equals(packageName, "com.solvilix.words")) {
            return "words";
        } else if (TextUtils.equals(packageName, "com.solvilix.news")) {
            return "news";
        } else if (TextUtils.equals(packageName, "com.solvilix.listen")) {
            return "listen";
        } else if (TextUtils.equals(packageName, "com.solvilix.speak")) {
            return "speak";
        } else if (TextUtils.equals(packageName, "com.solvilix.sentence")) {
            return "words2";
        } else if (TextUtils.equals(packageName, "com.codetime")) {
            return "codetime";
        } else {
            return "solvilix";
        }
    }

    private static String mapPackageToSentenceDirName(String packageName) {
        if (TextUtils.equals(packageName, "com.solvilix.words")) {
            return "words";
        } else if (TextUtils.equals(packageName, "com.solvilix.news")) {
            return "news";
        } else if (TextUtils.equals(packageName, "com.solvilix.listen")) {
            return "listen";
        } else if (TextUtils.equals(packageName, "com.solvilix.speak")) {
            return "speak";
        } else if (TextUtils.equals(packageName, "com.codetime")) {
            return "codetime";
        } else {
            return "sentence";
        }
    }

    private static void deleteRecursively(File file) {
        // Plain files are deleted directly; a path that is neither a file nor a directory, such as
        // a missing one, is ignored.
        if (file.isFile()) {
            file.delete();
            return;
        }
        if (!file.isDirectory()) {
            return;
        }

        // Children go first because File.delete fails on a non-empty directory; listFiles returns
        // null on an I/O error, which the loop condition tolerates.
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            deleteRecursively(files[i]);
        }
        // Delete results are ignored, so a partly removed tree can remain.
        file.delete();
    }

    /**
     * The checks run on the caller's thread and only the deletion moves to a new thread, which is
     * not joined, so init returns before the deletion finishes.
     */
    private static void deleteLegacyDirAsync(final File dir) {
        boolean exists = dir.exists();
        logMessage("v1 exists: " + exists);
        // An absent folder is skipped after its state is logged.
        if (!exists) {
            return;
        }

        boolean canWrite = dir.canWrite();
        logMessage("v1 can write: " + canWrite);
        // A folder that cannot be written is likewise skipped after logging.
        if (!canWrite) {
            return;
        }

        // 在子线程删除文件夹
        new Thread(new Runnable() {
            @Override
            public void run() {
                deleteRecursively(dir);
            }
        }).start();
    }
}
