/*
 * Shows the exit screen built from the exit bonus items of BonusManager. initContent picks the
 * first item with a non-blank video and the first with a non-blank photo, then inflates one of
 * four layouts depending on which were found. Every layout has confirm and cancel buttons, and
 * cancel takes initial focus. Confirm goes through onExitClicked to
 * RalteFenNavigator.preloadAppData, and cancel finishes the activity. The videoView field is
 * shared between the prepared listener and finish, which clears it.
 */
package com.raltefen.talrizo.tv.module.exit;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.VideoView;

import com.talrizo.core.app.BaseFragment;
import com.talrizo.core.bean.BonusItem;
import com.talrizo.core.business.bonus.BonusManager;
import com.talrizo.core.thread.BackgroundTask;
import com.talrizo.core.ui.imageview.LazyLoadingImageView;
import com.raltefen.talrizo.tv.AppResources;
import com.raltefen.talrizo.tv.app.BaseActivityTV;
import com.raltefen.talrizo.tv.app.RalteFenNavigator;

import java.util.List;

public class ExitAppActivity extends BaseActivityTV {

    VideoView videoView;
    /**
     * Each holds the first exit item whose matching string is non-blank and stays null when no
     * item qualifies; the video and photo checks below use them to select the layout.
     */
    BonusItem videoItem, photoItem, urlItem;

    @Override
    protected void initContent(final Bundle savedInstanceState) {
        List<BonusItem> list = BonusManager.getInstance().getExitItems();
        if(list!=null && list.size()>0){
            for(BonusItem item : list){
                // The null check on the field keeps the earliest match. For example, items
                // [A(video), B(video, photo)] give videoItem A and photoItem B, so the two panes
                // can come from different items.
                if(item.getVideo()!=null && item.getVideo().trim().length()>0 && this.videoItem==null){
                    videoItem = item;
                }
                if(item.getPhoto()!=null && item.getPhoto().trim().length()>0 && this.photoItem==null){
                    photoItem = item;
                }
                if(item.getUrl()!=null && item.getUrl().trim().length()>0 && this.urlItem==null){
                    urlItem = item;
                }
            }
        }
        // Layouts are chosen by priority: video and photo, then video only, then photo only, else
        // the fallback dialog.
        if(videoItem!=null && photoItem!=null) {
            this.setContentView(AppResources.Layout.exit_video_and_image);
            this.videoView = (VideoView) findViewById(AppResources.Id.videoView);
            LazyLoadingImageView imageView = (LazyLoadingImageView) findViewById(AppResources.Id.imageView);
            final View loadingView = findViewById(AppResources.Id.loading);
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // videoView is null here when finish ran before the video finished preparing,
                    // and playback is then skipped.
                    if (videoView != null) videoView.start();
                    // The loading view is hidden only after preparation, so it stays visible while
                    // the video prepares and remains shown if it never prepares.
                    BackgroundTask.post(new Runnable() {
                        @Override
                        public void run() {
                            loadingView.setVisibility(View.GONE);
                        }
                    });
                }
            });
            videoView.setVideoURI(Uri.parse(this.videoItem.getVideo()));
            imageView.loadImage(this.photoItem.getPhoto(), "");

            findViewById(AppResources.Id.confirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ExitAppActivity.this.onExitClicked(view);
                }
            });
            findViewById(AppResources.Id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            // Cancel is focused first, so a remote OK press on entry dismisses the screen rather
            // than confirming.
            findViewById(AppResources.Id.cancel).requestFocus();
        }else if(this.videoItem!=null){
            this.setContentView(AppResources.Layout.exit_video);
            this.videoView = (VideoView) findViewById(AppResources.Id.videoView);
            final View loadingView = findViewById(AppResources.Id.loading);
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    if (videoView != null) videoView.start();
                    BackgroundTask.post(new Runnable() {
                        @Override
                        public void run() {
                            loadingView.setVisibility(View.GONE);
                        }
                    });
                }
            });
            videoView.setVideoURI(Uri.parse(this.videoItem.getVideo()));

            findViewById(AppResources.Id.confirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ExitAppActivity.this.onExitClicked(view);
                }
            });
            findViewById(AppResources.Id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            findViewById(AppResources.Id.cancel).requestFocus();
        }else if(this.photoItem!=null){
            this.setContentView(AppResources.Layout.exit_image);
            LazyLoadingImageView imageView = (LazyLoadingImageView) findViewById(AppResources.Id.imageView);
            imageView.loadImage(this.photoItem.getPhoto(), "");
            findViewById(AppResources.Id.confirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ExitAppActivity.this.onExitClicked(view);
                }
            });
            findViewById(AppResources.Id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            findViewById(AppResources.Id.cancel).requestFocus();
        }else {
            // With no usable video or photo item, the plain exit dialog is shown and a fixed image
            // path is loaded into qr_image.
            this.setContentView(AppResources.Layout.dialog_exit_app);
            LazyLoadingImageView qrImage = (LazyLoadingImageView) findViewById(AppResources.Id.qr_image);
            qrImage.loadImage("ft-info/tv_raltefen_wechat_id.jpg", "");

            findViewById(AppResources.Id.confirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ExitAppActivity.this.onExitClicked(view);
                }
            });
            findViewById(AppResources.Id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            findViewById(AppResources.Id.cancel).requestFocus();
        }
    }

    @Override
    protected void onInitData(BaseFragment baseFragment) {
    }

    @Override
    public void onExitClicked(View v) {
        // Confirm does not finish this activity itself; it only calls preloadAppData with the
        // activity's context.
        RalteFenNavigator.preloadAppData(getContext());
    }

    @Override
    public void finish() {
        // videoView is cleared after super.finish so a late onPrepared callback sees null and does
        // not start playback; afterFinish runs last.
        super.finish();
        videoView = null;
        afterFinish();
    }
}
