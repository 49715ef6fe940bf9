/*
 * Picks what to play in initContent and sends every start of playback through reloadVideo. A
 * lesson is played when both ids are present. It may first wait for the video to be fetched from
 * the server, and then for the pre-roll advert fragment to finish. reloadVideo stops both player
 * views, picks the URL and shows only one view, chosen by the player setting. Both views call the
 * same prepared and completed handlers. The playing flag is shared with the settings panel:
 * releasePlayer clears it, and onSettingsChanged restarts playback only while it is clear. Whether
 * the settings container is visible decides where the keys go.
 */
package com.raltefen.talrizo.tv.module.player.video;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.raltefen.talrizo.tv.AppResources;
import com.raltefen.talrizo.tv.app.BaseActivityTV;
import com.raltefen.talrizo.tv.app.RalteFenNavigator;
import com.raltefen.talrizo.tv.module.player.video.setting.VideoSettingFragment;
import com.raltefen.talrizo.tv.ui.video.VideoView;
import com.talrizo.core.bean.Advert;
import com.talrizo.core.bean.CdnInfo;
import com.talrizo.core.bean.Program;
import com.talrizo.core.bean.ProgramDaily;
import com.talrizo.core.bean.VideoInfo;
import com.talrizo.core.bean.response.ResultUtils;
import com.talrizo.core.bean.response.TrainingResponse;
import com.talrizo.core.bean.response.VideoListResponse;
import com.talrizo.core.bodymeasure.UserManager;
import com.talrizo.core.business.advert.AdvertManager;
import com.talrizo.core.business.video.VideoCatalog;
import com.talrizo.core.data.PayContext;
import com.talrizo.core.network.http.HttpClient;
import com.talrizo.core.network.http.HttpRequest;
import com.talrizo.core.network.http.HttpResponse;
import com.talrizo.core.thread.BackgroundTask;
import com.talrizo.core.train.TrainManager;
import com.talrizo.core.util.JsonUtils;

import java.util.Arrays;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Plays a video: a program's preview (the intent's data), a lesson of a program (its program and
 * daily ids), or a video of the recent list (as JSON). A lesson starts after the pre-roll advert
 * that the main screen prepared, and when it is played to its end it is recorded as finished; the
 * screen then returns RESULT_OK. The menu key opens the player settings.
 */
public class VideoPlayerActivity extends BaseActivityTV implements AdvertVideoFragment.AdvertFinishListener, VideoSettingFragment.Host {

    /**
     * Set from the extras; with hideReport, this mode makes completion skip all recording and just
     * close the screen.
     */
    private boolean previewMode;
    private boolean gotoPayment;
    private boolean hideReport;
    private Uri previewUri;
    /**
     * -1 means no lesson; isLesson needs both ids to be zero or more, so 0 is a valid id.
     */
    private int programId = -1;
    private int dailyId = -1;
    private PayContext payContext;
    private VideoInfo video;
    /**
     * Set true by reloadVideo before the view is prepared, and false by releasePlayer and
     * onVideoCompleted; onSettingsChanged reads it to decide whether to restart.
     */
    private boolean playing;

    private VideoView videoView;
    /**
     * The second player view, shown instead of videoView when the default-player setting is off;
     * it is fully qualified because both classes are named VideoView.
     */
    private com.raltefen.talrizo.tv.ui.video.ijkplayer.VideoView ijkVideoView;

    @Override
    protected void initContent(Bundle extras) {
        setContentView(AppResources.Layout.activity_video_player);
        videoView = (VideoView) findViewById(AppResources.Id.videoView);
        ijkVideoView = (com.raltefen.talrizo.tv.ui.video.ijkplayer.VideoView) findViewById(AppResources.Id.ijkVideoView);
        previewMode = extras.getBoolean("KEY_B_VIDEO_PREVIEW", false);
        gotoPayment = extras.getBoolean("KEY_B_GOTO_PAYMENT", false);
        hideReport = extras.getBoolean("KEY_HIDE_REPORT", false);
        programId = extras.getInt("KEY_I_PROGRAM_ID", -1);
        dailyId = extras.getInt("KEY_I_DAILY_ID", -1);
        payContext = JsonUtils.fromJson(extras.getString("KEY_O_PAY_CONTEXT"), PayContext.class);
        // For a lesson this value is replaced below, so only the recent-list case plays the parsed
        // bean.
        video = JsonUtils.fromJson(extras.getString("KEY_O_VIDEO_BEAN"), VideoInfo.class);
        // Used only when video is null, because reloadVideo prefers the video's play URL.
        previewUri = getIntent().getData();

        // Lesson ids win over a video bean or preview URI; for example, programId 3 with dailyId 0
        // plays that lesson even when KEY_O_VIDEO_BEAN is also set.
        if (isLesson()) {
            Program program = TrainManager.getInstance().getProgram(programId);
            ProgramDaily daily = Program.getDailyBean(program, dailyId);
            // The return is needed because the code below reads daily.getVideoId().
            if (daily == null) {
                finish();
                return;
            }
            // Tries the catalogue's cache first; on a miss, one id is queried and the lesson
            // starts only from the callback, and the return at the end keeps it from also starting
            // here with no video.
            video = VideoCatalog.getInstance().getVideo(daily.getVideoId());
            if (video == null) {
                VideoCatalog.getInstance().queryVideos(this, Arrays.asList(daily.getVideoId()), new HttpClient.ResponseCallback<VideoListResponse>() {
                    @Override
                    public void onResponse(HttpRequest request, HttpResponse response, VideoListResponse result) {
                        // Only the first returned video is used; an empty or missing list counts
                        // as failure and closes the screen after the error is shown.
                        if (ResultUtils.isSuccess(result) && result.getVideos() != null && !result.getVideos().isEmpty()) {
                            video = result.getVideos().get(0);
                            startLesson();
                        } else {
                            showResponseError(result);
                            finish();
                        }
                    }
                });
                return;
            }
            startLesson();
        } else if (video != null || previewUri != null) {
            reloadVideo();
        } else {
            finish();
        }
    }

    private boolean isLesson() {
        return programId >= 0 && dailyId >= 0;
    }

    /** Shows the prepared pre-roll advert first, when there is one; else plays the lesson. */
    private void startLesson() {
        // When an advert is prepared, playback waits for onAdvertFinish. The commit allows state
        // loss because this can run from a network callback after the state has been saved.
        Advert advert = AdvertManager.getInstance().getAdvert();
        if (advert != null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(AppResources.Id.advertContent, AdvertVideoFragment.newInstance(advert)).commitAllowingStateLoss();
        } else {
            reloadVideo();
        }
    }

    /**
     * Both flags are ignored here: the advert fragment is removed so the video area shows, then
     * the lesson plays.
     */
    @Override
    public void onAdvertFinish(boolean completeIfSuccess, boolean sleepScreen) {
        Fragment f = getSupportFragmentManager().findFragmentById(AppResources.Id.advertContent);
        if (f != null) {
            getSupportFragmentManager().beginTransaction().remove(f).commitAllowingStateLoss();
        }
        reloadVideo();
    }

    public VideoInfo getVideoInfo() {
        return video;
    }

    public CdnInfo getCurrentCdn() {
        return VideoCatalog.getInstance().getCurrentCdn();
    }

    /** The id of the video whose lines (CDNs) are offered. */
    public String getZhuboId() {
        // Empty for a preview played from the intent's URI, which has no video bean.
        return video != null ? String.valueOf(video.getId()) : "";
    }

    public boolean isPlaying() {
        return playing;
    }

    /** Plays the video (again) with the current settings: player, HD and network. */
    public void reloadVideo() {
        // Releasing first stops the old stream on either view and clears playing before a new
        // start is set up.
        releasePlayer();
        // The video's play URL, with the HD setting, wins; else the preview URI. For example,
        // preview mode with no bean plays the intent's data.
        String url = video != null ? VideoCatalog.getInstance().getPlayUrl(video, UserManager.getInstance().isHdEnabled())
                : previewUri != null ? previewUri.toString() : null;
        // With no URL the method returns with playing left false and the loading view untouched.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        ((TextView) findViewById(AppResources.Id.videoTitle)).setText(video != null ? video.getTitle() : "");
        findViewById(AppResources.Id.loading).setVisibility(View.VISIBLE);
        // Set before preparing, so a settings change during loading does not trigger a second
        // reload.
        playing = true;
        // The hidden view is set to GONE so only one video surface shows; both branches wire the
        // same two handlers.
        if (UserManager.getInstance().isDefaultPlayer()) {
            ijkVideoView.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // The loading view is hidden and playback starts only once the stream is
                    // prepared.
                    onVideoPrepared();
                    videoView.start();
                }
            });
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    onVideoCompleted();
                }
            });
            videoView.setVideoPath(url);
        } else {
            videoView.setVisibility(View.GONE);
            ijkVideoView.setVisibility(View.VISIBLE);
            ijkVideoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(IMediaPlayer mp) {
                    onVideoPrepared();
                    ijkVideoView.start();
                }
            });
            // This setter is the MediaPlayer one that the ijk view inherits from the platform
            // VideoView.
            ijkVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    onVideoCompleted();
                }
            });
            ijkVideoView.setVideoPath(url);
        }
    }

    private void onVideoPrepared() {
        findViewById(AppResources.Id.loading).setVisibility(View.GONE);
    }

    /** Plays from the network chosen in the settings. */
    public void switchCdn(String videoId) {
        reloadVideo();
    }

    /** Stops the player; the next reload starts it with the current settings. */
    public void releasePlayer() {
        // Both views are stopped whichever one is visible, since the player setting may have
        // changed between reloads.
        playing = false;
        videoView.stopPlayback();
        ijkVideoView.stopPlayback();
    }

    /** Runs after the option page's click, which may release the player after telling this. */
    @Override
    public void onSettingsChanged() {
        BackgroundTask.post(new Runnable() {
            @Override
            public void run() {
                // Restarts only if the click released the player and the screen is not closing; if
                // the option left playback running, nothing happens.
                if (!playing && !isFinishing()) {
                    reloadVideo();
                }
            }
        });
    }

    /**
     * A lesson played to its end is recorded as finished and, as a recent video is, counted as
     * played; then the screen returns RESULT_OK. A preview ends on the membership page when asked to.
     */
    private void onVideoCompleted() {
        playing = false;
        // No progress is recorded in these modes; for example, a preview started with gotoPayment
        // opens the member payment page and then closes.
        if (previewMode || hideReport) {
            if (gotoPayment) {
                RalteFenNavigator.startMemberPaymentDefault(this);
            }
            finish();
        } else if (isLesson()) {
            // The screen closes only in the finishDaily callback; a failed answer shows its error
            // but still returns RESULT_OK.
            TrainManager.getInstance().recordVideoPlay(this, video.getId());
            TrainManager.getInstance().finishDaily(this, programId, dailyId, null, null, new HttpClient.ResponseCallback<TrainingResponse>() {
                @Override
                public void onResponse(HttpRequest request, HttpResponse response, TrainingResponse result) {
                    if (!ResultUtils.isSuccess(result)) {
                        showResponseError(result);
                    }
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            });
        } else {
            TrainManager.getInstance().recordVideoPlay(this, video.getId());
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    /**
     * Null until the first menu key adds the fragment.
     */
    private VideoSettingFragment getSettings() {
        return (VideoSettingFragment) getSupportFragmentManager().findFragmentById(AppResources.Id.settingContent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        View settings = findViewById(AppResources.Id.settingContent);
        // The first open uses commitNow so the fragment exists before the container is shown;
        // later opens only refresh its data.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (settings.getVisibility() == View.VISIBLE) {
                settings.setVisibility(View.GONE);
            } else {
                if (getSettings() == null) {
                    getSupportFragmentManager().beginTransaction().replace(AppResources.Id.settingContent, new VideoSettingFragment()).commitNow();
                } else {
                    getSettings().refreshData();
                }
                settings.setVisibility(View.VISIBLE);
            }
            return true;
        }
        // While the panel is visible, Back hides it instead of leaving the screen, and other keys
        // go to the fragment first; keys it does not handle fall through to the default handling.
        if (settings.getVisibility() == View.VISIBLE) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                settings.setVisibility(View.GONE);
                return true;
            }
            if (getSettings() != null && getSettings().handleKeyEvent(keyCode, event)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Stops both players before the base class tears the screen down.
        releasePlayer();
        super.onDestroy();
    }
}
