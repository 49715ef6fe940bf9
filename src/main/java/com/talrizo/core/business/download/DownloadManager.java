/*
 * Builds the file path of each download and starts a DownloadTask for it. A URL always maps to the
 * same file name within a folder, so a later call can find an earlier download from its URL alone.
 */
package com.talrizo.core.business.download;

import com.talrizo.core.app.AppManager;

import java.io.File;

/**
 * Downloads files (advert videos, apps) into a folder, each under a name made from its URL, so
 * that a downloaded file is found again by its URL.
 */
public class DownloadManager {

    private static final DownloadManager instance = new DownloadManager();

    public static DownloadManager getInstance() {
        return instance;
    }

    public File getDownloadDir() {
        // mkdirs runs on every call, so the folder exists even if it was deleted.
        File dir = new File(AppManager.getInstance().getAppContext().getFilesDir(), "downloads");
        dir.mkdirs();
        return dir;
    }

    /** Where the file of the URL is kept in the folder. */
    public String getLocalPath(String dir, String url) {
        String name = url != null ? url.replaceAll("[?#].*$", "") : "";
        String ext = name.lastIndexOf('.') > name.lastIndexOf('/') ? name.substring(name.lastIndexOf('.')) : "";
        // The name is the hex of the full URL's hash, query included, plus the extension; a null
        // URL hashes the text "null".
        return new File(dir, Integer.toHexString(String.valueOf(url).hashCode()) + ext).getPath();
    }

    public DownloadTask startDownload(String dir, String url) {
        // The task starts before it is returned, so the caller sets its listener on a download
        // that is already running.
        DownloadTask task = new DownloadTask(url, new File(getLocalPath(dir, url)));
        task.start();
        return task;
    }
}
