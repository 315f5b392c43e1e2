/*
 * Resolves a cache directory path, using external storage when it is mounted and the app's
 * internal cache directory otherwise, and creates the directory if it is absent. Paths are built
 * by plain string concatenation onto the storage root, so directoryName must start with a
 * separator, as in "/acmekit/image/". sanitizeName turns a URL into a flat file name to append to
 * such a path.
 */
package com.oracle.util.file;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 *
 *         缓存路径处理类
 * 
 */
public final class CacheDirs {

    /**
     * Lazily created shared instance; it holds no state of its own.
     */
    private static CacheDirs instance = null;

    public static CacheDirs getInstance() {
        if (instance == null) {
            instance = new CacheDirs();
        }
        return instance;
    }

    /**
     * 优先读取SD卡路径，如果SD卡不可用读取内存缓存路径
     */
    public final String getDirectory(Context ctx, final String directoryName) {
        if (isExternalStorageMounted()) {
            return getExternalDirectory(directoryName);
        } else {
            return getInternalDirectory(ctx, directoryName);
        }
    }

    /**
     * 外部缓存路径
     */
    private String getExternalDirectory(final String directoryName) {
        // Checked again because the mount state can change after getDirectory's check; null is
        // returned in that case.
        if (!isExternalStorageMounted()) {
            return null;
        }

        String path = Environment.getExternalStorageDirectory()
                + directoryName;
        File f = new File(path);
        if (!f.exists()) {
            f.mkdirs();
        }
        return path;
    }

    /**
     * 去读内部缓存路径
     */
    private String getInternalDirectory(Context ctx, final String directoryName) {
        String path = ctx.getCacheDir().getAbsolutePath() + directoryName;
        File f = new File(path);
        if (!f.exists()) {
            f.mkdirs();
        }
        return path;
    }


    private static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    /**
     * 文件名处理，主要是把一些特殊和文件系统保留字符去掉
     */
    public static String sanitizeName(String url) {
        return url.replace(":", "_").replace("/", "_");
    }

}
