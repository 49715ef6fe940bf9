/*
 * Lists the playback lines from VideoCatalog as clickable rows and switches the activity to the
 * one picked. Each row's tag holds its list index, and a click resolves that index against a
 * freshly fetched list, so an index that no longer exists changes nothing. When the picked line
 * differs from the activity's current one, it is stored in VideoCatalog and
 * VideoPlayerActivity.switchCdn is asked to apply it. Each click also notifies the host so its
 * titles refresh.
 */
package com.raltefen.talrizo.tv.module.player.video.setting.option;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrizo.core.app.BaseFragment;
import com.talrizo.core.bean.CdnInfo;
import com.talrizo.core.business.video.VideoCatalog;
import com.raltefen.talrizo.tv.AppResources;
import com.raltefen.talrizo.tv.module.player.video.VideoPlayerActivity;

import java.util.List;

public class CdnFragment extends SettingOptionFragment {
  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    return inflater.inflate(AppResources.Layout.video_setting_cdn, container, false);
  }

  @Override
  protected void initView(Bundle savedInstanceState) {
    List<CdnInfo> cdnInfoList = VideoCatalog.getInstance().getCdnList();

    final LinearLayout layout = (LinearLayout)findView(AppResources.Id.cdn_layout);

    // An empty list leaves the container without rows, so handleKeyEvent then never consumes a
    // key.
    if (cdnInfoList.size()>0) {
      View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Object tag = v.getTag();
          if (tag instanceof Integer) {
            int index = ((Integer)tag).intValue();

            CdnInfo currentCdnInfo = ((VideoPlayerActivity)getActivity()).getCurrentCdn();
            String zhuboId = ((VideoPlayerActivity)getActivity()).getZhuboId();

            List<CdnInfo> list = VideoCatalog.getInstance().getCdnList();
            if (index>=0 && index<list.size()) {
              CdnInfo oldCdnInfo = list.get(index);
              // Compared by reference, so clicking the line already in use neither stores it again
              // nor switches the stream.
              if (oldCdnInfo!=currentCdnInfo) {
                VideoCatalog.getInstance().setCurrentCdn(oldCdnInfo);
                selectCdn(zhuboId);
              }
            }
          }
          // Runs even when no switch happened, so the host re-reads its titles on every click.
          notifyHostChanged();

        }
      };

      for (CdnInfo cdnInfo : cdnInfoList) {
        View item = View.inflate(getContext(), AppResources.Layout.video_setting_cdn_item, null);
        TextView textView = (TextView)item.findViewById(AppResources.Id.cdn_item);
        textView.setText(cdnInfo.getName());
        // indexOf gives the position of the first equal entry; for example, the third line gets
        // tag 2.
        item.setTag(cdnInfoList.indexOf(cdnInfo));
        item.setOnClickListener(onClickListener);
        layout.addView(item);
      }
    }
  }

  @Override
  protected void onEvent(BaseFragment fragment) {
  }

  // Consumes the key when focus is already on the first or last line item.
  public boolean handleKeyEvent(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
      LinearLayout layout = (LinearLayout)findView(AppResources.Id.cdn_layout);
      // With three rows, only focus on the child at index 2 blocks Down.
      if (layout.getChildCount()>0 && layout.getChildAt(layout.getChildCount()-1).isFocused()) {
        return true;
      }
    }
    else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
      LinearLayout layout = (LinearLayout)findView(AppResources.Id.cdn_layout);
      if (layout.getChildCount()>0 && layout.getChildAt(0).isFocused()) {
        return true;
      }
    }
    return false;
  }
}
