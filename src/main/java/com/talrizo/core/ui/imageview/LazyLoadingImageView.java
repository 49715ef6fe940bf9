/*
 * loadImage records the url, then reads and decodes the bitmap on a TaskRunner thread and posts
 * the result back to the main thread through BackgroundTask. The url field is the only guard
 * against stale results: a result is applied only if the view still wants that same url.
 * imageLoaded becomes true only after a bitmap for the current url has been set.
 */
package com.talrizo.core.ui.imageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.talrizo.core.concurrent.TaskRunner;
import com.talrizo.core.thread.BackgroundTask;

import java.io.InputStream;
import java.net.URL;

/**
 * An ImageView that loads its image off the main thread, from a URL or from a file bundled in the
 * assets, and tells a listener whether it got it. An empty url clears it.
 */
public class LazyLoadingImageView extends ImageView {

    public interface ImageGotListener {
        void onImageGot(LazyLoadingImageView view, boolean success);
    }

    /**
     * The most recent url asked for; compared on the main thread to drop the results of older
     * loads.
     */
    private String url;
    private boolean imageLoaded;
    private ImageGotListener imageGotListener;

    public LazyLoadingImageView(Context context) {
        super(context);
    }

    public LazyLoadingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LazyLoadingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setImageGotListener(ImageGotListener listener) {
        this.imageGotListener = listener;
    }

    public String getUrl() {
        return url;
    }

    public boolean isImageLoaded() {
        return imageLoaded;
    }

    /** Loads the image at url (http or an asset path); sizeHint names the wanted size, if any. */
    public void loadImage(final String url, String sizeHint) {
        this.url = url;
        this.imageLoaded = false;
        if (TextUtils.isEmpty(url)) {
            // An empty or null url clears the image and calls no listener.
            setImageDrawable(null);
            return;
        }
        final Context context = getContext().getApplicationContext();
        TaskRunner.runAsync(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    // Any url starting with "http", https too, is fetched over the network;
                    // anything else is opened as an asset path.
                    InputStream in = url.startsWith("http") ? new URL(url).openStream() : context.getAssets().open(url);
                    // decodeStream gives null for data it cannot decode, which is then reported as
                    // a failure, the same as a thrown exception.
                    bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (Exception e) {
                }
                final Bitmap got = bitmap;
                BackgroundTask.post(new Runnable() {
                    @Override
                    public void run() {
                        // If another loadImage ran in the meantime, this result is dropped and the
                        // listener is not called; the same url loaded twice passes this check both
                        // times.
                        if (!url.equals(LazyLoadingImageView.this.url)) {
                            return;
                        }
                        // On failure the previous image stays shown, while imageLoaded stays false
                        // from the reset in loadImage.
                        if (got != null) {
                            setImageBitmap(got);
                            imageLoaded = true;
                        }
                        if (imageGotListener != null) {
                            imageGotListener.onImageGot(LazyLoadingImageView.this, got != null);
                        }
                    }
                });
            }
        });
    }
}
