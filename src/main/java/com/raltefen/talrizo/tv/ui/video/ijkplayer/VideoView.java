/*
 * Adapts the platform VideoView to ijkplayer's listener types. Each setter wraps the ijk listener
 * in a platform listener and passes this view as the IMediaPlayer.
 */
package com.raltefen.talrizo.tv.ui.video.ijkplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * The video view of the ijk player setting: it plays with the platform player and tells its
 * listeners through ijkplayer's interfaces, as the ijk player it stands for does.
 */
public class VideoView extends android.widget.VideoView implements IMediaPlayer {

    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPreparedListener(final IMediaPlayer.OnPreparedListener listener) {
        // A null listener clears the platform listener. Otherwise the wrapper hands this view, not
        // the MediaPlayer, to the ijk listener.
        super.setOnPreparedListener(listener == null ? null : new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                listener.onPrepared(VideoView.this);
            }
        });
    }

    public void setOnErrorListener(final IMediaPlayer.OnErrorListener listener) {
        super.setOnErrorListener(listener == null ? null : new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // The ijk listener's answer is passed through; the platform VideoView treats true
                // as handled.
                return listener.onError(VideoView.this, what, extra);
            }
        });
    }
}
