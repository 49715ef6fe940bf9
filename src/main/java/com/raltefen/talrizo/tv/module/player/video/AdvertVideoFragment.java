/*
 * Shows one advert as either a downloaded local video or a remote image, and tells the host
 * activity when it ends. initView picks the path: a video URL selects one of two player views
 * according to the user's player setting, otherwise the image branch runs, and with no advert or
 * no URL it fails at once. Every path that gets going ends in a countdown task that updates the
 * remaining-seconds label and reports success when it reaches zero, while error, missing-file and
 * two-second timeout checks report failure. All outcomes go through finishAdvert, whose finished
 * flag lets the activity hear only the first one.
 */
package com.raltefen.talrizo.tv.module.player.video;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrizo.core.app.BaseFragment;
import com.talrizo.core.bean.Advert;
import com.talrizo.core.business.advert.AdvertManager;
import com.talrizo.core.business.download.DownloadManager;
import com.talrizo.core.bodymeasure.UserManager;
import com.talrizo.core.thread.BackgroundTask;
import com.talrizo.core.ui.imageview.LazyLoadingImageView;
import com.talrizo.core.util.BundleBuilder;
import com.talrizo.core.util.FileCache;
import com.talrizo.core.util.JsonUtils;
import com.talrizo.core.util.TimerUtil;
import com.raltefen.talrizo.tv.R;
import com.raltefen.talrizo.tv.app.TvBaseFragment;
import com.raltefen.talrizo.tv.ui.video.VideoView;

import java.io.File;
import java.util.TimerTask;

public class AdvertVideoFragment extends TvBaseFragment {

    /**
     * Serializes the advert to JSON and stores it under the same bundle key that initView reads
     * back.
     */
    public static final AdvertVideoFragment newInstance(Advert advert){
        AdvertVideoFragment fragment = new AdvertVideoFragment();
        fragment.setArguments(BundleBuilder.create().put("KEY_O_ADVERMENTS", JsonUtils.toJson(advert)).build());
        return fragment;
    }

	private Advert advert;

	/**
	 * Set by the first finishAdvert run, so later error, timeout or countdown calls do not notify
	 * the activity again.
	 */
	private boolean finished;

	/**
	 * The single live countdown; both startCountdown overloads cancel the previous task before
	 * replacing it, so two timers never update the label together.
	 */
	private TimerTask countdownTask;

	/**
	 * Countdown length in milliseconds for the image path: 10000 unless the advert supplies a
	 * positive duration.
	 */
	long durationMs = 10 * 1000;
	/**
	 * True selects the platform-backed VideoView, false the ijkplayer VideoView; initView
	 * refreshes it from UserManager.
	 */
	private boolean useDefaultPlayer = true;

    /**
     * Implemented by the host activity; completeIfSuccess is true only when a countdown reaches
     * zero, and every call in this class passes false for sleepScreen.
     */
    interface AdvertFinishListener {
		void onAdvertFinish(boolean completeIfSuccess, boolean sleepScreen);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.adv_video_pre, container, false);
	}

	@Override
	protected void initView(Bundle savedInstanceState) {
		useDefaultPlayer = UserManager.getInstance().isDefaultPlayer();
		// Parses the advert from the bundle handed to initView; if that yields null, the advert
		// AdvertManager currently holds is used instead.
		advert = JsonUtils.fromJson(savedInstanceState.getString("KEY_O_ADVERMENTS"), Advert.class);
		// Hidden until a countdown actually starts, so no number shows before the video is
		// prepared or the image is back.
		findView(R.id.leftTimeContainer).setVisibility(View.GONE);

		if (advert == null) {
			advert = AdvertManager.getInstance().getAdvert();
		}
		// An advert with neither a video nor an image URL cannot be shown, so it is reported as
		// failed immediately.
		if (advert == null || (TextUtils.isEmpty(advert.getVideoUrl()) && TextUtils.isEmpty(advert.getImageUrl()))) {
			finishAdvert(false, false);
		} else {
			// A video URL takes priority when both URLs are present.
			if (!TextUtils.isEmpty(advert.getVideoUrl())) {
				if (this.useDefaultPlayer) {
					playSystemVideo();
				} else {
					playIjkVideo();
				}
			} else {
				showImageAd();
			}
		}
	}

	/**
	 * Plays the local copy in the platform VideoView, hiding the ijkplayer view and the image.
	 */
	private void playSystemVideo(){
		final VideoView videoView = (VideoView) findView(R.id.advVideo);
		findView(R.id.advIjkVideo).setVisibility(View.GONE);
		final LazyLoadingImageView imageView = (LazyLoadingImageView) findView(R.id.advImage);
		videoView.setVisibility(View.VISIBLE);
		imageView.setVisibility(View.GONE);
		AdvertVideoFragment.this.showLoading();

		// Once prepared, the spinner is hidden and a posted runnable starts the countdown and then
		// playback.
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				AdvertVideoFragment.this.hideLoading();
				BackgroundTask.post(new Runnable() {
					@Override
					public void run() {
						durationMs = videoView.getDuration();
						startCountdown(videoView);
						videoView.start();
					}
				});
			}
		});
		// Any playback error ends the advert as failed; returning true marks the error as handled.
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				finishAdvert(false, false);
				return true;
			}
		});

		File dir = DownloadManager.getInstance().getDownloadDir();
		// The local path is built from the download directory and the video URL; if no file is
		// there, the advert fails without trying to stream.
		String url = DownloadManager.getInstance().getLocalPath(dir.getAbsolutePath(), advert.getVideoUrl());
		if (!FileCache.exists(url)) {
			finishAdvert(false, false);
		} else {
			videoView.setVideoPath(url);
			// Playback is started here and again when prepared; any exception from this early call
			// is ignored.
			try {
				videoView.start();
			} catch (Exception e) {
			}
			// 两秒后视频仍无时长，则结束广告
			BackgroundTask.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (videoView != null && videoView.getDuration() <= 0) {
						finishAdvert(false, false);
					}
				}
			}, 2000);
		}
	}

	/**
	 * Same flow as playSystemVideo, using the ijkplayer view and its listener types, with the
	 * platform view hidden.
	 */
	private void playIjkVideo(){
		final com.raltefen.talrizo.tv.ui.video.ijkplayer.VideoView videoView = (com.raltefen.talrizo.tv.ui.video.ijkplayer.VideoView) findView(R.id.advIjkVideo);
		findView(R.id.advVideo).setVisibility(View.GONE);
		final LazyLoadingImageView imageView = (LazyLoadingImageView) findView(R.id.advImage);
		videoView.setVisibility(View.VISIBLE);
		imageView.setVisibility(View.GONE);
		AdvertVideoFragment.this.showLoading();

		videoView.setOnPreparedListener(new tv.danmaku.ijk.media.player.IMediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(tv.danmaku.ijk.media.player.IMediaPlayer mp) {
				AdvertVideoFragment.this.hideLoading();
				BackgroundTask.post(new Runnable() {
					@Override
					public void run() {
						durationMs = videoView.getDuration();
						startCountdown(videoView);
						videoView.start();
					}
				});
			}
		});
		videoView.setOnErrorListener(new tv.danmaku.ijk.media.player.IMediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(tv.danmaku.ijk.media.player.IMediaPlayer mp, int what, int extra) {
				finishAdvert(false, false);
				return true;
			}
		});

		File dir = DownloadManager.getInstance().getDownloadDir();
		String url = DownloadManager.getInstance().getLocalPath(dir.getAbsolutePath(), advert.getVideoUrl());
		if (!FileCache.exists(url)) {
			finishAdvert(false, false);
		} else {
			videoView.setVideoPath(url);
			try {
				videoView.start();
			} catch (Exception e) {
			}
			// 两秒后视频仍无时长，则结束广告
			BackgroundTask.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (videoView != null && videoView.getDuration() <= 0) {
						finishAdvert(false, false);
					}
				}
			}, 2000);
		}
	}

	private void showImageAd(){
		final VideoView videoView = (VideoView) findView(R.id.advVideo);
		final com.raltefen.talrizo.tv.ui.video.ijkplayer.VideoView ijkVideoView = (com.raltefen.talrizo.tv.ui.video.ijkplayer.VideoView) findView(R.id.advIjkVideo);
		final LazyLoadingImageView imageView = (LazyLoadingImageView) findView(R.id.advImage);
		videoView.setVisibility(View.GONE);
		ijkVideoView.setVisibility(View.GONE);
		imageView.setVisibility(View.VISIBLE);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setImageGotListener(new LazyLoadingImageView.ImageGotListener() {
			@Override
			public void onImageGot(LazyLoadingImageView imageView, boolean success) {
				// Example: an advert duration of 5000 gives a 5000 ms countdown, while null or 0
				// falls back to 10000 ms.
				durationMs = (advert.getDuration() != null && advert
						.getDuration().longValue() > 0) ? advert.getDuration()
						: (10 * 1000);
				// The cast selects the platform overload; with a null view the countdown measures
				// wall-clock time against durationMs.
				startCountdown((VideoView) null);
			}
		});
		imageView.loadImage(advert.getImageUrl(), "");
		startImageTimeout();
	}

	/**
	 * Starts or restarts the countdown for the platform view, or for the image when null, shows
	 * the label and records one show with AdvertManager on every call.
	 */
	private void startCountdown(final VideoView videoView) {
		if (this.countdownTask != null) {
			this.countdownTask.cancel();
		}
		this.countdownTask = new TimerTask() {
			// Captured when the task is built; only the image countdown measures elapsed time from
			// it.
			long startTime = System.currentTimeMillis();

			@Override
			public void run() {
				BackgroundTask.post(new Runnable() {
					@Override
					public void run() {
						if (getActivity() == null) {
							// This resolves to the enclosing TimerTask's cancel and stops further
							// ticks once the fragment has no activity.
							cancel();
							return;
						}
						long left;
						if (videoView != null) {
							left = videoView.getDuration()
									- videoView.getCurrentPosition();
						} else {
							left = durationMs
									- (System.currentTimeMillis() - startTime);
						}
						// Half a second is taken off so the advert ends slightly early. Example:
						// duration 15000 and position 3200 give 11300, so the label shows 11; an
						// image 9600 ms into a 10000 ms countdown gives -100 and finishes.
						left -= 500;
						updateLeftTime(left);
						// This is the only success path: the task cancels itself and reports
						// completion.
						if(left <= 0){
							cancel();
							finishAdvert(true, false);
						}
					}
				});
			}
		};

		// Hands the task to TimerUtil with arguments 0 and 100; each run only posts its work
		// through BackgroundTask.
		TimerUtil.schedule(this.countdownTask, 0, 100);
		this.findView(R.id.leftTimeContainer).setVisibility(View.VISIBLE);
		AdvertManager.getInstance().recordShow(new Advert[]{advert});

	}

	/**
	 * Same countdown for the ijkplayer view, reached only from playIjkVideo.
	 */
	private void startCountdown(final com.raltefen.talrizo.tv.ui.video.ijkplayer.VideoView videoView) {
		if (this.countdownTask != null) {
			this.countdownTask.cancel();
		}
		this.countdownTask = new TimerTask() {
			long startTime = System.currentTimeMillis();

			@Override
			public void run() {
				BackgroundTask.post(new Runnable() {
					@Override
					public void run() {
						if (getActivity() == null) {
							cancel();
							return;
						}
						long left;
						if (videoView != null) {
							left = videoView.getDuration()
									- videoView.getCurrentPosition();
						} else {
							left = durationMs
									- (System.currentTimeMillis() - startTime);
						}
						left -= 500;
						updateLeftTime(left);
						if(left <= 0){
							cancel();
							finishAdvert(true, false);
						}
					}
				});
			}
		};

		TimerUtil.schedule(this.countdownTask, 0, 100);
		this.findView(R.id.leftTimeContainer).setVisibility(View.VISIBLE);
		AdvertManager.getInstance().recordShow(new Advert[]{advert});

	}

	/**
	 * Hides the spinner at once, then, in a posted runnable, notifies the activity only while
	 * finished is still false; activities not implementing the listener are skipped, and
	 * exceptions from the callback are swallowed.
	 */
	private void finishAdvert(final boolean success, final boolean sleepScreen) {
		hideLoading();
		BackgroundTask.post(new Runnable() {
			@Override
			public void run() {
				if(!finished){
					finished = true;
					try {
						FragmentActivity activity = getActivity();
						if (activity instanceof AdvertFinishListener) {
							((AdvertFinishListener) activity).onAdvertFinish(success, sleepScreen);
						}
					} catch (Exception e) {
					}
				}
			}
		});
	}

	private void updateLeftTime(final long left) {
		final TextView leftTime = (TextView) findView(R.id.leftTime);
		if (leftTime != null) {
			// Integer division truncates toward zero and max clamps negatives: 11300 shows 11,
			// -100 shows 0 and -1500 shows 0.
			leftTime.setText("" + Math.max(0, (left / 1000)));
		}
	}

	@Override
	protected void onEvent(BaseFragment fragment) {

	}

	/**
	 * Looks up the image view again when the delay expires, and if the image is still not loaded
	 * after 2000 ms the advert fails.
	 */
	private void startImageTimeout() {
		BackgroundTask.postDelayed(new Runnable() {
			@Override
			public void run() {
				LazyLoadingImageView v = (LazyLoadingImageView) findView(R.id.advImage);
				if (v != null && !v.isImageLoaded()) {
					finishAdvert(false, false);
				}
			}
		}, 2000);
	}

	@Override
	public void onDestroyView() {
		// 停止可见视频的播放
		final VideoView videoView = (VideoView) findView(R.id.advVideo);
		// Only the visible player was used for this advert, so only that one is stopped.
		if (videoView != null && videoView.getVisibility() == View.VISIBLE) {
			videoView.stopPlayback();
		}
		// 停止可见视频的播放
		final com.raltefen.talrizo.tv.ui.video.ijkplayer.VideoView ijkVideoView = (com.raltefen.talrizo.tv.ui.video.ijkplayer.VideoView) findView(R.id.advIjkVideo);
		if (ijkVideoView != null && ijkVideoView.getVisibility() == View.VISIBLE) {
			ijkVideoView.stopPlayback();
		}
		super.onDestroyView();
	}

}
