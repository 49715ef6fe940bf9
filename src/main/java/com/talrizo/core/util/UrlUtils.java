package com.talrizo.core.util;

import android.content.Context;

import com.talrizo.core.network.http.HttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Image addresses: a full URL stays, a path is taken under the server; a size asks for that size.
 */
public class UrlUtils {

    public static String resolveUrl(String url, String size) {
        if (url == null) {
            url = "";
        }
        if (!url.startsWith("http") && url.length() > 0) {
            url = HttpClient.getBaseUrl() + (url.startsWith("/") ? "" : "/") + url;
        }
        if (size != null && size.length() > 0 && url.length() > 0) {
            url += (url.contains("?") ? "&" : "?") + "size=" + size;
        }
        return url;
    }

    /** Downloads the image into the app's files, to show it later without waiting. */
    public static void saveImage(Context context, String url) throws Exception {
        File dir = new File(context.getFilesDir(), "images");
        dir.mkdirs();
        File target = new File(dir, Integer.toHexString(url.hashCode()));
        InputStream in = new URL(url).openStream();
        OutputStream out = new FileOutputStream(target);
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        out.close();
    }
}
