/*
 * Wraps the platform VideoView so that looping and the caller's completion listener share one
 * platform listener.
 */
package com.raltefen.talrizo.tv.ui.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;

/**
 * The platform video view that can also play its video in a loop.
 */
public class VideoView extends android.widget.VideoView {

    private boolean loop;
    /**
     * The caller's listener; it is told only when looping is off.
     */
    private MediaPlayer.OnCompletionListener completionListener;

    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Installed once here. The overridden setter below only stores the caller's listener, so
        // callers can never replace this loop wrapper.
        super.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (loop) {
                    start();
                } else if (completionListener != null) {
                    completionListener.onCompletion(mp);
                }
            }
        });
    }

    /** Plays the video again from the start when it ends, instead of telling the listener. */
    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        this.completionListener = listener;
    }
}
