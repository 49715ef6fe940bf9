/*
 * Treats a URL as a download when its path, ignoring case and any query string, ends in .apk.
 */
package com.talrizo.core.util;

import android.net.Uri;

/**
 * Kinds of links.
 */
public class LinkUtils {

    /** True when the link is a file to download, an app package. */
    public static boolean isDownloadLink(String url) {
        if (url == null) {
            return false;
        }
        String path = Uri.parse(url).getPath();
        return path != null && path.toLowerCase().endsWith(".apk");
    }
}
