/*
 * Shows the user's recently played videos as rows of four cells, grouped under today, yesterday
 * and earlier headings, and moves a cell highlight with D-pad keys. On start, loadRecentVideos
 * reads play stats from TrainManager, asks VideoCatalog to fetch any video info it lacks, and
 * displayVideos then keeps only cataloged entries, sorts them newest first and posts refreshData.
 * onEvent switches between the empty layout and the grid and refills the adapter from
 * buildGroupedList, which pads groups and records the header row of each group for getDayTitle.
 * Key handling, focus scaling and clicks all share selectedPosition as the row and pendingPosition
 * as the cell within it.
 */
package com.raltefen.talrizo.tv.module.main;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrizo.core.app.BaseFragment;
import com.talrizo.core.bean.VideoPlayStat;
import com.talrizo.core.bean.VideoInfo;
import com.talrizo.core.bean.response.ResultUtils;
import com.talrizo.core.bean.response.VideoListResponse;
import com.talrizo.core.train.TrainManager;
import com.talrizo.core.business.video.VideoCatalog;
import com.talrizo.core.network.http.HttpClient;
import com.talrizo.core.network.http.HttpRequest;
import com.talrizo.core.network.http.HttpResponse;
import com.talrizo.core.thread.BackgroundTask;
import com.talrizo.core.ui.gridview.VerticalGridView;
import com.talrizo.core.ui.imageview.LazyLoadingImageView;
import com.talrizo.core.util.DateUtil;
import com.raltefen.talrizo.tv.AppResources;
import com.raltefen.talrizo.tv.app.GridFragment;
import com.raltefen.talrizo.tv.app.RalteFenNavigator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RecentVideoFragment extends GridFragment {

    /**
     * Play stats that have catalog info, sorted newest first; the adapter's flat list is rebuilt
     * from this.
     */
    private List<VideoPlayStat> videoList = new ArrayList<>();

    private RecentAdapter adapter;

    /**
     * Times of the last accepted press per direction, used to drop repeats of the same key within
     * 200 ms.
     */
    private long lastLeftKeyTime= 0;
    private long lastRightKeyTime = 0;
    private long lastUpKeyTime = 0;
    private long lastDownKeyTime = 0;

    //是否显示空提示
    private boolean emptyShown = false;

    /**
     * Adapter row that carries each group's heading, or -1 when that group is empty.
     */
    private int todayRow = -1;
    private int yesterdayRow = -1;
    private int earlierRow = -1;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before the layout is inflated, so it must not depend on any view of this fragment.
        initGestureDetector();
        return inflater.inflate(AppResources.Layout.main_raltefen_recent, container, false);
    }


    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);

    }

    @Override
    protected void onEvent(BaseFragment fragment) {

        // A missing adapter or no loaded videos both count as empty, so the grid is hidden and
        // emptyShown makes handleKeyEvent use the empty-state keys.
        if(adapter == null || videoList == null || videoList.size() <= 0) {
            emptyShown = true;
            findView(AppResources.Id.gridView).setVisibility(View.GONE);
            findView(AppResources.Id.empty_layout).setVisibility(View.VISIBLE);
        } else {
            emptyShown = false;
            findView(AppResources.Id.gridView).setVisibility(View.VISIBLE);
            findView(AppResources.Id.empty_layout).setVisibility(View.GONE);
            // The adapter list is replaced in full, not merged, so padding and header rows from an
            // earlier refresh do not carry over.
            adapter.items.clear();
            if(videoList != null && videoList.size() > 0) {
                adapter.items.addAll(buildGroupedList());
            }
            adapter.notifyDataSetChanged();
        }
    }

    //封装数据
    private List<VideoPlayStat> buildGroupedList() {
        List<VideoPlayStat> result = new ArrayList<>();
        List<VideoPlayStat> todayVideos = new ArrayList<>();//今天
        List<VideoPlayStat> yesterdayVideos = new ArrayList<>();//昨天
        List<VideoPlayStat> earlierVideos = new ArrayList<>();//更早的
        // A group that is gone after a refresh must not keep its old row.
        todayRow = -1;
        yesterdayRow = -1;
        earlierRow = -1;

        // Each stat is bucketed by the day of its update time: day distance 0 goes to today, -1 to
        // yesterday, and every other value, including any positive one, to earlier.
        for(VideoPlayStat video : videoList) {
            long uploadTimeMills = video.getUpdateTime();
            long uploadDateMills = DateUtil.getDateMillis(uploadTimeMills);

            int distance = DateUtil.getDayDistance(getContext(), uploadDateMills);
            if(distance == 0) {
                todayVideos.add(video);
            }else if(distance == -1) {
                yesterdayVideos.add(video);
            }else {
                earlierVideos.add(video);
            }
        }

        //不足4的倍数就以占位视频填充至4的倍数
        if(todayVideos.size() % 4 != 0) {
            int number = 4 - (todayVideos.size() % 4);
            for(int i=0;i<number;i++) {
                todayVideos.add(newPlaceholderVideo());
            }
        }

        if(yesterdayVideos.size() % 4 != 0) {
            int number = 4 - (yesterdayVideos.size() % 4);
            for(int i=0;i<number;i++) {
                yesterdayVideos.add(newPlaceholderVideo());
            }
        }

        // Today is always the first group, so when it has items its heading sits on row 0.
        if(todayVideos.size() > 0) {
            todayRow = 0;
        }

        if(yesterdayVideos.size() > 0) {
            // With today padded to a multiple of four, yesterday's row is the count of today's
            // rows: 8 today items put the yesterday heading on row 2.
            yesterdayRow = todayVideos.size() / 4;
            if(todayVideos.size() % 4 > 0) {
                yesterdayRow = yesterdayRow + 1;
            }
        }

        if(earlierVideos.size() > 0) {
            // Earlier starts after both padded groups: 8 today plus 4 yesterday items put its
            // heading on row 3.
            int dataSize = todayVideos.size() + yesterdayVideos.size();
            earlierRow = (dataSize / 4);
            if(dataSize % 4 > 0) {
                earlierRow = earlierRow + 1;
            }
        }

        result.addAll(todayVideos);
        result.addAll(yesterdayVideos);
        result.addAll(earlierVideos);

        return result;
    }

    private VideoPlayStat newPlaceholderVideo() {
        // A blank stat used only to fill a group to a row boundary; key navigation sees it as
        // invalid when its video id is not positive.
        return new VideoPlayStat();
    }

    /**
     * A cell is invalid when it is null, a play stat with a non-positive video id, a VideoInfo
     * with an empty title, or any other type. Focus moves skip invalid cells and bindItemView
     * hides them.
     */
    private boolean isInvalidItem(Object obj) {
        if(obj == null) {
            return true;
        }
        if(obj instanceof VideoPlayStat) {
            VideoPlayStat video = (VideoPlayStat)obj;
            return video.getVideoId() <= 0;
        }else if(obj instanceof VideoInfo) {
            VideoInfo video = (VideoInfo)obj;
            return TextUtils.isEmpty(video.getTitle());
        }else {
            return true;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads on every start, so videos played elsewhere show up when the fragment returns;
        // onStart does not use the result.
        loadRecentVideos();
    }

    /**
     * Returns true only when a network query was started and the display will follow in its
     * callback, and false when the list is empty or every video is already cataloged.
     */
    private boolean loadRecentVideos() {

        List<VideoPlayStat> playStats = TrainManager.getInstance().getVideoPlayStats();
        if(playStats == null || playStats.size() <= 0) {
            BackgroundTask.post(new Runnable() {
                @Override
                public void run() {
                    showEmptyState();
                }
            });
            return false;
        }

        //找到没有缓存的那些课程，发请求拉回来
        List<Integer> unCachedVideoIds = new ArrayList<>();
        // Any stat whose video id has no catalog entry is collected, so one query can fetch all
        // missing videos.
        for(VideoPlayStat video : playStats) {
            VideoInfo videoInfo = VideoCatalog.getInstance().getVideo(video.getVideoId());
            if(videoInfo == null) {
                unCachedVideoIds.add(video.getVideoId());
            }
        }

        //如果需要从服务器拉取课程
        if(unCachedVideoIds.size() > 0) {
            VideoCatalog.getInstance().queryVideos(
                getContext(),
                unCachedVideoIds,
                new HttpClient.ResponseCallback<VideoListResponse>() {
                    @Override
                    public void onResponse(HttpRequest request, HttpResponse response, VideoListResponse object) {
                        // Only a successful response triggers a display. On failure nothing is
                        // shown and the previous grid state stays.
                        if(ResultUtils.isSuccess(object)) {
                            // All stats are passed here; displayVideos drops any that are still
                            // not cataloged after the fetch.
                            displayVideos(playStats);
                        }
                    }
                }
            );
            return true;
        }else {
            displayVideos(playStats);
            return false;
        }
    }

    /**
     * Unlike onEvent, this leaves the adapter contents as they are and only swaps which layout is
     * visible.
     */
    private void showEmptyState() {
        emptyShown = true;
        findView(AppResources.Id.gridView).setVisibility(View.GONE);
        findView(AppResources.Id.empty_layout).setVisibility(View.VISIBLE);
    }

    private void displayVideos(List<VideoPlayStat> videos) {
        if(videos != null) {
            // The shared list is cleared first, so a second load replaces the old entries instead
            // of adding duplicates.
            this.videoList.clear();
            //过滤掉还没缓存好的课程
            for(VideoPlayStat video : videos) {
                VideoInfo videoInfo = VideoCatalog.getInstance().getVideo(video.getVideoId());
                if(videoInfo != null) {
                    this.videoList.add(video);
                }
            }
            // Sorting happens before grouping, so each day group and the earlier group are also
            // newest first.
            sortByUpdateTime(this.videoList);

            BackgroundTask.post(new Runnable() {
                @Override
                public void run() {
                    refreshData();
                }
            });
        }
    }

    private void sortByUpdateTime(List<VideoPlayStat> src) {
        Collections.sort(src, new Comparator<VideoPlayStat>() {
            @Override
            public int compare(VideoPlayStat first, VideoPlayStat second) {
                long time1 = first.getUpdateTime();
                long time2 = second.getUpdateTime();
                // Compares instead of subtracting, so large timestamps cannot overflow the int
                // result. The newer stat orders first, and equal times keep their relative order
                // because the sort is stable.
                return time1 > time2 ? -1 : (time1 < time2 ? 1 : 0);
            }
        });
    }

    public boolean isItemLocked(int position) {
        // Returns false for every position, so the lock checks in focus and click handling never
        // block.
        return false;
    }

    @Override
    public void onFocusChanged() {

        // Returns early before a row has been selected or once the fragment is detached from its
        // activity.
        if (selectedItemView == null || this.getActivity() == null) {
            return;
        }

        // While the menu holds focus, grid cells are not enlarged.
        if (isItemLocked(selectedPosition) || ((RalteFenMainActivity)getActivity()).isMenuFocused()) {
            return;
        }

        View anchorView = null;
        // pendingPosition picks one of the four cell views inside the selected row view.
        if (pendingPosition == 0) {
            anchorView = selectedItemView.findViewById(AppResources.Id.item1);
        } else if (pendingPosition == 1) {
            anchorView = selectedItemView.findViewById(AppResources.Id.item2);
        } else if (pendingPosition == 2) {
            anchorView = selectedItemView.findViewById(AppResources.Id.item3);
        } else if (pendingPosition == 3) {
            anchorView = selectedItemView.findViewById(AppResources.Id.item4);
        }

        // The focused cell grows to 1.2 times over 50 ms and is kept as anchorView, so onFocusLost
        // can shrink that same view back to normal size.
        anchorView.animate().scaleX(1.2f).scaleY(1.2f).setDuration(50).start();
        this.anchorView = anchorView;
    }

    @Override
    public void onFocusLost() {

        if (anchorView != null) {
            anchorView.animate().scaleX(1.0f).scaleY(1.0f).start();
        }
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // When a touch has set both touchDown and skipNextFocus, one click is consumed and the
            // flag is cleared without opening a video.
            if (touchDown && skipNextFocus) {
                skipNextFocus = false;
                return;
            }

            if(isItemLocked(selectedPosition) || isClickLocked()) {
                return;
            }

            // selectedPosition is the row, pendingPosition the cell in it; rows hold four items.
            VideoPlayStat video = adapter.items.get(selectedPosition * 4 + pendingPosition);

            VideoInfo videoInfo = VideoCatalog.getInstance().getVideo(video.getVideoId());
            // The VideoInfo is looked up again by id from the catalog; the player is started with
            // request code 0.
            RalteFenNavigator.startVideoPlayerForResult(getHostActivity(), videoInfo, 0);
        }

    };

    private View createItemView() {

        // Inflated without a parent, so the RecyclerView supplies the layout params when it
        // attaches the row.
        View root = LayoutInflater.from(getActivity()).inflate(AppResources.Layout.main_raltefen_recent_viewgroup,null,false);
        // The row is enabled, clickable and focusable in both key and touch mode, so it can take
        // focus and deliver clicks to itemClickListener.
        root.setEnabled(true);
        root.setClickable(true);
        root.setFocusable(true);
        root.setFocusableInTouchMode(true);
        root.setBackgroundColor(getActivity().getResources().getColor(AppResources.ColorRes.transparent));

        root.setOnClickListener(itemClickListener);

        return root;
    }

    /**
     * position is an index into the flat list. An index outside the list gives no video, so the
     * cell is hidden, which lets a partial last row show fewer than four cells.
     */
    private View bindItemView(List<VideoPlayStat> videoList, int position, View root) {

        root.setBackgroundColor(getActivity().getResources().getColor(AppResources.ColorRes.transparent));

        VideoInfo video = null;
        if(position >= 0 && position < videoList.size()) {
            VideoPlayStat videoPlay = videoList.get(position);
            video = VideoCatalog.getInstance().getVideo(videoPlay.getVideoId());
        }

        //用不可见的view占位
        if(isInvalidItem(video)) {
            // GONE rather than removed, so the cell views stay in place and a later bind can show
            // them again.
            root.setVisibility(View.GONE);
            return root;
        }else {
            root.setVisibility(View.VISIBLE);
        }

        LazyLoadingImageView thumbnail = (LazyLoadingImageView) root.findViewById(AppResources.Id.photo);
        thumbnail.loadImage(video.getPhoto(),"");

        TextView videoTitleText = (TextView) root.findViewById(AppResources.Id.video_title);
        videoTitleText.setText(video.getTitle());

        TextView programTitleText = (TextView) root.findViewById(AppResources.Id.program_title);
        // The program title is hidden on every bound cell; only the thumbnail and video title are
        // shown.
        programTitleText.setVisibility(View.GONE);
        return root;
    }

    public boolean handleKeyEvent(int keyCode, KeyEvent event) {

        boolean isHandled = false;

        // Unknown key codes are consumed so they reach neither the grid nor the menu.
        if(keyCode == KeyEvent.KEYCODE_UNKNOWN) {
            return true;
        }

        // While the menu is focused, up and down move through the menu, and any enlarged grid cell
        // is reset first.
        if(keyCode == (KeyEvent.KEYCODE_DPAD_DOWN) && ((RalteFenMainActivity)getActivity()).isMenuFocused()) {
            //恢复界面上的缩放效果
            releaseGridFocus();
            onFocusLost();
            ((RalteFenMainActivity)getActivity()).moveMenuDown();
            return true;
        }

        if(keyCode == (KeyEvent.KEYCODE_DPAD_UP) && ((RalteFenMainActivity)getActivity()).isMenuFocused()) {
            //恢复界面上的缩放效果
            releaseGridFocus();
            onFocusLost();
            ((RalteFenMainActivity)getActivity()).moveMenuUp();
            return true;
        }

        //没有内容时的按键处理
        if (emptyShown) {

            if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                //恢复界面上的缩放效果
                releaseGridFocus();
                onFocusLost();
                ((RalteFenMainActivity)getActivity()).moveMenuUp();
                return true;
            }

            // With no videos, right moves focus into the empty layout, enlarges it to 1.1 times,
            // and records it as anchorView so a later onFocusLost shrinks it back.
            if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                selectedPosition = 0;
                View buttonCurrentFocus = findView(AppResources.Id.empty_layout);
                buttonCurrentFocus.requestFocus();
                buttonCurrentFocus.animate().scaleX(1.1f).scaleY(1.1f).setDuration(50).start();
                anchorView = buttonCurrentFocus;
                ((RalteFenMainActivity)getActivity()).onContentFocused();
                return true;
            }

            if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                releaseGridFocus();
                onFocusLost();
                ((RalteFenMainActivity)getActivity()).focusMenu();
                return true;
            }
        }

        // From here the event is treated as key navigation of the grid, not touch.
        gridTouched = true;
        touchDown = false;

        // The first key press while the grid lacks focus only gives the grid focus; no movement
        // happens on that press.
        if(!gridHasFocus) {
            focusGrid();
            isHandled = true;
        }else if(pendingPosition == 0 && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {//第一项向左，响应切换菜单
            //恢复界面上的缩放效果
            releaseGridFocus();
            onFocusLost();
            ((RalteFenMainActivity)getActivity()).focusMenu();
            isHandled = true;
        }else {
            if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                // A second left press within 200 ms of the last accepted one is consumed without
                // moving.
                if(System.currentTimeMillis() - lastLeftKeyTime < 200) {
                    return true;
                }
                lastLeftKeyTime = System.currentTimeMillis();

                if(pendingPosition == 1 || pendingPosition == 2 || pendingPosition == 3) {
                    pendingPosition = pendingPosition - 1;
                }
                onFocusLost();
                onFocusChanged();
                isHandled = true;
            }else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (System.currentTimeMillis() - lastRightKeyTime < 200) {
                    return true;
                }
                lastRightKeyTime = System.currentTimeMillis();

                // On the last cell of a row, right is consumed but the highlight stays put.
                if(pendingPosition == 3) {
                    isHandled = true;
                }else {
                    if(pendingPosition == 0 || pendingPosition == 1 || pendingPosition == 2) {
                        // Right moves only onto a valid cell, so in a row of two items the
                        // highlight stops on the second.
                        boolean isInvalidItem = isInvalidItem(getVideoAt(selectedPosition, pendingPosition + 1));
                        if(!isInvalidItem) {
                            pendingPosition = pendingPosition + 1;
                        }
                    }
                    onFocusLost();
                    onFocusChanged();
                    isHandled = true;
                }
            }else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                if (System.currentTimeMillis() - lastUpKeyTime < 200) {
                    return true;
                }
                lastUpKeyTime = System.currentTimeMillis();
                // Up and down leave isHandled false, so the method returns false after adjusting
                // the cell within the neighbouring row.
                moveFocusUp();
            }

            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (System.currentTimeMillis() - lastDownKeyTime < 200) {
                    return true;
                }
                lastDownKeyTime = System.currentTimeMillis();
                moveFocusDown();
            }
        }
        return isHandled;
    }

    /**
     * Picks the nearest valid cell at or left of the current column in the row above. If that row
     * does not exist, getVideoAt returns null for every cell and pendingPosition is left
     * unchanged.
     */
    private void moveFocusUp(){
        for(int i = pendingPosition; i >= 0; i--) {
            boolean isInvalidItem = isInvalidItem(getVideoAt(selectedPosition - 1, i));
            if(!isInvalidItem) {
                pendingPosition = i;
                break;
            }
        }
    }

    /**
     * Same search in the row below: from cell 3 into a last row holding two videos, cells 3 and 2
     * are out of range and the highlight lands on cell 1.
     */
    private void moveFocusDown(){
        for(int i = pendingPosition; i >= 0; i--) {
            boolean isInvalidItem = isInvalidItem(getVideoAt(selectedPosition + 1, i));
            if(!isInvalidItem) {
                pendingPosition = i;
                break;
            }
        }
    }

    private VideoPlayStat getVideoAt(int groupIndex, int itemIndex) {
        VideoPlayStat video = null;
        if (adapter != null && adapter.items.size() > 0) {
            // Each adapter row holds four flat items, so row 2 cell 1 is item 9. A negative or
            // too-large index yields null.
            int position = groupIndex * 4 + itemIndex;

            if (position < 0) {
                return null;
            }

            if (position >= 0 && position < adapter.items.size()) {
                video = adapter.items.get(position);
            }
        }
        return video;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is built only once per view, and refreshData runs right after it is set.
        if(adapter == null) {
            RecyclerView gridView = (RecyclerView) findView(AppResources.Id.gridView);
            adapter = new RecentAdapter();
            gridView.setAdapter(adapter);
            // One column makes each RecyclerView item a full row of four cells.
            int columnNumber = 1;
            ((VerticalGridView) gridView).setNumColumns(columnNumber);
            refreshData();
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the adapter makes the next onResume build and attach a new one to the new view.
        itemClickListener = null;
        adapter = null;
    }

    private class RecentAdapter extends RecyclerView.Adapter {

        /**
         * Flat list with padded today and yesterday groups first, then earlier videos; adapter row
         * r shows items 4r to 4r+3.
         */
        List<VideoPlayStat> items = new ArrayList<>();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        public RecentViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            View root = createItemView();
            return new RecentViewHolder(root);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            RecentViewHolder viewHolder = (RecentViewHolder) holder;

            // A row shows a heading only when it is the first row of its group.
            String title = getDayTitle(position);
            if(TextUtils.isEmpty(title)) {
                viewHolder.itemView.findViewById(AppResources.Id.group_title).setVisibility(View.GONE);
            }else {
                TextView groupTitle = (TextView) viewHolder.itemView.findViewById(AppResources.Id.group_title);
                groupTitle.setText(title);
                groupTitle.setVisibility(View.VISIBLE);
            }

            // Each row view binds its four cell views to consecutive flat indices starting at
            // position times four.
            bindItemView(items, position * 4    , viewHolder.itemView.findViewById(AppResources.Id.item1));
            bindItemView(items, position * 4 + 1, viewHolder.itemView.findViewById(AppResources.Id.item2));
            bindItemView(items, position * 4 + 2, viewHolder.itemView.findViewById(AppResources.Id.item3));
            bindItemView(items, position * 4 + 3, viewHolder.itemView.findViewById(AppResources.Id.item4));
        }

        @Override
        public int getItemCount() {
            int count = 0;
            // Row count is the item count divided by four, rounded up: 10 items give 3 rows, the
            // last showing two cells.
            if (items != null && items.size() % 4 > 0) {
                count = items.size() / 4 + 1;
            } else if (items != null) {
                count = items.size() / 4;
            }
            return count;
        }

        private String getDayTitle(int position) {

            String title = null;
            if (position < 0) {
                return null;
            }
            if (items == null || items.size() <= 0) {
                return null;
            } else {
                // Checked in order against the rows recorded by buildGroupedList; an unmatched
                // row, or -1 for an empty group, gives null and the heading is hidden.
                if(todayRow == position) {
                    title = "今日";
                }else if(yesterdayRow == position) {
                    title = "昨日";
                }else if(earlierRow == position) {
                    title = "更早";
                }
            }
            return title;
        }

    }

    private class RecentViewHolder extends RecyclerView.ViewHolder {
        public RecentViewHolder(View itemView) {
            super(itemView);
        }
    }

}
