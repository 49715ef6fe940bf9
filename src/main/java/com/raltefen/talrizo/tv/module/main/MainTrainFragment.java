/*
 * Shows training programs as a vertical list of category rows, where at most one row at a time
 * opens to a horizontal grid of program cards. loadData and loadProgramList show what TrainManager
 * already holds and then fetch fresh data, with loading and retry dialogs. loadCategories merges
 * the categories into CategoryAdapter. Opening a row with expandRow gives its grid a new
 * ProgramAdapter, which loadPrograms fills with that category's visible program ids. handleKey
 * turns D-pad presses into menu moves, row changes through moveUp, moveDown and findNextFocus, or
 * card enlargement. currentRow, focusIndex and verticalViews must agree on which row is open, and
 * clicking a card logs an event and opens the program's detail.
 */
package com.raltefen.talrizo.tv.module.main;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrizo.core.app.BaseFragment;
import com.talrizo.core.bean.EventLog;
import com.talrizo.core.bean.Program;
import com.talrizo.core.bean.ProgramCategory;
import com.talrizo.core.bean.ProgramPlayStat;
import com.talrizo.core.bean.response.CategoryData;
import com.talrizo.core.bean.response.ProgramListResponse;
import com.talrizo.core.bean.response.ResultUtils;
import com.talrizo.core.business.purchase.PurchaseManager;
import com.talrizo.core.train.TrainManager;
import com.talrizo.core.bodymeasure.UserManager;
import com.talrizo.core.network.http.HttpRequest;
import com.talrizo.core.network.http.HttpResponse;
import com.talrizo.core.network.http.HttpClient;
import com.talrizo.core.thread.BackgroundTask;
import com.talrizo.core.ui.gridview.HorizontalGridView;
import com.talrizo.core.ui.gridview.OnChildSelectedListener;
import com.talrizo.core.ui.imageview.LazyLoadingImageView;
import com.talrizo.core.ui.recyclerview.ViewHolder;
import com.talrizo.core.util.EventTracker;
import com.talrizo.core.util.ViewUtils;
import com.raltefen.talrizo.tv.AppResources;
import com.raltefen.talrizo.tv.app.GridFragment;
import com.raltefen.talrizo.tv.app.RalteFenNavigator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Reads and writes focus and selection state held by GridFragment (selectedItemView,
 * selectedPosition, anchorView, gridHasFocus, scrollState and the touch flags), which the
 * listeners, key handling and row animations below all share.
 */
public class MainTrainFragment extends GridFragment {

    private CategoryAdapter categoryAdapter;

    /**
     * Every row view made by createVerticalItem, in the order the adapter created them;
     * findNextFocus indexes it with focusIndex and onEvent treats element 0 as the first row.
     */
    private List<View> verticalViews = new ArrayList<View>();

    /**
     * Index in verticalViews of the open row; only onEvent (reset to 0) and findNextFocus (after a
     * bounds check) change it, so it stays within 0..size-1 once set.
     */
    private int focusIndex = 0;

    /**
     * The open category row; it is null until onEvent or a row move sets it, and expandRow and
     * collapseRow do nothing while it is null.
     */
    private View currentRow;

    /**
     * Millisecond time of the last accepted press for each D-pad direction, here and in the next
     * three fields; handleKey compares against them to drop presses under 200 ms apart.
     */
    private long lastLeftTime = 0L;

    private long lastRightTime = 0L;

    private long lastUpTime = 0L;

    private long lastDownTime = 0L;

    /**
     * True while loadData waits for categories it did not have cached; the category callback only
     * reloads lists while this is set.
     */
    private boolean loadPending = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initGestureDetector();
        return inflater.inflate(AppResources.Layout.main_raltefen_train, container, false);
    }

    /**
     * Pixel height an open row's grid animates to and from; it is 0 until initView reads the
     * dimension.
     */
    private int expandHeight = 0;

    @Override
    protected void initView(Bundle savedInstanceState) {
        expandHeight = ViewUtils.getDimenPixelSize(getContext(), AppResources.DimenRes._328dp);

        RecyclerView recyclerView = (RecyclerView) findView(AppResources.Id.gridView);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        categoryAdapter = new CategoryAdapter();
        recyclerView.setAdapter(categoryAdapter);

        onFocusLost();

        // Fills rows from whatever categories TrainManager holds now; loadData below then starts
        // the network refresh.
        loadCategories();
        // If the menu holds focus, it keeps it; the list only takes focus otherwise.
        if (!((RalteFenMainActivity) getActivity()).isMenuFocused()) {
            recyclerView.requestFocus();
        }

        loadData();
    }

    private void loadCategories() {
        // The adapter's list is replaced only when the merged list is non-empty, so an empty
        // result leaves the rows already shown in place.
        BackgroundTask.post(new Runnable() {
            @Override
            public void run() {
                // 合并精选分类和普通分类为一个list
                CategoryData categoryData = TrainManager.getInstance().getProgramCats();

                List<ProgramCategory> categories = new ArrayList<ProgramCategory>();
                if (categoryData.getCatEssence() != null) {
                    categories.add(categoryData.getCatEssence());
                }

                if (categoryData.getCatsNormal() != null && categoryData.getCatsNormal().size() > 0) {
                    categories.addAll(categoryData.getCatsNormal());
                }
                if (categories.size() > 0) {
                    categoryAdapter.categories = categories;
                    categoryAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    protected void onEvent(BaseFragment fragment) {
        // After 400 ms, opens the first row and marks the grid focused, unless the menu has focus
        // or no row view exists yet, in which case nothing changes.
        BackgroundTask.postDelayed(new Runnable() {
            @Override
            public void run() {
                View v = verticalViews.isEmpty() ? null : verticalViews.get(0);
                if (v != null && !((RalteFenMainActivity) getActivity()).isMenuFocused()) {
                    currentRow = v;
                    // Counting restarts from the first row so later up and down moves step from
                    // index 0.
                    focusIndex = 0;
                    gridHasFocus = true;
                    expandCurrentRow();
                }
            }
        }, 400L);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Fills the given adapter with the visible program ids of the category at position; a null
     * category list or a position out of range leaves the adapter empty. Each call also asks
     * TrainManager to refresh train plans.
     */
    private void loadPrograms(final ProgramAdapter programAdapter, final int position) {
        if (programAdapter != null) {
            BackgroundTask.post(new Runnable() {
                @Override
                public void run() {
                    if (categoryAdapter.categories != null && position >= 0 && position < categoryAdapter.categories.size()) {
                        List<Integer> programIds = categoryAdapter.categories.get(position).getProgramIds();
                        programIds = TrainManager.getInstance().filterVisiblePrograms(programIds);
                        TrainManager.getInstance().refreshTrainPlans(false);
                        programAdapter.programIds = programIds;
                        programAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Categories count as cached only when the essence category and at least one normal category
     * exist. For example, an essence category with an empty normal list shows the loading view and
     * sets loadPending. With usable cache, programs load at once. Either way a fresh category
     * fetch starts.
     */
    private void loadData() {
        CategoryData categoryData = TrainManager.getInstance().getProgramCats();
        if (categoryData == null || categoryData.getCatEssence() == null || (categoryData.getCatsNormal() == null || categoryData.getCatsNormal().size() == 0)) {
            this.showLoading();
            loadPending = true;
        } else {
            loadProgramList();
        }
        TrainManager.getInstance().loadProgramCats(getActivity(), new HttpClient.ResponseCallback<CategoryData>() {
            @Override
            public void onResponse(HttpRequest request, HttpResponse response, CategoryData result) {
                MainTrainFragment.this.hideLoading();
                // When the cached categories were already usable, the response only hides the
                // loading view. A failed fetch shows an error dialog whose retry reruns loadData
                // and fetches again.
                if (MainTrainFragment.this.loadPending) {
                    MainTrainFragment.this.loadPending = false;
                    if (ResultUtils.isSuccess(result)) {
                        loadCategories();
                        loadProgramList();
                    } else {
                        MainTrainFragment.this.showInitErrorDialog(new Runnable() {
                            @Override
                            public void run() {
                                loadData();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Shows cached online programs at once through refreshData, or the loading view if there are
     * none, then always fetches; success refreshes again and failure offers a retry that reruns
     * this method.
     */
    private void loadProgramList() {
        List<Program> programs = TrainManager.getInstance().getOnlinePrograms();
        if (programs == null || programs.size() == 0) {
            this.showLoading();
        } else {
            this.refreshData();
        }
        TrainManager.getInstance().loadPrograms(getContext(), new HttpClient.ResponseCallback<ProgramListResponse>() {
            @Override
            public void onResponse(HttpRequest request, HttpResponse response, ProgramListResponse result) {
                MainTrainFragment.this.hideLoading();
                if (ResultUtils.isSuccess(result)) {
                    MainTrainFragment.this.refreshData();
                } else {
                    MainTrainFragment.this.showInitErrorDialog(new Runnable() {
                        @Override
                        public void run() {
                            loadProgramList();
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns false for every position, so the lock checks in onFocusChanged and the click
     * listener never stop anything.
     */
    public boolean isItemLocked(int position) {
        return false;
    }

    private void expandCurrentRow() {
        expandRow(true);
    }

    /**
     * Opens currentRow: the title grows to 1.5x, listeners go on its grid, and a new adapter is
     * loaded for the category in the title's tag. With animate, the grid height runs from 0 to
     * expandHeight over 500 ms after a 200 ms delay, and focus enters the grid on the last frame;
     * without, focus moves at once.
     */
    private void expandRow(final boolean animate) {
        if (currentRow == null) {
            return;
        }
        final TextView title = (TextView) currentRow.findViewById(AppResources.Id.title);

        final HorizontalGridView gridView = (HorizontalGridView) currentRow.findViewById(AppResources.Id.horizontalGridView);
        if (title == null || gridView == null) {
            return;
        }
        // Pivot at the left edge and vertical centre, so the title grows to the right without
        // drifting up or down.
        title.setPivotX(0);
        title.setPivotY(title.getHeight() / 2);
        title.animate().scaleX(1.5f).scaleY(1.5f).setDuration(200).start();

        attachListeners(gridView);

        // A fresh adapter each time means a reopened row reloads its ids instead of reusing what
        // it held.
        ProgramAdapter programAdapter = new ProgramAdapter();
        gridView.setAdapter(programAdapter);
        // The tag is the row position set in CategoryAdapter.onBindViewHolder; the cast to Integer
        // fails if no tag was set.
        loadPrograms(programAdapter, (Integer) title.getTag());

        if (animate) {
            ValueAnimator valueAnimator = ValueAnimator.ofInt(0, expandHeight);
            valueAnimator.setDuration(500);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // The grid must be made visible here because every bind leaves it GONE.
                    gridView.setVisibility(View.VISIBLE);
                    int value = (Integer) animation.getAnimatedValue();
                    gridView.getLayoutParams().height = value;
                    gridView.requestLayout();
                    // ValueAnimator ends on its end value, so this branch runs on the final frame,
                    // where the first card becomes the selection.
                    if (value == expandHeight) {
                        selectedItemView = gridView.getChildAt(0);
                        selectedPosition = 0;
                        gridView.requestFocus();
                    }
                }
            });
            valueAnimator.setStartDelay(200);
            valueAnimator.start();
        } else {
            selectedItemView = gridView.getChildAt(0);
            gridView.requestFocus();
        }
    }

    /**
     * When the open grid stops scrolling and neither the scrolling nor the touchDown flag is set,
     * the selected card is enlarged; any other scroll state shrinks it.
     */
    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                if (!scrolling && !touchDown) {
                    onFocusChanged();
                }
            } else {
                onFocusLost();
            }
        }
    };
    /**
     * A new selection shrinks the old card and records the new one; enlarging waits for scroll
     * idle or a focus change.
     */
    OnChildSelectedListener childSelectedListener = new OnChildSelectedListener() {
        @Override
        public void onChildSelected(ViewGroup parent, View view, int position, long id) {
            onFocusLost();
            selectedPosition = position;
            selectedItemView = view;
        }
    };
    /**
     * Registered on the window's view tree, so it sees every focus change; it enlarges the card
     * only when focus lands on a horizontal grid or a direct child of one while nothing is
     * scrolling.
     */
    ViewTreeObserver.OnGlobalFocusChangeListener focusChangeListener = new ViewTreeObserver.OnGlobalFocusChangeListener() {
        @Override
        public void onGlobalFocusChanged(View oldFocus, View newFocus) {
            if (scrollState == RecyclerView.SCROLL_STATE_IDLE && !scrolling && (newFocus instanceof HorizontalGridView || (newFocus != null && newFocus.getParent() instanceof HorizontalGridView))) {
                onFocusChanged();
            }
        }
    };

    /**
     * Removing a listener that was never added has no effect in RecyclerView or ViewTreeObserver,
     * which attachListeners relies on.
     */
    public void detachListeners(HorizontalGridView gridView) {
        gridView.removeOnScrollListener(scrollListener);
        gridView.getViewTreeObserver().removeOnGlobalFocusChangeListener(focusChangeListener);
        gridView.setOnChildSelectedListener(null);
    }

    public void attachListeners(HorizontalGridView gridView) {
        // An open row may be opened again, so its listeners come off first to be added once.
        detachListeners(gridView);
        gridView.addOnScrollListener(scrollListener);
        gridView.getViewTreeObserver().addOnGlobalFocusChangeListener(focusChangeListener);
        gridView.setOnChildSelectedListener(childSelectedListener);
    }

    /**
     * Resets scroll state to idle, focuses the outer list and reopens currentRow without
     * animation; nothing happens if the list view is not found.
     */
    @Override
    public void focusGrid() {
        View gridView = findView(AppResources.Id.gridView);
        if (gridView != null) {
            scrollState = RecyclerView.SCROLL_STATE_IDLE;
            gridView.requestFocus();
            gridHasFocus = true;
            expandRow(false);
        }
    }

    /**
     * Scales the selected card's feature layout to 1.1x in 50 ms and keeps it as anchorView so
     * onFocusLost can shrink it. It is skipped with no selection, no host activity, or the menu
     * focused.
     */
    @Override
    public void onFocusChanged() {
        if (selectedItemView != null && getActivity() != null && !isItemLocked(selectedPosition) && !((RalteFenMainActivity) getActivity()).isMenuFocused()) {
            View v = selectedItemView.findViewById(AppResources.Id.feature_training_layout);
            if (v != null) {
                v.animate().scaleX(1.1f).scaleY(1.1f).setDuration(50).start();
                anchorView = v;
            }
        }
    }

    /**
     * The selection is cleared even when no row is open, so a later onFocusChanged has no card to
     * enlarge.
     */
    private void collapseRow() {
        selectedItemView = null;
        if (currentRow == null) {
            return;
        }
        final TextView title = (TextView) currentRow.findViewById(AppResources.Id.title);

        final HorizontalGridView gridView = (HorizontalGridView) currentRow.findViewById(AppResources.Id.horizontalGridView);
        if (title == null || gridView == null) {
            return;
        }
        // The scaled card shrinks before the row closes; anchorView still points at it until
        // another card is enlarged.
        gridView.clearFocus();
        onFocusLost();
        title.animate().scaleX(1f).scaleY(1f).start();

        detachListeners(gridView);

        // No start delay here, unlike the 200 ms in expandRow, so in a row move the old grid
        // starts closing before the new one starts opening.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(expandHeight, 0);
        valueAnimator.setDuration(500);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                // The grid ends at height 0 but stays VISIBLE; the next bind hides it.
                gridView.setVisibility(View.VISIBLE);
                gridView.getLayoutParams().height = value;
                gridView.requestLayout();
            }
        });
        valueAnimator.start();
    }

    @Override
    public void onFocusLost() {
        if (anchorView != null) {
            anchorView.animate().scaleX(1.0f).scaleY(1.0f).start();
        }
    }

    /**
     * Category rows get this no-op listener, so clicking a row does nothing by itself.
     */
    private View.OnClickListener emptyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };

    /**
     * Each new view is added to verticalViews when a holder is created, not when it is bound, so
     * the list grows once per view the adapter makes.
     */
    private View createVerticalItem() {
        final View itemView = LayoutInflater.from(getActivity()).inflate(AppResources.Layout.main_raltefen_train_vertical_item, null, false);
        verticalViews.add(itemView);
        itemView.setFocusable(true);
        itemView.setFocusableInTouchMode(true);
        itemView.setBackgroundColor(getActivity().getResources().getColor(AppResources.ColorRes.transparent));
        itemView.setOnClickListener(emptyClickListener);
        return itemView;
    }

    /**
     * One click is swallowed when touchDown and skipNextFocus are both set. Otherwise, the program
     * id comes from the open row's adapter at selectedPosition, the click is logged with the user
     * id when logged in, and the detail screen opens.
     */
    private View.OnClickListener programClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (touchDown && skipNextFocus) {
                skipNextFocus = false;
                return;
            }
            if (isItemLocked(selectedPosition) || handleOutsideTouch()) {
                return;
            }

            RecyclerView.Adapter adapter = ((HorizontalGridView) currentRow.findViewById(AppResources.Id.horizontalGridView)).getAdapter();
            // The position comes from the recorded selection rather than from the clicked view v.
            int programId = ((ProgramAdapter) adapter).programIds.get(selectedPosition);

            gridTouched = false;
            // Arms the skip so the next click that comes while touchDown is set is swallowed once.
            skipNextFocus = true;

            Date date = new Date();
            EventLog eventLog = new EventLog();
            if (UserManager.getInstance().isLoggedIn()) {
                eventLog.setUserId(UserManager.getInstance().getCachedUser().getId());
            }
            eventLog.setTime(date);
            eventLog.setProgramId(String.valueOf(programId));
            eventLog.setEvent("tvRalteFenClickProgram");
            EventTracker.logEvent(eventLog);

            RalteFenNavigator.startProgramDetailDefault(getHostActivity(), programId);
        }
    };

    /**
     * Every program card shares programClickListener, which reads the current selection rather
     * than the clicked view.
     */
    private View createHorizontalItem() {
        final View itemView = LayoutInflater.from(getActivity()).inflate(AppResources.Layout.main_raltefen_train_horizontal_item, null, false);
        itemView.setFocusable(true);
        itemView.setFocusableInTouchMode(true);
        itemView.setBackgroundColor(getActivity().getResources().getColor(AppResources.ColorRes.transparent));
        itemView.setOnClickListener(programClickListener);
        return itemView;
    }

    /**
     * One row per category; loadCategories replaces its categories list as a whole.
     */
    private class CategoryAdapter extends RecyclerView.Adapter {

        List<ProgramCategory> categories;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createCategoryViewHolder(parent, viewType);
        }

        public ViewHolder createCategoryViewHolder(ViewGroup parent, int viewType) {
            View itemView = createVerticalItem();
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            holder.itemView.setEnabled(true);
            holder.itemView.setClickable(true);
            holder.itemView.setFocusable(true);
            holder.itemView.setFocusableInTouchMode(true);

            // Every bind hides the grid, so a reused row view comes back closed; only the
            // expandRow animation makes it visible.
            final HorizontalGridView gridView = (HorizontalGridView) holder.itemView.findViewById(AppResources.Id.horizontalGridView);
            gridView.setVisibility(View.GONE);
            gridView.setNumRows(1);

            TextView textView = (TextView) holder.itemView.findViewById(AppResources.Id.title);
            textView.setText(categories.get(position).getName());
            // expandRow reads this position to pick the category whose programs the row shows.
            textView.setTag(position);
        }

        @Override
        public int getItemCount() {
            return categories != null ? categories.size() : 0;
        }
    }

    private class ProgramAdapter extends RecyclerView.Adapter {

        List<Integer> programIds;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createProgramViewHolder(parent, viewType);
        }

        public ProgramViewHolder createProgramViewHolder(ViewGroup parent, int viewType) {
            View itemView = createHorizontalItem();
            return new ProgramViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            holder.itemView.setEnabled(true);
            holder.itemView.setClickable(true);
            holder.itemView.setFocusable(true);
            holder.itemView.setFocusableInTouchMode(true);

            View featureLayout = holder.itemView.findViewById(AppResources.Id.feature_training_layout);

            View v = featureLayout.findViewById(AppResources.Id.desc_layout);
            v.setVisibility(View.VISIBLE);
            featureLayout.setVisibility(View.VISIBLE);
            View flagFree = featureLayout.findViewById(AppResources.Id.flag_free);
            ImageView flagLock = (ImageView) featureLayout.findViewById(AppResources.Id.flag_lock);
            ImageView flagNew = (ImageView) featureLayout.findViewById(AppResources.Id.flag_new);
            LazyLoadingImageView pic = (LazyLoadingImageView) featureLayout.findViewById(AppResources.Id.feature_training_img);

            int programId = programIds.get(position);
            Program program = TrainManager.getInstance().getProgram(programId);
            // An id TrainManager cannot resolve hides the whole card but keeps its slot in the
            // grid.
            if (program == null) {
                featureLayout.setVisibility(View.GONE);
            } else {
                // A fee flag of 0 shows the free badge and anything else the lock badge; VIP users
                // and purchased programs then hide both.
                int flagFee = program.getFlagFee();
                if (flagFee == 0) {
                    flagFree.setVisibility(View.VISIBLE);
                    flagLock.setVisibility(View.GONE);
                } else {
                    flagFree.setVisibility(View.GONE);
                    flagLock.setVisibility(View.VISIBLE);
                }
                if (UserManager.getInstance().isVip() || PurchaseManager.getInstance().isProgramPurchased(programId)) {
                    flagFree.setVisibility(View.GONE);
                    flagLock.setVisibility(View.GONE);
                }
                // With an asPhoto value the photo is chosen by the image view's current width and
                // height; otherwise the plain photo URL is loaded.
                if (!TextUtils.isEmpty(program.getAsPhoto())) {
                    pic.loadImage(program.findSuitablePhoto(pic.getWidth(), pic.getHeight()), "");
                } else {
                    pic.loadImage(program.getPhoto(), "");
                }
                flagNew.setVisibility(TrainManager.getInstance().isNewProgram(programId) ? View.VISIBLE : View.GONE);

                ((TextView) featureLayout.findViewById(AppResources.Id.title)).setText(program.getTitle());

                TextView subTitleView = (TextView) featureLayout.findViewById(AppResources.Id.subtitle);
                // A play stat from TrainManager wins over the program's own count. Counts above
                // 10000 are shown in units of ten thousand by integer division: 25300 shows
                // "2万人练过", while exactly 10000 shows "10000人练过".
                ProgramPlayStat programPlayStat = TrainManager.getInstance().getProgramStat(programId);
                if (programPlayStat != null) {
                    if (programPlayStat.getPlayCount() > 10000L) {
                        subTitleView.setText(programPlayStat.getPlayCount() / 10000L + "万人练过");
                    } else {
                        subTitleView.setText(programPlayStat.getPlayCount() + "人练过");
                    }
                    subTitleView.setVisibility(View.VISIBLE);
                } else if (program.getPlayCount() != null) {
                    if (program.getPlayCount() > 10000L) {
                        subTitleView.setText(program.getPlayCount() / 10000L + "万人练过");
                    } else {
                        subTitleView.setText(program.getPlayCount() + "人练过");
                    }
                    subTitleView.setVisibility(View.VISIBLE);
                } else {
                    subTitleView.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public int getItemCount() {
            return programIds != null ? programIds.size() : 0;
        }
    }

    /**
     * Returns true when the key is used here. With the menu focused, up and down move the menu.
     * Otherwise, left on the first card jumps to the menu and the first key after losing focus
     * only refocuses the grid. Left and right that pass the debounce return false, so the grid
     * moves its own selection.
     */
    public boolean handleKey(final int keyCode, KeyEvent event) {
        boolean consumed = false;
        // An unknown key code is swallowed with no other effect.
        if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
            consumed = true;
        } else {
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && ((RalteFenMainActivity) getActivity()).isMenuFocused()) {
                releaseGridFocus();
                onFocusLost();
                ((RalteFenMainActivity) getActivity()).moveMenuDown();
                consumed = true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP && ((RalteFenMainActivity) getActivity()).isMenuFocused()) {
                releaseGridFocus();
                onFocusLost();
                ((RalteFenMainActivity) getActivity()).moveMenuUp();
                consumed = true;
            } else {
                gridTouched = true;
                touchDown = false;
                // The check is on selectedPosition alone and comes before the gridHasFocus check,
                // so left on card 0 of any row goes to the menu.
                if (selectedPosition == 0 && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    releaseGridFocus();
                    onFocusLost();
                    ((RalteFenMainActivity) getActivity()).focusMenu();
                    consumed = true;
                } else {
                    if (!gridHasFocus) {
                        focusGrid();
                        consumed = true;
                    } else {
                        // 200ms 内的重复按键直接消费掉
                        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                            // The time is stored only on accepted presses: presses at 1000 ms and
                            // 1150 ms drop the second, and a press at 1210 ms is accepted because
                            // 1210 - 1000 is 210.
                            if ((System.currentTimeMillis() - lastLeftTime) < 200) {
                                consumed = true;
                                return consumed;
                            }
                            lastLeftTime = System.currentTimeMillis();
                        }
                        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                            if ((System.currentTimeMillis() - lastRightTime) < 200) {
                                consumed = true;
                                return consumed;
                            }
                            lastRightTime = System.currentTimeMillis();
                            // Enlarges the card that was selected before the grid handles this
                            // key.
                            onFocusChanged();
                        }
                        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                            if ((System.currentTimeMillis() - lastUpTime) < 200) {
                                consumed = true;
                                return consumed;
                            }
                            lastUpTime = System.currentTimeMillis();
                            moveUp();
                            consumed = true;
                        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                            if ((System.currentTimeMillis() - lastDownTime) < 200) {
                                consumed = true;
                                return consumed;
                            }
                            lastDownTime = System.currentTimeMillis();
                            moveDown();
                            consumed = true;
                        }
                    }
                }
            }
        }
        return consumed;
    }

    /**
     * Opens the row above: focus parks on top_view, the open row closes and the target row opens.
     * On the first row findNextFocus returns null, nothing moves, and handleKey still consumes the
     * key.
     */
    private void moveUp() {
        View target = findNextFocus((RecyclerView) findView(AppResources.Id.gridView), currentRow, View.FOCUS_UP);
        if (target != null) {
            View v = findView(AppResources.Id.top_view);
            if (v != null) {
                v.requestFocus();
            }
            collapseRow();
            currentRow = target;
            expandCurrentRow();
        }
    }

    /**
     * Same as moveUp toward the row below; on the last row nothing moves.
     */
    private void moveDown() {
        View target = findNextFocus((RecyclerView) findView(AppResources.Id.gridView), currentRow, View.FOCUS_DOWN);
        if (target != null) {
            View v = findView(AppResources.Id.top_view);
            if (v != null) {
                v.requestFocus();
            }
            collapseRow();
            currentRow = target;
            expandCurrentRow();
        }
    }

    /**
     * Ignores parent and focused and works only from focusIndex and verticalViews: left and right
     * step by 1, up and down by the column count. In range, it stores the new index and returns
     * that row; otherwise it returns null and focusIndex is unchanged. With 5 rows at index 4,
     * down gives 5 and returns null.
     */
    public View findNextFocus(RecyclerView parent, View focused, int direction) {
        View target = null;
        int column = getColumnCount();
        int count = verticalViews.size();
        int nextFocusIndex = focusIndex;
        switch (direction) {
            case View.FOCUS_LEFT:
                nextFocusIndex--;
                break;
            case View.FOCUS_RIGHT:
                nextFocusIndex++;
                break;
            case View.FOCUS_UP:
                nextFocusIndex -= column;
                break;
            case View.FOCUS_DOWN:
                nextFocusIndex += column;
                break;
            default:
                break;
        }
        if (nextFocusIndex >= 0 && nextFocusIndex < count) {
            focusIndex = nextFocusIndex;
            target = verticalViews.get(focusIndex);
        }
        return target;
    }

    /**
     * One column, so up and down step exactly one row in findNextFocus.
     */
    private int getColumnCount() {
        return 1;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // The open row's global focus listener sits on the window's view tree, which outlives
        // this view.
        View openGrid = currentRow != null ? currentRow.findViewById(AppResources.Id.horizontalGridView) : null;
        if (openGrid != null) {
            detachListeners((HorizontalGridView) openGrid);
        }
        super.onDestroyView();
        // Rows from the destroyed view would otherwise remain in the list that findNextFocus and
        // onEvent index.
        verticalViews.clear();
        programClickListener = null;
        categoryAdapter = null;
    }

    /**
     * Plain holder with no extra fields; ProgramAdapter.onBindViewHolder finds child views by id
     * on each bind.
     */
    private class ProgramViewHolder extends RecyclerView.ViewHolder {

        public ProgramViewHolder(View itemView) {
            super(itemView);
        }
    }

}
