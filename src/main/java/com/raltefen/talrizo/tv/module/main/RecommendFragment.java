/*
 * Shows the recommended bonus items from BonusManager in a horizontal grid and opens one when it
 * is clicked. initView wires the adapter and grid listeners, resets focus and calls refreshData;
 * onEvent copies the current recommend items into the adapter. A click reads the item id from the
 * view tag, marks it read, and opens the matching item either by routing its URL through
 * SchemeRouter or by previewing its video. Focus moves between the grid and the host activity
 * through FocusDelegate and onKeyEvent.
 */
package com.raltefen.talrizo.tv.module.main;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrizo.core.app.BaseFragment;
import com.talrizo.core.bean.BonusItem;
import com.talrizo.core.business.bonus.BonusManager;
import com.talrizo.core.ui.gridview.HorizontalGridView;
import com.talrizo.core.ui.imageview.LazyLoadingImageView;
import com.talrizo.core.util.ViewUtils;
import com.raltefen.talrizo.tv.AppResources;
import com.raltefen.talrizo.tv.app.BaseActivityTV;
import com.raltefen.talrizo.tv.app.FocusDelegate;
import com.raltefen.talrizo.tv.app.GridFragment;
import com.raltefen.talrizo.tv.app.SchemeRouter;
import com.raltefen.talrizo.tv.app.RalteFenNavigator;

import java.util.ArrayList;
import java.util.List;

public class RecommendFragment extends GridFragment {

    private BonusAdapter adapter;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.initGestureDetector();
        return inflater.inflate(AppResources.Layout.main_raltefen_recommend_list, container, false);
    }

    @Override
    protected void initView(@Nullable Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        HorizontalGridView gridView = (HorizontalGridView) findView(AppResources.Id.gridView);
        adapter = new BonusAdapter();
        gridView.setAdapter(adapter);
        this.setupGridListeners(gridView);
        // The fragment starts in the unfocused state by calling onFocusLost before loading data.
        this.onFocusLost();
        this.refreshData();
    }

    @Override
    public void onFocusChanged() {
        // selectedItemView comes from GridFragment, and with no selection nothing is focused. The
        // host activity must implement FocusDelegate.
        if(selectedItemView!=null) {
            View calendarView = selectedItemView.findViewById(AppResources.Id.bonus);
            ((FocusDelegate)this.getActivity()).startViewFocus(calendarView);
        }
    }

    @Override
    public void onFocusLost() {
        ((FocusDelegate)this.getActivity()).resetFocus();
    }

    @Override
    protected void onEvent(BaseFragment baseFragment) {
        List<BonusItem> items = BonusManager.getInstance().getRecommendItems();
        // The size test passes for any non-null list, so an empty result clears the grid; null
        // leaves the current items shown.
        if(items!=null && items.size() >= 0) {
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        adapter = null;
        itemClickListener = null;
    }

    /**
     * Created with the fragment, so it already exists when createBonusHolder attaches it to each
     * item view.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Object tag = view.getTag();
            // The tag is the item id set in bindBonusHolder, and views without an Integer tag are
            // ignored. The id is marked read before the lookup, so the new indicator hides when
            // the item is next bound.
            if(tag instanceof Integer) {
                int itemId = (Integer) tag;
                BonusManager.getInstance().markRead(getContext(), new int[]{itemId});
                List<BonusItem> list = BonusManager.getInstance().getRecommendItems();
                if(list!=null && list.size()>=0){
                    // Every item with that id is opened, not just the first, and no match means no
                    // action.
                    for(BonusItem item : list){
                        if(item!=null  && item.getId()==itemId){
                            openItem(item);
                        }
                    }
                }
            }
        }
    };

    private void openItem(BonusItem item) {
        // A non-blank URL takes priority over video, and items with only a photo, no URL and no
        // video, do nothing when clicked.
        if(item.getUrl()!=null && item.getUrl().trim().length()>0) {
            boolean handled = SchemeRouter.route((BaseActivityTV) this.getActivity(), item.getUrl(), null);
            // When SchemeRouter reports the URL unhandled, a dialog with a fixed
            // unsupported-version message is shown through ViewUtils.showDialog, passing 3000 as
            // its last argument; the route call also requires a BaseActivityTV host.
            if (!handled) {
                View v = View.inflate(this.getActivity(), AppResources.Layout.dialog_activity_toast, null);
                TextView contentLabel = (TextView) v.findViewById(AppResources.Id.content);
                contentLabel.setText("当前版本不支持, 请关注下载最新版");
                ViewUtils.showDialog(this.getHostActivity(), v, 3000);
            }
        }else {
            boolean hasVideo = item.getVideo()!=null && item.getVideo().trim().length()>0;
            boolean hasPhoto = item.getPhoto()!=null && item.getPhoto().trim().length()>0;
            if(hasPhoto){
            }
            if(hasVideo){
                RalteFenNavigator.startVideoPlayerPreview(this.getHostActivity(), item.getVideo(), true);
            }
        }
    }


    private class BonusViewHolder extends RecyclerView.ViewHolder {
        public BonusViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holds its own list of the items: setItems replaces the contents, and callers must then call
     * notifyDataSetChanged, as onEvent does.
     */
    private class BonusAdapter extends RecyclerView.Adapter {

        List<BonusItem> items = new ArrayList<>();

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindBonusHolder((BonusViewHolder)holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createBonusHolder(parent, viewType);
        }

        public void setItems(List<BonusItem> list) {
            items.clear();
            items.addAll(list);
        }

        public BonusViewHolder createBonusHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(RecommendFragment.this.getContext());
            View view = inflater.inflate(AppResources.Layout.bonus_item, parent, false);
            // Item views must be focusable to receive D-pad focus and clickable to trigger
            // itemClickListener.
            view.setEnabled(true);
            view.setClickable(true);
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            view.setBackgroundColor(getResources().getColor(AppResources.ColorRes.transparent));
            view.setOnClickListener(itemClickListener);
            return new BonusViewHolder(view);
        }

        public void bindBonusHolder(BonusViewHolder holder, int position) {
            BonusItem item = items.get(position);
            // The id tag is what itemClickListener reads back, and the new indicator visibility is
            // set on both branches because holders are recycled.
            holder.itemView.setTag(item.getId());
            LazyLoadingImageView imageView = (LazyLoadingImageView) holder.itemView.findViewById(AppResources.Id.bonus_image);
            imageView.loadImage(item.getPhoto(), "");
            if(BonusManager.getInstance().isRead(item.getId())) {
                holder.itemView.findViewById(AppResources.Id.newIndicator).setVisibility(View.GONE);
            }else {
                holder.itemView.findViewById(AppResources.Id.newIndicator).setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            return items!=null? items.size() : 0;
        }
    };

    /**
     * KEYCODE_UNKNOWN is consumed. Without grid focus, left and right pass through unhandled, and
     * any other key moves focus into the grid. With grid focus, up hands focus back to the app
     * recommend row; this requires the host to be a RalteFenMainActivity.
     */
    public boolean onKeyEvent(int keyCode, KeyEvent event) {
        boolean handled = false;
        if(keyCode == KeyEvent.KEYCODE_UNKNOWN){
            handled = true;
        }else {
            // Any key other than KEYCODE_UNKNOWN marks the grid as touched and clears touchDown,
            // both of which are GridFragment state.
            gridTouched = true;
            touchDown = false;
            if (!gridHasFocus) {
                if(keyCode== KeyEvent.KEYCODE_DPAD_LEFT || keyCode==KeyEvent.KEYCODE_DPAD_RIGHT){

                }else {
                    focusGrid();
                    handled = true;
                }
            }else {
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    // Grid focus is released and reset before focusAppRecommend is called, so the
                    // app recommend row takes focus last.
                    releaseGridFocus();
                    onFocusLost();
                    ((RalteFenMainActivity)this.getActivity()).focusAppRecommend();
                    handled = true;
                }
            }
        }
        return handled;
    }
}
