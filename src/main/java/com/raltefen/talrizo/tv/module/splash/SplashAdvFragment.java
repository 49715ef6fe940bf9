/*
 * Shows a single splash advert fetched from AdvertManager, with a countdown and a skip button, and
 * reports the outcome to the host activity once. The advert list is loaded first; the first entry
 * is kept and its image loaded, and only a successful image load reveals the content, records a
 * show and starts the countdown. Timers at 2000 ms (no advert yet) and 4000 ms after the response
 * (image not loaded) give up with gotoMainPage false. Clicking or pressing a key opens the landing
 * page and pauses the countdown; the countdown restarts when the navigator callback runs or when
 * the fragment resumes. All outcomes go through finishAdv, whose callbackSent flag lets the
 * activity hear just once.
 */
package com.raltefen.talrizo.tv.module.splash;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrizo.core.business.ActionCallback;
import com.talrizo.core.business.advert.AdvertManager;
import com.talrizo.core.network.http.HttpClient;
import com.talrizo.core.network.http.HttpRequest;
import com.talrizo.core.network.http.HttpResponse;
import com.talrizo.core.bean.Advert;
import com.talrizo.core.bean.response.AdvertResult;
import com.talrizo.core.bean.response.ResultUtils;
import com.talrizo.core.bodymeasure.AppConfig;
import com.talrizo.core.app.BaseFragment;
import com.talrizo.core.thread.BackgroundTask;
import com.talrizo.core.ui.imageview.LazyLoadingImageView;
import com.talrizo.core.util.TimerUtil;
import com.raltefen.talrizo.tv.AppResources;
import com.raltefen.talrizo.tv.app.AdvertNavigator;
import com.raltefen.talrizo.tv.app.BaseActivityTV;
import com.raltefen.talrizo.tv.app.TvBaseFragment;

import java.util.TimerTask;

public class SplashAdvFragment extends TvBaseFragment {

    /**
     * Static, so shared by all instances; initView overwrites both from AppConfig before use.
     */
    static long adDurationMs = 10000;
    static long skipEnableMs = 6000;

    /**
     * The first advert from a successful response; null until then, and the timeouts and click
     * handlers test for that.
     */
    Advert advert;

    long startTime;

    TimerTask countdownTask;

    /**
     * Set after opening a landing page so that the countdown restarts on return; cleared by the
     * first resumeCountdown that uses it.
     */
    boolean resumePending;

    /**
     * Once true, later finishAdv calls do nothing, e.g. a response arriving after the 2000 ms
     * timeout already reported.
     */
    boolean callbackSent;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(AppResources.Layout.splash_adv, container, false);
    }

    @Override
    protected void initView(Bundle savedInstanceState) {

        adDurationMs = AppConfig.getInstance().getAdDurationMs();
        // Durations over 5000 ms enable skip at 70%: 10000 gives 7000, so skip enables once under
        // 7000 ms remain, i.e. after 3000 ms. 4000 gives 4000, enabling skip from the first tick
        // with any time elapsed.
        skipEnableMs = adDurationMs > 5000 ? ((long)(adDurationMs * 0.7)) : adDurationMs;

        final View advContent = findView(AppResources.Id.advContent);
        View advButton = advContent.findViewById(AppResources.Id.advButton);
        View skipButton = advContent.findViewById(AppResources.Id.skipButton);

        // Hidden until the image arrives, so no empty frame is shown, and the GONE state marks
        // that the show has not yet been recorded.
        advContent.setVisibility(View.GONE);
        skipButton.setEnabled(false);

//        「立即参加瘦身营」
        advButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAdClick();
            }
        });

//        广告
        advContent.findViewById(AppResources.Id.advView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAdClick();
            }
        });
//        「跳过」
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelCountdown();
                finishAdv(true, false);
            }
        });

        AdvertManager.getInstance().loadAdverts(getContext(), AdvertManager.POSITION_SPLASH, null, new HttpClient.ResponseCallback<AdvertResult>() {
            @Override
            public void onResponse(HttpRequest req, HttpResponse resp, AdvertResult data) {
                // Drops the response if the fragment has already been detached from its activity.
                if (SplashAdvFragment.this.getActivity() == null) return;
                // A failed result or an empty list reports gotoMainPage false, which makes the
                // activity show the logo.
                if (ResultUtils.isSuccess(data) && data.getAdvers() != null && data.getAdvers().size() > 0) {
                    SplashAdvFragment.this.advert = data.getAdvers().get(0);
                    AdvertManager.getInstance().saveAdverts(new Advert[]{advert});
                    refreshData();
                    scheduleLoadTimeout();
                } else {
                    finishAdv(false, false);
                }
            }
        });

        // Starts at once, in parallel with the request: if no advert is set 2000 ms later, the
        // fragment gives up.
        scheduleAdTimeout();

        LazyLoadingImageView advImageView = (LazyLoadingImageView) findView(AppResources.Id.advView);
        advImageView.setImageGotListener(new LazyLoadingImageView.ImageGotListener() {
            @Override
            public void onImageGot(LazyLoadingImageView view, boolean success) {
                if(success) {
                    Activity activity = SplashAdvFragment.this.getActivity();
                    // The GONE check makes the show record, fade-in and countdown start happen
                    // only on the first successful image, and not after the activity begins
                    // finishing.
                    if (advert != null && activity != null && !activity.isFinishing() && advContent.getVisibility() == View.GONE) {
                        AdvertManager.getInstance().recordShow(new Advert[]{advert});
                        advContent.setVisibility(View.VISIBLE);
                        advContent.setAlpha(0f);
                        advContent.animate().alpha(1f).setDuration(300).start();
                        startCountdown();
                    }
                }
            }
        });
    }

    private void scheduleAdTimeout() {
        // Ending here only reports failure; a late response can still set the advert, but
        // callbackSent stops a second report.
        BackgroundTask.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (advert == null) {
                    finishAdv(false, false);
                }
            }
        }, 2000);
    }

    private void scheduleLoadTimeout() {
        // Armed only after an advert arrives: 4000 ms later, an image that has not loaded counts
        // as failure.
        BackgroundTask.postDelayed(new Runnable() {
            public void run() {
                LazyLoadingImageView advImageView = (LazyLoadingImageView) findView(AppResources.Id.advView);
                if (advImageView != null && !advImageView.isImageLoaded()) {
                    finishAdv(false, false);
                }
            }
        }, 4000);
    }

    @Override
    protected void onEvent(BaseFragment fragment) {
        LazyLoadingImageView advImageView = (LazyLoadingImageView) findView(AppResources.Id.advView);
        advImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        advImageView.loadImage(advert.getImageUrl(), "");

        // 「立即参加瘦身营」
        View advButton = findView(AppResources.Id.advButton);
        TextView advButtonText = (TextView) advButton.findViewById(AppResources.Id.advText);
        // Falls back to the advert content when the title is null or empty.
        advButtonText.setText(advert.getTitle() != null && advert.getTitle().length()>0 ? advert.getTitle() : advert.getContent());
        // The button is hidden when both title and content yield empty text.
        advButton.setVisibility(advButtonText.length() > 0 ? View.VISIBLE : View.GONE);
    }

    private void updateCountdown(final long remainingMs) {
        BackgroundTask.post(new Runnable() {
            public void run() {
                View skipButton = findView(AppResources.Id.skipButton);
                TextView timeLeft = skipButton != null ? (TextView) skipButton.findViewById(AppResources.Id.timeLeft) : null;
                if (skipButton != null) {
                    // remainingMs is the remaining time in ms.
                    skipButton.setEnabled(remainingMs < skipEnableMs);
                }
                if (timeLeft != null) {
                    // Rounds to the nearest second: 6450 ms shows 6 and 6500 shows 7; the max
                    // keeps negative overshoot from showing a negative number.
                    timeLeft.setText(String.valueOf(Math.max((remainingMs+500)/1000, 0)));
                }
            }
        });

    }

    /**
     * Resets startTime, so a restart runs the full duration again rather than the time left. It
     * ticks every 100 ms, and at remainingMs <= 0 it stops and finishes with gotoMainPage true.
     */
    void startCountdown() {

        this.startTime = System.currentTimeMillis();
        // Cancels any earlier task so that only one timer ticks against the new startTime.
        if (countdownTask != null) {
            countdownTask.cancel();
        }
        countdownTask = new TimerTask() {
            public void run() {
                // For example, with adDurationMs 10000 and 2300 ms elapsed, remainingMs is 7700.
                long remainingMs = adDurationMs - (System.currentTimeMillis() - SplashAdvFragment.this.startTime);
                updateCountdown(remainingMs);
                if (remainingMs <= 0) {
                    cancel();
                    finishAdv(true, false);
                }
            }
        };
        TimerUtil.schedule(countdownTask, 0, 100);
    }

    void resumeCountdown() {
        // Restarts only when a landing page was opened; both the navigator callback and onResume
        // call this, and clearing the flag makes the second call do nothing.
        if (resumePending) {
            startCountdown();
            resumePending = false;
        }
    }

    void cancelCountdown() {
        if (countdownTask != null) {
            countdownTask.cancel();
        }
    }

    /**
     * 处理键盘事件
     */
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        // keyCode is not checked: any key opens the landing page when the advert has a non-blank
        // URL, otherwise the key passes back to the activity.
        if (advert != null && advert.getLandingUrl() != null && advert.getLandingUrl().trim().length() > 0) {
            onAdClick();
            return true;
        }
        return false;
    }

    void onAdClick() {
        if (advert != null && advert.getLandingUrl() != null && advert.getLandingUrl().trim().length() > 0) {
            // Stops the countdown while the landing page is open so the advert does not expire
            // behind it.
            cancelCountdown();

            try {
                // Enables skip 1000 ms later even if the countdown had not reached the skip
                // threshold.
                BackgroundTask.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        View skipButton = findView(AppResources.Id.skipButton);
                        skipButton.setEnabled(true);
                    }
                }, 1000);
            } catch (Exception e) {
            }

            AdvertManager.getInstance().recordClick(advert);
            AdvertNavigator.openAdvert((BaseActivityTV)getActivity(), advert, new ActionCallback<Void>() {
                @Override
                public void onResult(Void data) {
                    resumeCountdown();
                }
            });
            // Marks the pause so that resuming the fragment restarts the countdown from the full
            // duration.
            resumePending = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeCountdown();
    }

    void finishAdv(final boolean gotoMainPage, final boolean outOfTime) {
        BackgroundTask.post(new Runnable() {
            public void run() {
                // The flag is set even when no listener is found, so a detached fragment also
                // never reports twice.
                if (!SplashAdvFragment.this.callbackSent) {
                    AdvFinishListener callback = SplashAdvFragment.this.getCallback();
                    if (callback != null) {
                        callback.onAdvFinished(gotoMainPage, outOfTime);
                    }
                    SplashAdvFragment.this.callbackSent = true;
                }
            }
        });
    }

    AdvFinishListener getCallback() {
        FragmentActivity activity = getActivity();
        // Returns null when the fragment is detached or its host does not implement the listener.
        return activity instanceof AdvFinishListener ? (AdvFinishListener) activity : null;
    }

    public interface AdvFinishListener {
        void onAdvFinished(boolean gotoMainPage, boolean outOfTime);
    }
}
