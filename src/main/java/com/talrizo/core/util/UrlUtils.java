/*
 * Builds image URLs against the server's base URL, and downloads images into the app's files
 * directory in the background.
 */
package com.talrizo.core.util;

import android.content.Context;

import com.talrizo.core.concurrent.TaskRunner;
import com.talrizo.core.network.http.HttpClient;

import java.io.File;
import java.net.URL;

/**
 * Image addresses: a full URL stays, a path is taken under the server; a size asks for that size.
 */
public class UrlUtils {

    /**
     * For example, "img/a.png" with size "200x200" becomes base + "/img/a.png?size=200x200". A
     * null url becomes "" and stays "", because both steps skip empty strings.
     */
    public static String resolveUrl(String url, String size) {
        if (url == null) {
            url = "";
        }
        // Any string starting with "http", "https" included, counts as a full URL and is left
        // unchanged.
        if (!url.startsWith("http") && url.length() > 0) {
            url = HttpClient.getBaseUrl() + (url.startsWith("/") ? "" : "/") + url;
        }
        if (size != null && size.length() > 0 && url.length() > 0) {
            url += (url.contains("?") ? "&" : "?") + "size=" + size;
        }
        return url;
    }

    /** Downloads the image into the app's files in the background, to show it later without waiting. */
    public static void saveImage(Context context, final String url) {
        final File dir = new File(context.getFilesDir(), "images");
        TaskRunner.runAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    dir.mkdirs();
                    // The file is named by the hex of the URL's hashCode, so the same URL always
                    // maps to the same file name.
                    FileCache.write(new URL(url).openStream(), new File(dir, Integer.toHexString(url.hashCode())));
                } catch (Exception e) {
                }
            }
        });
    }
}
