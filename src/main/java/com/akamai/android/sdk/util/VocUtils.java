/*
 * Resolves and creates the SDK's data and media directories, choosing the media location per item,
 * then by preference, then internal storage.
 */
package com.akamai.android.sdk.util;

import android.content.Context;
import android.text.TextUtils;

import com.akamai.android.sdk.model.AnaFeedItem;

import java.io.File;

/**
 * Where the SDK keeps its files. Both paths end with a separator, so callers append file names.
 */
public class VocUtils {

    /**
     * Directory for manifests, configuration and sdk.properties (created if missing).
     */
    public static String getDataPath(Context context) {
        File dir = new File(context.getFilesDir(), "voc_data");
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator;
    }

    /**
     * Directory of a cached item's files: the item's own source path if it has one, otherwise the
     * "media_path" preference, otherwise the default internal media directory.
     */
    public static String getMediaPath(Context context, AnaFeedItem item) {
        // A null item goes straight to the preference.
        String path = (item != null) ? item.getSourcePath() : null;
        if (TextUtils.isEmpty(path)) {
            path = AnaUtils.getSDKSharedPreferences(context).getString("media_path", "");
        }
        if (TextUtils.isEmpty(path)) {
            return AnaDiskUtils.getInternalStoragePath(context);
        }
        // Created here because a preference or source path may name a directory that does not
        // exist yet.
        new File(path).mkdirs();
        // Example: "/x/media" becomes "/x/media/".
        return path.endsWith(File.separator) ? path : path + File.separator;
    }
}
