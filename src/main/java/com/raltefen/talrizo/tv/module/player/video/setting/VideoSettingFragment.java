/*
 * Shows the settings panel of a TV video player. On the left are three rows: definition, line and
 * player. On the right is a content area holding the option page that matches the focused or
 * clicked row. Each row swaps a fresh HdFragment, CdnFragment or PlayerFragment into that area,
 * and those pages report back through SettingListener.onOptionChanged, which this fragment
 * forwards to its own Host. refreshTitles rebuilds the row titles from UserManager flags and the
 * activity's current line. handleKeyEvent stops D-pad moves past the top and bottom rows and hands
 * other cases to the current page; getActivity() is cast to VideoPlayerActivity, so the panel only
 * works inside that activity.
 */
package com.raltefen.talrizo.tv.module.player.video.setting;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrizo.core.app.BaseFragment;
import com.talrizo.core.bean.CdnInfo;
import com.talrizo.core.bodymeasure.UserManager;
import com.talrizo.core.business.video.VideoCatalog;
import com.raltefen.talrizo.tv.AppResources;
import com.raltefen.talrizo.tv.app.TvBaseFragment;
import com.raltefen.talrizo.tv.module.player.video.VideoPlayerActivity;
import com.raltefen.talrizo.tv.module.player.video.setting.option.CdnFragment;
import com.raltefen.talrizo.tv.module.player.video.setting.option.HdFragment;
import com.raltefen.talrizo.tv.module.player.video.setting.option.PlayerFragment;
import com.raltefen.talrizo.tv.module.player.video.setting.option.SettingOptionFragment;

public class VideoSettingFragment extends TvBaseFragment implements SettingOptionFragment.SettingListener {
  /**
   * Checks the parent fragment first and only then the activity, so a Host parent wins over a Host
   * activity; returns null when neither implements Host.
   */
  Host findHost() {
    Fragment parent = getParentFragment();
    if (parent instanceof Host) {
      return (Host)parent;
    }
    else {
      FragmentActivity activity = getActivity();
      if (activity instanceof Host) {
        return (Host)activity;
      }
    }
    return null;
  }

  @Override
  public void onOptionChanged() {
    // With no Host found the notice is dropped silently.
    VideoSettingFragment.Host host = findHost();
    if (host!=null) {
      host.onSettingsChanged();
    }
  }


  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    return inflater.inflate(AppResources.Layout.video_setting, container, false);
  }

  @Override
  protected void initView(Bundle savedInstanceState) {
    View hdView = findView(AppResources.Id.video_hd_layout);
    View cdnView = findView(AppResources.Id.video_cdn_layout);
    View playerView = findView(AppResources.Id.video_player_layout);

    // Focus alone swaps the right-hand page, so moving the D-pad over the rows previews each
    // option page. Each swap builds a new fragment that replaces the old one in
    // AppResources.Id.content, and commitAllowingStateLoss lets the swap run even after state has
    // been saved.
    hdView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
          getChildFragmentManager().beginTransaction().replace(AppResources.Id.content, new HdFragment()).commitAllowingStateLoss();
        }
      }
    });
    cdnView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
          getChildFragmentManager().beginTransaction().replace(AppResources.Id.content, new CdnFragment()).commitAllowingStateLoss();
        }
      }
    });
    playerView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
          getChildFragmentManager().beginTransaction().replace(AppResources.Id.content, new PlayerFragment()).commitAllowingStateLoss();
        }
      }
    });
    // Clicks repeat the same swap, so clicking an already focused row rebuilds its page from
    // scratch.
    hdView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        getChildFragmentManager().beginTransaction().replace(AppResources.Id.content, new HdFragment()).commitAllowingStateLoss();
      }
    });
    cdnView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        getChildFragmentManager().beginTransaction().replace(AppResources.Id.content, new CdnFragment()).commitAllowingStateLoss();
      }
    });
    playerView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        getChildFragmentManager().beginTransaction().replace(AppResources.Id.content, new PlayerFragment()).commitAllowingStateLoss();
      }
    });

    // refreshData comes from the base class; onHiddenChanged calls it again each time the panel is
    // shown.
    refreshData();
  }

  /**
   * Event hook of the base class; here its only job is to rebuild the row titles.
   */
  @Override
  protected void onEvent(BaseFragment fragment) {
    refreshTitles();
  }

  /**
   * Sets each row title to the choice now in effect. The definition and player rows each get one
   * of two fixed labels chosen by the UserManager flags, and the line row is handled by
   * refreshCdn. Focus then goes to the definition row, whose focus listener also swaps the
   * HdFragment page into the content area.
   */
  private void refreshTitles() {
    TextView hdTitleText = (TextView)findView(AppResources.Id.hdTitleText);
    if (UserManager.getInstance().isHdEnabled()) {
      hdTitleText.setText("高清");
    }
    else {
      hdTitleText.setText("标清");
    }
    TextView playerTitleText = (TextView)findView(AppResources.Id.playerTitleText);
    if (UserManager.getInstance().isDefaultPlayer()) {
      playerTitleText.setText("默认播放器");
    }
    else {
      playerTitleText.setText("软解播放器");
    }
    refreshCdn();
    findView(AppResources.Id.video_hd_layout).requestFocus();
  }


  @Override
  public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);
    // Only showing the panel refreshes it; hiding leaves the titles as they were.
    if (!hidden) {
      refreshData();
    }
  }

  // Returns true to consume the key; otherwise the current option page decides.
  public boolean handleKeyEvent(int keyCode, KeyEvent event) {
    // Down on the bottom (player) row is consumed so focus cannot leave the row list. Otherwise
    // the current page decides; for example, HdFragment consumes Down when its standard choice is
    // focused. A false result lets normal focus search move on.
    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
      View v = findView(AppResources.Id.video_player_layout);
      if (v.isFocused()) {
        return true;
      }
      Fragment f = getChildFragmentManager().findFragmentById(AppResources.Id.content);
      if (f instanceof HdFragment) {
        return ((HdFragment)f).handleKeyEvent(keyCode, event);
      }
      else if (f instanceof CdnFragment) {
        return ((CdnFragment)f).handleKeyEvent(keyCode, event);
      }
      else if (f instanceof PlayerFragment) {
        return ((PlayerFragment)f).handleKeyEvent(keyCode, event);
      }
    }
    else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
      // Up mirrors Down, with the top (definition) row as the stop point.
      View v = findView(AppResources.Id.video_hd_layout);
      if (v.isFocused()) {
        return true;
      }
      Fragment f = getChildFragmentManager().findFragmentById(AppResources.Id.content);
      if (f instanceof HdFragment) {
        return ((HdFragment)f).handleKeyEvent(keyCode, event);
      }
      else if (f instanceof CdnFragment) {
        return ((CdnFragment)f).handleKeyEvent(keyCode, event);
      }
      else if (f instanceof PlayerFragment) {
        return ((PlayerFragment)f).handleKeyEvent(keyCode, event);
      }

    }
    else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
      // Left pulls focus back to the row that matches the page shown and consumes the key, even
      // when focus is already on the rows. With no page yet it falls through to false.
      Fragment f = getChildFragmentManager().findFragmentById(AppResources.Id.content);
      if (f instanceof HdFragment) {
        findView(AppResources.Id.video_hd_layout).requestFocus();
        return true;
      }
      else if (f instanceof CdnFragment) {
        findView(AppResources.Id.video_cdn_layout).requestFocus();
        return true;
      }
      else if (f instanceof PlayerFragment) {
        findView(AppResources.Id.video_player_layout).requestFocus();
        return true;
      }
    }
    // Right and other keys, and cases where the content area holds none of the three pages, are
    // left to the caller.
    return false;
  }

  /**
   * Hides the line row when VideoCatalog reports no multiple lines for this zhuboId, since there
   * is nothing to pick. Its title is the current line's name, or a fixed fallback label when the
   * activity has none.
   */
  protected void refreshCdn() {
    View cdnView = findView(AppResources.Id.video_cdn_layout);
    CdnInfo currentCdnInfo = ((VideoPlayerActivity)getActivity()).getCurrentCdn();
    String zhuboId = ((VideoPlayerActivity)getActivity()).getZhuboId();
    boolean hasMultipleCdn = VideoCatalog.getInstance().hasMultipleCdn(zhuboId);
    cdnView.setVisibility(hasMultipleCdn ? View.VISIBLE : View.GONE);

    ((TextView)cdnView.findViewById(AppResources.Id.cdnTitleText)).setText(currentCdnInfo != null ? currentCdnInfo.getName() : "默认线路");

  }


  /**
   * Implemented by the parent fragment or activity that needs to know when any setting was picked.
   */
  public interface Host {
    void onSettingsChanged();
  }
}
