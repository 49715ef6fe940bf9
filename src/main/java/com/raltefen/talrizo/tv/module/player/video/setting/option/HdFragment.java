/*
 * Offers high and standard definition for the current video. High definition can only be picked
 * when UserManager marks the user as VIP or PaymemberUtils reports an active membership; otherwise
 * a notice dialog shows for 3000 ms and nothing changes. A real change flips the UserManager flag
 * and reloads the video through the activity. Every allowed click, changed or not, notifies the
 * host so its row titles update.
 */
package com.raltefen.talrizo.tv.module.player.video.setting.option;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrizo.core.app.BaseFragment;
import com.talrizo.core.bean.VideoInfo;
import com.talrizo.core.bodymeasure.UserManager;
import com.raltefen.talrizo.tv.AppResources;
import com.raltefen.talrizo.tv.module.billing.pay.PaymemberUtils;
import com.talrizo.core.util.ViewUtils;

public class HdFragment extends SettingOptionFragment {
  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    return inflater.inflate(AppResources.Layout.video_setting_hd, container, false);
  }

  @Override
  protected void initView(Bundle savedInstanceState) {
    View hdView = findView(AppResources.Id.hd);
    View notHdView = findView(AppResources.Id.notHd);

    hdView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Acts only when HD is off; clicking while HD is already on just notifies.
        if (!UserManager.getInstance().isHdEnabled()) {
          if (!UserManager.getInstance().isVip() && !PaymemberUtils.isMemberActive()) {
            View debugView = View.inflate(getActivity(), AppResources.Layout.dialog_activity_toast, null);
            ((TextView)debugView.findViewById(AppResources.Id.content)).setText("高清视频为会员专享，请购买会员后切换高清视频");
            // Returns before notifyHostChanged, so a refused pick leaves the host untouched.
            ViewUtils.showDialog(getHostActivity(), debugView, 3000L);
            return;
          }
          UserManager.getInstance().setHdEnabled(true);
          reloadVideo();
        }
        notifyHostChanged();

      }
    });
    notHdView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (UserManager.getInstance().isHdEnabled()) {
          UserManager.getInstance().setHdEnabled(false);
          reloadVideo();
        }
        notifyHostChanged();
      }
    });

    refreshData();
  }

  @Override
  protected void onEvent(BaseFragment fragment) {
    View hdView = findView(AppResources.Id.hd);
    findView(AppResources.Id.notHd);
    VideoInfo videoInfo = getVideoInfo();
    // The HD choice stays visible only for a non-null, non-blank HD URL; for example, "  " trims
    // to length 0 and hides it.
    hdView.setVisibility(
        videoInfo!=null && videoInfo.getHdUrl()!=null && videoInfo.getHdUrl().trim().length()>0 ? View.VISIBLE : View.GONE
    );
  }

  /**
   * Down on the standard choice and Up on the high choice are consumed, so focus stays between the
   * two choices instead of leaving the page.
   */
  public boolean handleKeyEvent(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
      View v = findView(AppResources.Id.notHd);
      if (v.isFocused()) {
        return true;
      }
    }
    else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
      View v = findView(AppResources.Id.hd);
      if (v.isFocused()) {
        return true;
      }
    }
    return false;
  }
}
