/*
 * Describes the newest release and decides from it whether the running version must or may
 * upgrade. needUpgrade compares the current name with versionName. needForceUpgrade also requires
 * the current name to be older than minVersionName. Both go through compare, which reads dotted
 * names part by part.
 */
package com.talrizo.core.bean;

/**
 * The newest version of the app: its name, where to get it, what changed, and the oldest version
 * that may still run without upgrading.
 */
public class AppVersion extends BaseBean {

    private String versionName;
    private String minVersionName;
    private String url;
    private String content;

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getMinVersionName() {
        return minVersionName;
    }

    public void setMinVersionName(String minVersionName) {
        this.minVersionName = minVersionName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /** Compares dotted version names number by number: below 0 when a is older than b. */
    static int compare(String a, String b) {
        // split takes a regular expression, hence the escaped dot.
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // A missing part counts as 0, so 1.2 and 1.2.0 compare equal.
            int p = i < x.length ? parse(x[i]) : 0, q = i < y.length ? parse(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    private static int parse(String s) {
        try {
            // Non-digits are dropped first, so 3beta reads as 3. A part with no digits, or one too
            // large for an int, fails to parse and counts as 0.
            return Integer.parseInt(s.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean needUpgrade(AppVersion v, String current) {
        // Example: current 1.9 against 1.10 compares 9 with 10, so an upgrade is needed. A null
        // bean, versionName or current version means no upgrade.
        return v != null && v.versionName != null && current != null && compare(current, v.versionName) < 0;
    }

    public static boolean needForceUpgrade(AppVersion v, String current) {
        // Forced only when an upgrade is needed and current is below minVersionName; with a
        // minimum of 1.5, current 1.4 is forced and 1.6 is not.
        return needUpgrade(v, current) && v.minVersionName != null && compare(current, v.minVersionName) < 0;
    }
}
