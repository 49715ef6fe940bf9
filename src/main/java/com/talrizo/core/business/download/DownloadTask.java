/*
 * Downloads one URL on a background thread through TaskRunner. It writes to a side file ending in
 * .part and renames it to the target only when the copy is finished, so the target path never
 * holds a half-written file. The outcome is then posted through BackgroundTask.post and given to
 * whichever listener is set at that moment.
 */
package com.talrizo.core.business.download;

import com.talrizo.core.concurrent.TaskRunner;
import com.talrizo.core.thread.BackgroundTask;
import com.talrizo.core.util.FileCache;

import java.io.File;
import java.net.URL;

/**
 * One file downloaded off the main thread to a local path; its listener hears of the end on the
 * main thread.
 */
public class DownloadTask {

    public interface Listener {
        void onDownloadComplete(DownloadTask task);

        void onDownloadFailed(DownloadTask task);
    }

    /** A listener that does nothing, to override only what is needed. */
    public static class SimpleListener implements Listener {
        @Override
        public void onDownloadComplete(DownloadTask task) {
        }

        @Override
        public void onDownloadFailed(DownloadTask task) {
        }
    }

    private final String url;
    private final File target;
    /**
     * volatile because it is set on the caller's thread and read on the thread that the outcome is
     * posted to.
     */
    private volatile Listener listener;

    DownloadTask(String url, File target) {
        this.url = url;
        this.target = target;
    }

    public String getUrl() {
        return url;
    }

    public File getTarget() {
        return target;
    }

    public DownloadTask setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    void start() {
        TaskRunner.runAsync(new Runnable() {
            @Override
            public void run() {
                boolean ok;
                File part = new File(target.getPath() + ".part");
                try {
                    // Creates the target's folder in case it does not exist yet.
                    target.getParentFile().mkdirs();
                    FileCache.write(new URL(url).openStream(), part);
                    // Success depends on the rename: a copy that finished but could not be renamed
                    // is still reported as failed.
                    ok = part.renameTo(target);
                } catch (Exception e) {
                    // Any exception, from a malformed URL to a broken stream, deletes the partial
                    // file and reports failure.
                    part.delete();
                    ok = false;
                }
                final boolean done = ok;
                BackgroundTask.post(new Runnable() {
                    @Override
                    public void run() {
                        // With no listener set by then, the outcome is simply not told to anyone.
                        if (listener != null) {
                            if (done) {
                                listener.onDownloadComplete(DownloadTask.this);
                            } else {
                                listener.onDownloadFailed(DownloadTask.this);
                            }
                        }
                    }
                });
            }
        });
    }
}
