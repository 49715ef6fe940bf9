/*
 * Downloads an upgrade APK, reports its progress to listeners and installs it, driven by an
 * upgrade dialog. The dialog's upgrade button either registers a listener and calls startDownload,
 * which runs downloadApk on a new thread, or hands the URL to a web view. downloadApk writes to a
 * ".cache" file and reports start, progress and finish through the weakly held listeners. It
 * renames the file before reporting success. The UI thread and the download thread share the
 * downloading and cancelRequested flags: cancelling sets them, the read loop polls
 * cancelRequested, and the finally block clears downloading.
 */
package com.raltefen.talrizo.tv.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talrizo.core.manager.BaseManager;
import com.talrizo.core.thread.BackgroundTask;
import com.talrizo.core.util.FileCache;
import com.raltefen.talrizo.tv.AppResources;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class UpgradeManager extends BaseManager {
    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final UpgradeManager INSTANCE = new UpgradeManager();

    public static UpgradeManager getInstance() {
        return INSTANCE;
    }

    /**
     * Callbacks arrive on the download thread, not the UI thread, so implementations must hand any
     * view work elsewhere.
     */
    public interface UpgradeListener {
        public void onDownloadStart();

        public void onDownloadFinished(boolean success, boolean cancel, File file);

        public void onDownloadProgress(float progress);
    }

    UpgradeManager() {
    }

    @Override
    protected void load(Context context) {
    }

    @Override
    protected boolean isLoaded() {
        return false;
    }

    private String downloadUrl;

    /**
     * Must be called before startDownload, which does nothing while this is null.
     */
    public synchronized void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    private List<WeakReference<UpgradeListener>> listeners = new ArrayList<WeakReference<UpgradeListener>>();
    // Listeners are held weakly, so the upgrade dialog's own listener is also kept here.
    private UpgradeListener dialogListener;

    /**
     * Walks backwards so that removing a cleared reference does not shift entries still to be
     * visited. The same pass drops dead entries and returns early if this exact object is already
     * registered, so the same listener is never held twice.
     */
    public synchronized void addListener(UpgradeListener l) {
        for (int i = listeners.size() - 1; i >= 0; i--) {
            WeakReference<UpgradeListener> wr = listeners.get(i);
            UpgradeListener listener = wr.get();
            if (listener == null)
                listeners.remove(i);
            else if (listener == l)
                return;
        }

        listeners.add(new WeakReference<UpgradeManager.UpgradeListener>(l));
    }

    private void notifyDownloadStart() {
        List<WeakReference<UpgradeListener>> list = null;
        synchronized (this) {
            // The list is copied under the lock and callbacks run on the copy outside it, so a
            // listener may call addListener without a concurrent-modification failure.
            list = new ArrayList<WeakReference<UpgradeListener>>(this.listeners);
            downloading = true;
        }
        for (WeakReference<UpgradeListener> wr : list) {
            UpgradeListener listener = wr.get();
            if (listener != null)
                listener.onDownloadStart();
        }
    }

    private void notifyDownloadFinished(boolean success, File file) {
        List<WeakReference<UpgradeListener>> list = null;
        synchronized (this) {
            list = new ArrayList<WeakReference<UpgradeListener>>(this.listeners);
        }
        for (WeakReference<UpgradeListener> wr : list) {
            UpgradeListener listener = wr.get();
            if (listener != null)
                listener.onDownloadFinished(success, cancelRequested, file);
        }
        // Cleared after notifying, so a cancel that arrived after the last chunk is reported with
        // this result and does not carry into the next download.
        cancelRequested = false;
    }

    private void notifyDownloadProgress(float progress) {
        List<WeakReference<UpgradeListener>> list = null;
        synchronized (this) {
            list = new ArrayList<WeakReference<UpgradeListener>>(this.listeners);
        }
        for (WeakReference<UpgradeListener> wr : list) {
            UpgradeListener listener = wr.get();
            if (listener != null)
                listener.onDownloadProgress(progress);
        }
    }

    private boolean cancelRequested = false;
    private boolean downloading = false;

    /**
     * Marking the download as running before the thread starts makes a second click return here
     * instead of starting a second thread; an old cancel is cleared at the same time.
     */
    public synchronized void startDownload() {
        if (downloading)
            return;
        if (this.downloadUrl == null)
            return;
        downloading = true;
        cancelRequested = false;
        startDownloadThread(this.downloadUrl);
    }

    /**
     * Does not stop the thread directly. The read loop sees the flag after its next read and stops
     * without any callback, and a non-200 reply or an exception after this point is not reported
     * as a failure either.
     */
    public synchronized void cancelDownload() {
        cancelRequested = true;
        downloading = false;
    }

    private void startDownloadThread(final String url) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                downloadApk(url);
            }
        });
        t.start();
    }

    // Returns a ".cache" file that is renamed once the download completes
    private File createTargetFile(String url) {
        String fileName = Uri.parse(url).getLastPathSegment();
        if (fileName == null) {
            fileName = UUID.randomUUID().toString() + ".apk";
        }

        File file = new File(Environment.getExternalStorageDirectory()
                + "/talrizo/upgrade", fileName);
        // An older complete file of the same name is removed; the ".cache" file is not, but it is
        // later opened with append false, which truncates it.
        if (file.exists())
            file.delete();

        File dir = file.getParentFile();
        if (!dir.exists())
            dir.mkdirs();

        file = new File(dir, fileName + ".cache");

        return file;
    }

    private void downloadApk(String url) {
        notifyDownloadStart();
        File targetFile = null;
        HttpURLConnection conn = null;
        try {
            targetFile = createTargetFile(url);

            URL urlObj = new URL(url);
            conn = (HttpURLConnection) urlObj.openConnection();
            // A connect or read wait longer than 20 seconds raises an exception, which is reported
            // as a failure unless a cancel was requested.
            conn.setConnectTimeout(20 * 1000);
            conn.setReadTimeout(20 * 1000);

            int status = conn.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                FileOutputStream fos = new FileOutputStream(targetFile, false);

                InputStream in = conn.getInputStream();
                // -1 when the server sends no length, which makes the progress check below skip
                // reporting.
                int totalSize = conn.getContentLength();

                byte[] buffer = new byte[8192];
                int readSize = 0;
                float downloaded = 0;
                boolean interrupted = false;
                while ((readSize = in.read(buffer)) != -1) {
                    // Checked only after a read returns, so a cancel during a blocking read takes
                    // effect when that read completes.
                    interrupted = cancelRequested;
                    if (interrupted)
                        break;

                    fos.write(buffer, 0, readSize);
                    downloaded += readSize;
                    // Without a content length no progress is known.
                    if (totalSize > 0) {
                        // Progress is a fraction from 0 to 1: 4096 bytes of an 8192-byte file
                        // reports 0.5, which the dialog shows as 50.
                        notifyDownloadProgress(downloaded / totalSize);
                    }
                }
                fos.flush();
                try {
                    fos.close();
                } catch (Exception e) {
                }
                // An interrupted download gets no finish callback, and the partial ".cache" file
                // stays on disk.
                if (!interrupted) {
                    // Strips the suffix in the same directory, so "app.apk.cache" becomes
                    // "app.apk".
                    File finalFile = new File(targetFile.getParentFile(), targetFile.getName().replace(".cache",""));
                    targetFile.renameTo(finalFile);

                    notifyDownloadFinished(true, finalFile);
                }
            } else {
                if (!cancelRequested)
                    notifyDownloadFinished(false, null);
            }
        } catch (Exception e) {
            if (!cancelRequested)
                notifyDownloadFinished(false, null);
        } finally {
            // Runs on every path, including cancel and failure, so startDownload is accepted again
            // afterwards.
            synchronized (this) {
                downloading = false;
            }
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e2) {
                }
            }
        }
    }

    public void showUpgradeDialog(final Context context, final String url, final boolean forced, String message, boolean inAppDownload) {
        final Dialog dialog = new Dialog(context);

        dialog.setTitle("更新提示");
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // Back is intercepted only for a forced upgrade or while a download runs;
                // otherwise returning false leaves the key to the dialog, which
                // setCancelable(false) keeps open.
                if ((forced || downloading) && keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    showExitConfirmDialog(context, dialog, forced);
                    return true;
                }
                return false;
            }
        });
        dialog.setContentView(AppResources.Layout.upgrade_dialog_default);

        TextView text = (TextView) dialog.findViewById(AppResources.Id.text);
        final ProgressBar progressBar = (ProgressBar) dialog.findViewById(AppResources.Id.progressBar);
        final View buttonContainer = dialog.findViewById(AppResources.Id.buttonContainer);
        text.setText(message);

        Button upgrade = (Button) dialog.findViewById(AppResources.Id.upgrade);
        Button ignore = (Button) dialog.findViewById(AppResources.Id.ignore);

        // With the ignore button gone, a forced dialog can only be left through the exit
        // confirmation.
        if (forced) {
            ignore.setVisibility(View.GONE);
        }


        if (inAppDownload) {
            upgrade.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setDownloadUrl(url);
                    // Each click registers a new anonymous listener and stores it in
                    // dialogListener, so the latest one stays strongly reachable; startDownload
                    // then returns at once if a download is already running.
                    addListener(dialogListener = new UpgradeManager.UpgradeListener() {
                        @Override
                        public void onDownloadStart() {
                            BackgroundTask.post(new Runnable() {
                                public void run() {
                                    progressBar.setVisibility(View.VISIBLE);
                                    progressBar.setMax(100);
                                    buttonContainer.setVisibility(View.GONE);
                                }
                            });
                        }

                        @Override
                        public void onDownloadFinished(final boolean success, boolean cancel,
                                      final File file) {
                            // A cancelled download changes nothing here; the exit confirmation has
                            // already dismissed the dialog or is exiting the app.
                            if (!cancel) {
                                BackgroundTask.post(new Runnable() {
                                    public void run() {
                                        if (success) {
                                            installApk(context.getApplicationContext(), file);
                                            // A forced dialog stays open with its buttons
                                            // restored, so the user can press upgrade again if the
                                            // installer is left; an optional one just closes.
                                            if (forced) {
                                                progressBar.setVisibility(View.GONE);
                                                buttonContainer.setVisibility(View.VISIBLE);
                                            } else {
                                                dialog.dismiss();
                                            }
                                        } else {
                                            Toast.makeText(context, "更新失败", Toast.LENGTH_SHORT).show();
                                            progressBar.setVisibility(View.GONE);
                                            buttonContainer.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });
                            }
                        }

                        @Override
                        public void onDownloadProgress(final float progress) {
                            BackgroundTask.post(new Runnable() {
                                public void run() {
                                    // Converts the 0-to-1 fraction into the 0-to-100 range set on
                                    // the bar in onDownloadStart.
                                    progressBar.setProgress((int) (progress * 100));
                                }
                            });
                        }
                    });
                    startDownload();
                }
            });
        } else {
            upgrade.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In this mode no listener is registered and no download state changes; the
                    // URL only goes to the navigator.
                    RalteFenNavigator.startWebViewFromBean(context, url, null);
                }
            });
        }

        ignore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


        dialog.show();
    }

    /**
     * The negative button just closes the confirmation and lets the download go on. The positive
     * one cancels the download, then closes the upgrade dialog for an optional upgrade or exits
     * the app for a forced one.
     */
    private void showExitConfirmDialog(final Context context, final Dialog dialog, final boolean forced) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setNegativeButton("继续更新", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        });
        builder.setPositiveButton(forced ? "退出" : "取消更新", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface confirmDialog, int which) {
                if (!forced) {
                    cancelDownload();
                    dialog.dismiss();
                } else {
                    cancelDownload();
                    com.talrizo.core.app.AppManager.getInstance().exitApp();
                }
            }
        });
        builder.setMessage("确认取消更新？");

        builder.create().show();
    }

    public static final void installApk(Context context, File file) {
        installApkFromUri(context, Uri.fromFile(file));
    }

    public static  final  void installApkFromUri(Context context, Uri uri) {
        Intent install = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is required because the dialog passes an application context, which cannot
        // start an activity without it.
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//包含包含7.0+以上版本
            uri = FileCache.toProviderUri(context, uri);
        }
        install.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(install);
    }

}
