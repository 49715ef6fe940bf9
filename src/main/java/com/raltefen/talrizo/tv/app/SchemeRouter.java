/*
 * Maps a link string to one of the app's screens through RalteFenNavigator and reports whether it
 * did. The checks run in a fixed order: web schemes first, then the app's own scheme and host,
 * then the path, then the id parameter.
 */
package com.raltefen.talrizo.tv.app;

import android.net.Uri;
import android.text.TextUtils;

/**
 * Opens the links that pages and adverts lead to. The app's own links
 * (raltefen://com.raltefen.talrizo.tv/...) open its screens: a program's detail (?id=N), the
 * membership page (/pay) and login (/login); web links open in the web screen. Other links are
 * left to the caller.
 */
public class SchemeRouter {

    /**
     * Compared exactly against the parsed scheme, so a link whose scheme is written with a
     * different case is not handled.
     */
    public static final String SCHEME = "raltefen";
    public static final String HOST = "com.raltefen.talrizo.tv";

    /** Opens the link; true when it was handled. extra is not used by the links above. */
    public static boolean route(BaseActivityTV activity, String url, Object extra) {
        if (activity == null || TextUtils.isEmpty(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        // Web links open whatever their host is.
        if ("http".equals(scheme) || "https".equals(scheme)) {
            RalteFenNavigator.startWebView(activity, url);
            return true;
        }
        // A link with the app's scheme but a different host is not handled.
        if (!SCHEME.equals(scheme) || !HOST.equals(uri.getHost())) {
            return false;
        }
        String path = uri.getPath() != null ? uri.getPath() : "";
        // This is a prefix test, so "/payment" also opens membership payment. Because the path is
        // checked first, /pay wins even when the link also has an id parameter.
        if (path.startsWith("/pay")) {
            RalteFenNavigator.startMemberPaymentDefault(activity);
            return true;
        }
        if (path.startsWith("/login")) {
            RalteFenNavigator.startLogin(activity);
            return true;
        }
        String id = parseId(url);
        if (!TextUtils.isEmpty(id)) {
            try {
                RalteFenNavigator.startProgramDetailWithUri(activity, Integer.parseInt(id), uri);
                return true;
            } catch (NumberFormatException e) {
                // A non-numeric id such as "abc" counts as not handled.
                return false;
            }
        }
        return false;
    }

    /** The "id" parameter of the link, or null. */
    public static String parseId(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            // An exception while parsing also gives null.
            return Uri.parse(url).getQueryParameter("id");
        } catch (Exception e) {
            return null;
        }
    }
}
