/*
 * Plays a two-step logo animation and then tells the host activity it has finished. initView
 * starts a glint animation on the glint area; when it ends, the icon is made visible and given its
 * own animation. One second after that ends, the host is notified through LogoFinishListener if it
 * implements it. SplashActivity uses this signal to go on to the main activity.
 */
package com.raltefen.talrizo.tv.module.splash;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.talrizo.core.app.BaseFragment;
import com.talrizo.core.thread.BackgroundTask;
import com.raltefen.talrizo.tv.AppResources;
import com.raltefen.talrizo.tv.app.TvBaseFragment;

public class SplashLogoFragment extends TvBaseFragment {
    public interface LogoFinishListener {
        void onLogoFinished();
    }

    @Override
    protected void onPrepare() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(AppResources.Layout.splash, container, false);
    }

    /**
     * 第一步呈现动画
     */
    private void startGlintAnimation(final View view) {
        final View glintArea = view.findViewById(AppResources.Id.glint_area);

        Animation blinkStep2 = AnimationUtils.loadAnimation(getApplicationContext(), AppResources.Anim.glint_step_2);
        // setFillAfter keeps the glint area in its end state after step two instead of snapping
        // back.
        blinkStep2.setFillAfter(true);
        blinkStep2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // 第二步播放动画
                showIconAnimation(view);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        glintArea.startAnimation(blinkStep2);
    }

    private void showIconAnimation(final View view) {
        final View icon = view.findViewById(AppResources.Id.icon);
        // The icon must be visible before its animation starts, or the animation would run on a
        // hidden view.
        icon.setVisibility(View.VISIBLE);

        Animation iconAnimation = AnimationUtils.loadAnimation(getContext(), AppResources.Anim.splash_icon);
        iconAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Holds the final frame for 1000 ms before reporting, so the finished logo stays
                // on screen briefly.
                BackgroundTask.postDelayed(new Runnable() {
                    public void run() {
                        FragmentActivity activity = SplashLogoFragment.this.getActivity();
                        // instanceof is false for a null activity, so a fragment detached during
                        // the delay reports nothing.
                        if (activity instanceof LogoFinishListener) {
                            ((LogoFinishListener) activity).onLogoFinished();
                        }
                    }
                }, 1000);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        icon.startAnimation(iconAnimation);
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        // Passes the root view so both animation steps can look up their child views from it.
        startGlintAnimation(getView());
    }

    @Override
    protected void onEvent(BaseFragment fragment) {

    }


}
