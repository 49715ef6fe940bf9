/*
 * Shared base for the option pages. It finds the listener to notify, checking the parent fragment
 * first and then the activity, and forwards video, reload, line-switch and release requests to the
 * host activity. Each helper that touches the activity casts it to VideoPlayerActivity, so
 * subclasses must be shown inside that activity.
 */
package com.raltefen.talrizo.tv.module.player.video.setting.option;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.talrizo.core.bean.VideoInfo;
import com.raltefen.talrizo.tv.app.TvBaseFragment;
import com.raltefen.talrizo.tv.module.player.video.VideoPlayerActivity;

public abstract class SettingOptionFragment extends TvBaseFragment {
  SettingListener findHost() {
    Fragment parent = getParentFragment();
    if (parent instanceof SettingListener) {
      return (SettingListener)parent;
    }
    else {
      FragmentActivity activity = getActivity();
      if (activity instanceof SettingListener) {
        return (SettingListener)activity;
      }
    }
    return null;
  }

  protected VideoInfo getVideoInfo() {
    return ((VideoPlayerActivity)getActivity()).getVideoInfo();
  }

  protected void reloadVideo() {
    ((VideoPlayerActivity)getActivity()).reloadVideo();
  }

  protected void selectCdn(String zhuboId) {
    ((VideoPlayerActivity)getActivity()).switchCdn(zhuboId);
  }


  /**
   * Does nothing when neither parent nor activity is a SettingListener. In this panel the parent
   * is VideoSettingFragment, which passes the call on to its own Host.
   */
  public void notifyHostChanged() {
    SettingListener host = findHost();
    if (host!=null) {
      host.onOptionChanged();
    }
  }

  public interface SettingListener {
    void onOptionChanged();
  }

  public void releasePlayer() {
    ((VideoPlayerActivity)getActivity()).releasePlayer();
  }
}
