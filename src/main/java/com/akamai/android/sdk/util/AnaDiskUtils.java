/*
 * Finds the SDK's media directories and reports how much space the cache uses and may still use.
 * The used size is one cached byte count for one path, guarded by lock. getUsedBytes fills it by
 * walking the directory tree, and addToUsedMemory keeps it current as files are written. A query
 * for another path measures afresh and replaces the count. isCacheStorageAvailable combines the
 * volume's usable space with that count and the GB limit kept in the SDK preferences.
 */
package com.akamai.android.sdk.util;

import android.content.Context;
import android.os.Environment;

import com.akamai.android.sdk.internal.AnaDownloadPolicyManager;

import java.io.File;

/**
 * Storage locations and sizes of the SDK cache. Sizes returned by usedMemory, totalMemory and
 * freeMemory are in GB. The used size is measured once per path and then kept up to date through
 * addToUsedMemory; resetUsedMemory makes the next call measure again.
 */
public class AnaDiskUtils {

    private static final double GB = 1024.0 * 1024.0 * 1024.0;
    private static final String MEDIA_DIR = "voc_media";

    /**
     * Guards usedPath and usedBytes together, so a check and an update of them cannot interleave
     * across threads.
     */
    private static final Object lock = new Object();
    private static String usedPath;
    /**
     * -1 means not measured; any value of zero or more is the byte count for usedPath.
     */
    private static long usedBytes = -1;

    /** The default media directory in internal storage (created if missing), ending with a separator. */
    public static String getInternalStoragePath(Context context) {
        File dir = new File(context.getFilesDir(), MEDIA_DIR);
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator;
    }

    /**
     * The media directory on removable storage (an SD card), ending with a separator, or "" when
     * there is none. With mountedOnly, a card that is not mounted also gives "".
     */
    public static String getRemovableStoragePath(Context context, boolean mountedOnly) {
        // getExternalFilesDirs gives one app-specific directory per volume, with null entries for
        // volumes that are not available.
        File[] dirs = context.getExternalFilesDirs(null);
        // Index 0 is the primary (built-in) external storage; removable volumes follow.
        for (int i = 1; dirs != null && i < dirs.length; i++) {
            File dir = dirs[i];
            if (dir == null || !Environment.isExternalStorageRemovable(dir)) {
                continue;
            }
            if (mountedOnly && !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir))) {
                continue;
            }
            // The media directory itself is not created here, unlike the internal one.
            return new File(dir, MEDIA_DIR).getAbsolutePath() + File.separator;
        }
        return "";
    }

    /**
     * True when size more bytes fit both the free space at path and the prefetch storage limit
     * (preference "prefetch_storage_limit", in GB).
     */
    public static boolean isCacheStorageAvailable(long size, String path, Context context) {
        // Checked first, so a full volume fails without walking the cache directory.
        if (new File(path).getUsableSpace() < size) {
            return false;
        }
        double limitGb;
        try {
            limitGb = Double.parseDouble(AnaUtils.getSDKSharedPreferences(context).getString("prefetch_storage_limit",
                    Integer.toString(AnaDownloadPolicyManager.PREFETCH_LIMIT_DEFAULT)));
        } catch (NumberFormatException e) {
            limitGb = AnaDownloadPolicyManager.PREFETCH_LIMIT_DEFAULT;
        }
        // Example: a limit of "2" gives 2 × 1073741824 = 2147483648 bytes; with 2000000000 used, a
        // 200000000-byte file would reach 2200000000 and is refused.
        return getUsedBytes(path) + size <= (long) (limitGb * GB);
    }

    /** GB used by the files under path. */
    public static double usedMemory(String path) {
        return getUsedBytes(path) / GB;
    }

    /** GB of the volume holding path. */
    public static double totalMemory(String path) {
        return new File(path).getTotalSpace() / GB;
    }

    /** GB still available to the app on the volume holding path. */
    public static double freeMemory(String path) {
        return new File(path).getUsableSpace() / GB;
    }

    /** Adds bytes just written to the cache to the kept used size. */
    public static void addToUsedMemory(long bytes) {
        synchronized (lock) {
            // While the size is unknown the bytes are not added, because the next measurement
            // counts the new file anyway.
            if (usedBytes >= 0) {
                usedBytes += bytes;
            }
        }
    }

    /** Forgets the kept used size, so the next query measures the directory again. */
    public static void resetUsedMemory() {
        synchronized (lock) {
            usedBytes = -1;
        }
    }

    private static long getUsedBytes(String path) {
        synchronized (lock) {
            // The count is kept for one path only, so alternating between two paths measures each
            // time.
            if (usedBytes < 0 || !path.equals(usedPath)) {
                usedBytes = sizeOf(new File(path));
                usedPath = path;
            }
            return usedBytes;
        }
    }

    private static long sizeOf(File file) {
        if (!file.isDirectory()) {
            return file.length();
        }
        long total = 0;
        // listFiles returns null when the directory can't be read, which counts as 0 bytes.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                total += sizeOf(child);
            }
        }
        return total;
    }
}
