/*
 * Reads one advert from the bundle given to initView and plays its downloaded video or shows its
 * image, runs a countdown and reports the result to the host activity. A video URL chooses a
 * player view from the user's setting, while an image-only advert uses the image view. Both paths
 * start a countdown that shows the remaining seconds and reports success at zero. Errors, a
 * missing local file and two-second timeouts report failure instead. Besides this, a toast names
 * the chosen player, clicks on the root view open the advert's landing page, and the view with id
 * back is revealed by the platform-view countdown. Results pass through finishAdvert, whose
 * finished flag keeps only the first.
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
import com.talrizo.core.util.FileCache;
import com.talrizo.core.util.JsonUtils;
import com.talrizo.core.util.TimerUtil;
import com.raltefen.talrizo.tv.R;
import com.raltefen.talrizo.tv.app.AdvertNavigator;
import com.raltefen.talrizo.tv.app.BaseActivityTV;
import com.raltefen.talrizo.tv.app.TvBaseFragment;
import com.raltefen.talrizo.tv.ui.video.VideoView;

import java.io.File;
import java.util.TimerTask;

/**
 * 旧版广告页：从参数读取广告，播放视频或显示图片并倒计时
 */
@Deprecated
public class LegacyAdvertVideoFragment extends TvBaseFragment {

	/**
	 * Parsed in initView; unlike AdvertVideoFragment there is no AdvertManager fallback, so a null
	 * here ends the advert at once.
	 */
	private Advert advert;

	/**
	 * Latched true by the first finishAdvert runnable so later failure or success calls are
	 * ignored.
	 */
	private boolean finished;

	/**
	 * Current countdown task; replaced, after cancelling the previous one, on each startCountdown
	 * call.
	 */
	private TimerTask countdownTask;

	/**
	 * Used by the image countdown only, as total milliseconds; 10000 until an image callback sets
	 * it.
	 */
	long durationMs = 10 * 1000;
	/**
	 * Chooses between the platform VideoView and the ijkplayer VideoView.
	 */
	private boolean useDefaultPlayer = true;

	/**
	 * Same callback shape as AdvertVideoFragment.AdvertFinishListener; finishAdvert tests the
	 * activity against that interface, not this one.
	 */
	interface LegacyAdvertFinishListener {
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
		advert = JsonUtils.fromJson(savedInstanceState.getString("KEY_O_ADVERMENTS"), Advert.class);
		findView(R.id.leftTimeContainer).setVisibility(View.GONE);

		// Missing advert or both URLs empty means nothing to show, so the advert fails immediately
		// and no click handler is set.
		if (advert == null || (TextUtils.isEmpty(advert.getVideoUrl()) && TextUtils.isEmpty(advert.getImageUrl()))) {
			finishAdvert(false, false);
		} else {
			if (!TextUtils.isEmpty(advert.getVideoUrl())) {
				// The toast makes the selected player visible on screen before playback starts.
				if (this.useDefaultPlayer) {
					com.talrizo.core.util.ViewUtils.showToast(getContext(), "默认播放器");
					playSystemVideo();
				} else {
					com.talrizo.core.util.ViewUtils.showToast(getContext(), "~~软解播放器~~");
					playIjkVideo();
				}
			} else {
				showImageAd();
			}
			// Attached only when the advert is usable, so the whole root view acts as the click
			// target.
			this.getView().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only a non-blank landing URL counts: the click is recorded first, then
					// AdvertNavigator opens the advert, which needs the host to be a
					// BaseActivityTV because of the cast.
					if (advert != null && advert.getLandingUrl() != null && advert.getLandingUrl().trim().length() > 0) {
						AdvertManager.getInstance().recordClick(advert);
						AdvertNavigator.openAdvert((BaseActivityTV) getActivity(), advert, null);
					}
				}
			});
		}
	}

	/**
	 * Shows the platform VideoView, hides the other player and the image, and keeps the spinner up
	 * until preparation finishes.
	 */
	private void playSystemVideo(){
		final VideoView videoView = (VideoView) findView(R.id.advVideo);
		findView(R.id.advIjkVideo).setVisibility(View.GONE);
		final LazyLoadingImageView imageView = (LazyLoadingImageView) findView(R.id.advImage);
		videoView.setVisibility(View.VISIBLE);
		imageView.setVisibility(View.GONE);
		LegacyAdvertVideoFragment.this.showLoading();

		// The player's own duration is copied into durationMs, but the video countdown reads
		// position and duration from the view on every tick.
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				LegacyAdvertVideoFragment.this.hideLoading();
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
		// Returning true tells MediaPlayer the error is handled; the advert ends as failed.
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				finishAdvert(false, false);
				return true;
			}
		});

		File dir = DownloadManager.getInstance().getDownloadDir();
		// Playback needs the file already downloaded; its path combines the download directory
		// with the video URL, and a missing file ends the advert as failed.
		String url = DownloadManager.getInstance().getLocalPath(dir.getAbsolutePath(), advert.getVideoUrl());
		if (!FileCache.exists(url)) {
			finishAdvert(false, false);
		} else {
			videoView.setVideoPath(url);
			// Early start whose exceptions are dropped; the prepared callback calls start again.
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
	 * Mirrors playSystemVideo for the ijkplayer view, hiding the platform view instead.
	 */
	private void playIjkVideo(){
		final com.raltefen.talrizo.tv.ui.video.ijkplayer.VideoView videoView = (com.raltefen.talrizo.tv.ui.video.ijkplayer.VideoView) findView(R.id.advIjkVideo);
		findView(R.id.advVideo).setVisibility(View.GONE);
		final LazyLoadingImageView imageView = (LazyLoadingImageView) findView(R.id.advImage);
		videoView.setVisibility(View.VISIBLE);
		imageView.setVisibility(View.GONE);
		LegacyAdvertVideoFragment.this.showLoading();

		videoView.setOnPreparedListener(new tv.danmaku.ijk.media.player.IMediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(tv.danmaku.ijk.media.player.IMediaPlayer mp) {
				LegacyAdvertVideoFragment.this.hideLoading();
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

	/**
	 * Hides both players and stretches the image to fill its view; the countdown waits for the
	 * image callback.
	 */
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
				// The countdown starts whether or not the image loaded (success is not checked).
				durationMs = (advert.getDuration() != null && advert
						.getDuration().longValue() > 0) ? advert.getDuration()
						: (10 * 1000);
				// Null view means the countdown is timed from the clock. Example: with durationMs
				// 8000, it reports success after about 7500 ms.
				startCountdown((VideoView) null);
			}
		});
		imageView.loadImage(advert.getImageUrl(), "");
		// Guards against an image that never arrives: after 2000 ms without a loaded image, the
		// advert fails.
		startImageTimeout();
	}

	/**
	 * Countdown for the platform view, or for the image when null; each call records another show.
	 */
	private void startCountdown(final VideoView videoView) {
		if (this.countdownTask != null) {
			this.countdownTask.cancel();
		}
		this.countdownTask = new TimerTask() {
			// Start of the clock-based countdown; set when the task object is created, not when it
			// first runs.
			long startTime = System.currentTimeMillis();

			@Override
			public void run() {
				BackgroundTask.post(new Runnable() {
					@Override
					public void run() {
						if (getActivity() == null) {
							// Refers to the outer TimerTask's cancel; a detached fragment stops
							// ticking without reporting anything.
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
						// Subtracting 500 ms makes the advert finish half a second early. Example:
						// 20000 duration at position 4000 gives 15500, shown as 15.
						left -= 500;
						updateLeftTime(left);
						// Success is reported only here; the task cancels itself before calling
						// finishAdvert.
						if(left <= 0){
							cancel();
							finishAdvert(true, false);
						}
					}
				});
			}
		};

		// Passes 0 and 100 to TimerUtil; every run defers its work through BackgroundTask.post.
		TimerUtil.schedule(this.countdownTask, 0, 100);
		this.findView(R.id.leftTimeContainer).setVisibility(View.VISIBLE);
		// Only this overload shows the back view, so it appears for the platform player and for
		// image adverts but not for ijkplayer.
		this.findView(R.id.back).setVisibility(View.VISIBLE);
		AdvertManager.getInstance().recordShow(new Advert[]{advert});

	}

	/**
	 * ijkplayer counterpart of the countdown above, without showing the back view.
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
	 * The spinner is hidden at once; the notification runs in a posted runnable guarded by
	 * finished, so at most one result reaches the activity.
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
						// An activity that does not implement
						// AdvertVideoFragment.AdvertFinishListener gets no callback, and any
						// exception from the callback is ignored.
						if (activity instanceof AdvertVideoFragment.AdvertFinishListener) {
							((AdvertVideoFragment.AdvertFinishListener) activity).onAdvertFinish(success, sleepScreen);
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
			// Whole seconds, truncated toward zero and never below 0: 15500 shows 15, -300 shows
			// 0.
			leftTime.setText("" + Math.max(0, (left / 1000)));
		}
	}

	@Override
	protected void onEvent(BaseFragment fragment) {

	}

	/**
	 * The view is looked up again when the delay expires, so a null lookup skips the check.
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
		// Only the player made visible for this advert is stopped; a hidden player was never
		// started.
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
