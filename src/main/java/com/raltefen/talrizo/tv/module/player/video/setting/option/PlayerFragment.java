/*
 * Offers the default player and the ijkPlayer choice, stored as one UserManager flag. Each click
 * sets the flag when it differs and notifies the host so the row title updates. It then asks the
 * activity to release its player, even when the choice was already in effect.
 */
package com.raltefen.talrizo.tv.module.player.video.setting.option;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talrizo.core.app.BaseFragment;
import com.talrizo.core.bodymeasure.UserManager;
import com.raltefen.talrizo.tv.AppResources;

public class PlayerFragment extends SettingOptionFragment {
  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    return inflater.inflate(AppResources.Layout.video_setting_player, container, false);
  }

  @Override
  protected void initView(Bundle savedInstanceState) {
    View defaultPlayerView = findView(AppResources.Id.defaultPlayer);
    View ijkPlayerView = findView(AppResources.Id.ijkPlayer);

    defaultPlayerView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!UserManager.getInstance().isDefaultPlayer()) {
          UserManager.getInstance().setDefaultPlayer(true);
        }
        notifyHostChanged();
        // Release comes after the notice, so the host's titles update before the player is torn
        // down.
        releasePlayer();
      }
    });
    ijkPlayerView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (UserManager.getInstance().isDefaultPlayer()) {
          UserManager.getInstance().setDefaultPlayer(false);
        }
        notifyHostChanged();
        releasePlayer();
      }
    });

    refreshData();
  }

  @Override
  protected void onEvent(BaseFragment fragment) {
  }

  /**
   * Down on the default choice and Up on the ijkPlayer choice are consumed, treating the default
   * choice as the bottom edge and ijkPlayer as the top.
   */
  public boolean handleKeyEvent(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
      View v = findView(AppResources.Id.defaultPlayer);
      if (v.isFocused()) {
        return true;
      }
    }
    else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
      View v = findView(AppResources.Id.ijkPlayer);
      if (v.isFocused()) {
        return true;
      }
    }
    return false;
  }
}
