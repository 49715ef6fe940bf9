/*
 * Stacks a poster image, a looping background video and a fade overlay, from bottom to top, each
 * filling the frame. setVideoSource sets the asset and an optional image. pauseVideo shows the
 * overlay above the video and stops decoding. startVideo restarts decoding and fades the overlay
 * out over 100 ms, hiding it when the fade ends. Without an image, pausing copies the current
 * video frame into the poster and the overlay so the picture stays on screen.
 */
package com.raltefen.talrizo.tv.ui.bgvideo;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.talrizo.core.ui.animation.AnimationListenerAdapter;

import java.io.IOException;

public class BackgroundView extends FrameLayout {
    public BackgroundView(@NonNull Context context) {
        super(context);
        init(context, null);
    }

    public BackgroundView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public BackgroundView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);

    }

    BackgroundVideoView videoView;
    ImageView posterView;
    ImageView fadeView;
    /**
     * Null when no image was given; pauseVideo then uses a captured video frame instead.
     */
    Integer imageResId;

    private void init(Context context, AttributeSet attrs) {
        posterView = new ImageView(context);

        videoView = new BackgroundVideoView(context);
        fadeView = new ImageView(context);

        addView(posterView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(fadeView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // The overlay starts hidden; pauseVideo shows it and startVideo fades it away.
        fadeView.setVisibility(GONE);
    }

    /**
     * A null imageRes leaves the poster and overlay images unchanged.
     */
    public void setVideoSource(String assetPath, Integer imageRes) throws IOException {
        // Also starts decoding, because setAssetPath calls startDecoding.
        videoView.setAssetPath(assetPath);
        imageResId = imageRes;
        if (imageRes != null) {
            try {
                // Failures to load the resource are swallowed, leaving the previous images in
                // place.
                posterView.setImageResource(imageRes);
                fadeView.setImageResource(imageRes);
            } catch (Throwable ex) {

            }
        }
    }

    public void startVideo() {
        videoView.startDecoding();
        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0f);

        fadeOut.setDuration(100);
        fadeOut.setAnimationListener(new AnimationListenerAdapter() {

            @Override
            public void onAnimationEnd(Animation animation) {
                fadeView.setVisibility(GONE);
            }
        });
        fadeOut.setInterpolator(new AccelerateInterpolator());

        fadeView.startAnimation(fadeOut);
    }

    public void pauseVideo() {
        try {
            // Without a poster image, keep the last video frame on screen
            if (imageResId == null) {
                Bitmap bmp = videoView.getBitmap();
                posterView.setImageBitmap(bmp);
                fadeView.setImageBitmap(bmp);
            }
        } catch (Throwable ex) {

        }
        fadeView.setVisibility(VISIBLE);
        // The overlay is made visible first, so it covers the video view with the image before
        // decoding is cancelled.
        videoView.stopDecoding();
    }
}
