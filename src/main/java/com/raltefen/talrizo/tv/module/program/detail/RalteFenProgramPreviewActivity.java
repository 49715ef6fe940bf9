/*
 * Shows a preview screen for a program the user has not bought: title, short description, a
 * preview video and a one-row grid of the plan's lessons, each with a lock icon when the user is
 * neither logged in nor an active member. initContent gets the program id from saved state or from
 * the launching URI's id parameter. It then asks PurchaseManager whether the program was bought,
 * and if so sends the user on to the detail screen. Otherwise it binds the program from
 * TrainManager's cache or from a network load. bindProgramInfo builds the course plan and makes
 * sure each day's video is in VideoCatalog. onInitData then fills the player and the grid from the
 * shared program and courseData fields. D-pad, focus and hover handlers move focus among the
 * player border, the review and payment buttons, the info block and the grid, and every lesson or
 * payment click leads to membership payment or login.
 */
package com.raltefen.talrizo.tv.module.program.detail;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talrizo.core.app.BaseFragment;
import com.talrizo.core.app.App;
import com.talrizo.core.app.NotificationCenter;
import com.talrizo.core.bean.Program;
import com.talrizo.core.bean.ProgramDaily;
import com.talrizo.core.bean.VideoInfo;
import com.talrizo.core.bean.response.ProgramListResponse;
import com.talrizo.core.bean.response.PurchaseStatusResponse;
import com.talrizo.core.bean.response.ResultUtils;
import com.talrizo.core.bean.response.VideoListResponse;
import com.talrizo.core.bean.plan.TrainPlan;
import com.talrizo.core.business.purchase.PurchaseManager;
import com.talrizo.core.manager.activity.ActivityUrlManager;
import com.talrizo.core.train.TrainManager;
import com.talrizo.core.bodymeasure.UserManager;
import com.talrizo.core.business.video.VideoCatalog;
import com.talrizo.core.network.http.HttpClient;
import com.talrizo.core.network.http.HttpRequest;
import com.talrizo.core.network.http.HttpResponse;
import com.talrizo.core.ui.gridview.HorizontalGridView;
import com.talrizo.core.ui.gridview.OnChildSelectedListener;
import com.talrizo.core.ui.imageview.LazyLoadingImageView;
import com.talrizo.core.thread.BackgroundTask;
import com.raltefen.talrizo.tv.R;
import com.raltefen.talrizo.tv.app.BaseActivityTV;
import com.raltefen.talrizo.tv.app.PaymentChannelManager;
import com.raltefen.talrizo.tv.app.RalteFenNavigator;
import com.raltefen.talrizo.tv.module.billing.pay.PaymemberUtils;
import com.raltefen.talrizo.tv.ui.video.VideoView;
import com.talrizo.core.util.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class RalteFenProgramPreviewActivity extends BaseActivityTV implements NotificationCenter.Listener {
    private HorizontalGridView gridView;
    private PreviewItemAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // The modules are set up before super.onCreate, which appears to be where initContent
            // runs. Any failure here is swallowed so the screen still opens.
            RalteFenNavigator.initAllModules(App.getInstance().getApplicationContext());
        } catch (Exception ignored) {
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_program_preview);
        // Every channel except the review channel counts as a free user, who gets the autoplaying
        // preview and has the review button hidden.
        isFreeUser = !PaymentChannelManager.getInstance().isReviewChannel();
        // Lock icons on the lesson cards are shown only when the user is neither logged in nor an
        // active member.
        showLock = !UserManager.getInstance().isLoggedIn() && !PaymemberUtils.isMemberActive();
        NotificationCenter.getInstance().addObserver(this, "NOTIFICATION_TRAIN_RECOVERY");

        // -1 marks "no id"; when the saved state has no id, it is looked for in the launching URI
        // below.
        programId = savedInstanceState.getInt("KEY_I_PROGRAM_ID", -1);
        isFreeProgram = savedInstanceState.getBoolean("KEY_B_FREE_PROGRAM", false);
        if (programId == -1) {
            Intent intent = getIntent();
            Uri uri = intent.getData();
            if (uri != null) {
                List<String> params = uri.getQueryParameters("id");
                if (params != null) {
                    int i = 0;
                    // The first id value that parses wins. For example, id=abc&id=42 gives 42
                    // because "abc" throws and the loop moves on; if none parse, programId stays
                    // -1 and the screen closes.
                    while (i < params.size()) {
                        try {
                            programId = Integer.parseInt(params.get(i));
                            break;
                        } catch (Exception e) {
                            i++;
                        }
                    }
                }
                // Only a launch from outside the app using the raltefen scheme and the app's own
                // host is marked external, so that Back later opens the main screen instead of
                // leaving the app.
                if (!isLaunchedInternally()) {
                    if ("raltefen".equals(uri.getScheme()) && "com.raltefen.talrizo.tv".equals(uri.getHost())) {
                        fromExternalLink = true;
                    }
                }
            }
        }
        if (programId == -1) {
            finish();
            return;
        }

        showLoading();
        statsParams.put("from", "ProgramPreview");
        statsParams.put("id", String.valueOf(programId));
        // The purchase check runs in parallel with the rest of setup. Only a successful response
        // that reports a purchase sends the user on: the detail screen opens with CLEAR_TOP and
        // this preview closes. Failures and unbought programs leave the preview as it is.
        PurchaseManager.getInstance().queryPurchaseStatus(getContext(), programId, new HttpClient.ResponseCallback<PurchaseStatusResponse>() {
            @Override
            public void onResponse(HttpRequest request, HttpResponse response, PurchaseStatusResponse data) {
                hideLoading();
                if (ResultUtils.isSuccess(data)) {
                    boolean vip = PurchaseStatusResponse.isPurchased(data);
                    if (vip) {
                        Intent intent = new Intent(getContext(), RalteFenProgramDetailActivity.class);
                        intent.putExtra("KEY_I_PROGRAM_ID", programId);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        getContext().startActivity(intent);
                        finish();
                    }
                }

            }
        });

        resetFocus();
        // Focused elements on this screen are drawn scaled up by 20%.
        setFocusScale(1.20f);

        gridView = findViewById(R.id.gridView);
        setupGridListeners(gridView);

        adapter = new PreviewItemAdapter();
        gridView.setAdapter(adapter);
        // A single row turns the grid into a horizontal strip of lesson cards.
        gridView.setNumRows(1);
        previewLayout = findViewById(R.id.program_layout);
        paymentButton = findViewById(R.id.paymember);
        reviewButton = findViewById(R.id.review);

        moreInfoView = previewLayout.findViewById(R.id.more_info);
        programNameView = previewLayout.findViewById(R.id.program_name);
        programInfoView = previewLayout.findViewById(R.id.program_info);
        videoCountView = previewLayout.findViewById(R.id.video_count);

        playerBorder = findViewById(R.id.player_border);
        videoView = findViewById(R.id.videoplayer);
        progressBar = findViewById(R.id.progressbar);
        photoImage = findViewById(R.id.video_img);
        playImage = findViewById(R.id.play_img);

        if (isFreeProgram) {
            paymentButton.setText("免费观看");
        }

        playerBorder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the full preview video in the player screen. This runs off program, which
                // is set by the time the border becomes clickable in onInitData's onPrepared.
                RalteFenNavigator.startVideoPlayer(getActivity(), program.getPreviewUrl(), true, true);
            }
        });

        paymentButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Moving to the payment button takes focus off the grid and makes the last
                    // lesson card's text visible again.
                    gridView.clearFocus();
                    restoreItemText();
                }
            }
        });
        // Focus and hover below drive the same highlight pair, so keyboard and pointer users see
        // the same effect on the info block.
        previewLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    highlightMoreInfo();
                } else {
                    unhighlightMoreInfo();
                }
            }
        });
        previewLayout.setOnHoverListener(new View.OnHoverListener() {

            @Override
            public boolean onHover(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
                    highlightMoreInfo();
                } else if (event.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
                    unhighlightMoreInfo();
                }
                // Returning true consumes every hover event on the info block, so no other hover
                // handling runs for it.
                return true;
            }
        });

        boolean trackedChannel = PaymentChannelManager.getInstance().isJsdxChannel();
        ActivityUrlManager.getInstance().requestActivityUrl(this, trackedChannel, null);
        TrainManager.getInstance().markProgramSeen(this, programId);
        // A cached program is bound straight away; otherwise it is loaded by id. A failed or empty
        // response shows the error and closes the screen, since there is nothing to preview.
        program = TrainManager.getInstance().getProgram(programId);
        if (program != null) {
            bindProgramInfo();
        } else {
            showLoading();
            TrainManager.getInstance().loadProgramsByIds(getContext(), Arrays.asList(programId), new HttpClient.ResponseCallback<ProgramListResponse>() {
                @Override
                public void onResponse(HttpRequest request, HttpResponse response, ProgramListResponse data) {
                    hideLoading();
                    if (ResultUtils.isSuccess(data) && data.getPrograms() != null && data.getPrograms().size() > 0) {
                        program = data.getPrograms().get(0);
                        // bindProgramInfo touches views, so it is posted from the network callback
                        // instead of being called directly.
                        BackgroundTask.post(new Runnable() {
                            @Override
                            public void run() {
                                bindProgramInfo();
                            }
                        });
                    } else {
                        ViewUtils.showError(getContext(), data);
                        finish();
                    }
                }
            });
        }

    }

    /**
     * Inverts the info block into dark text on light grey, switches the ">>" hint to a word label
     * and moves the focus frame onto it. Grid focus is dropped first so only one element looks
     * selected. unhighlightMoreInfo undoes each of these steps.
     */
    private void highlightMoreInfo() {
        gridView.clearFocus();
        restoreItemText();

        moreInfoView.setText("更多");
        moreInfoView.setTextColor(Color.BLACK);
        videoCountView.setTextColor(Color.BLACK);
        programNameView.setTextColor(Color.BLACK);
        programInfoView.setTextColor(Color.BLACK);
        previewLayout.setBackgroundColor(0xFFe5e5e5);
        startViewFocus(previewLayout);
    }

    private void unhighlightMoreInfo() {
        moreInfoView.setText(">>");
        moreInfoView.setTextColor(Color.WHITE);
        videoCountView.setTextColor(Color.WHITE);
        programNameView.setTextColor(Color.WHITE);
        programInfoView.setTextColor(Color.WHITE);
        previewLayout.setBackgroundColor(Color.TRANSPARENT);
        resetFocus();
    }

    /**
     * Needs program to be set. It fills the text, prepares the plan and the daily videos, and then
     * puts the starting focus on the payment button for free users or on the review button for
     * everyone else.
     */
    private void bindProgramInfo() {
        TextView programNameView = findViewById(R.id.program_name);
        programNameView.setText(program.getTitle());
        TextView programInfoView = findViewById(R.id.program_info);
        programInfoView.setText(program.getDescSimple());
        programNameView.requestFocusFromTouch();

        loadCourseData();
        refreshData();
        // program is non-null here, so this goes straight to loadDailyVideos, which refreshes
        // again once missing videos arrive.
        loadProgramVideos();

        gridView.clearFocus();
        if (isFreeUser) {
            reviewButton.setVisibility(View.GONE);
            paymentButton.requestFocus();
        } else {
            reviewButton.setVisibility(View.VISIBLE);
            reviewButton.requestFocus();
        }
    }

    /**
     * Keeps the lesson card's focus effect in step with scrolling. While the strip moves, the
     * effect is cleared; once it is idle and not locked, the effect is drawn on the card in
     * focusedItemView.
     */
    private void setupGridListeners(HorizontalGridView gridView) {
        gridView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Stored so the global focus listener below can tell whether a scroll is in
                // progress.
                scrollState = newState;
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (!scrollLocked) {
                        focusItemContent();
                    }
                } else {
                    restoreItemText();
                }
            }
        });
        gridView.getViewTreeObserver().addOnGlobalFocusChangeListener(new ViewTreeObserver.OnGlobalFocusChangeListener() {
            @Override
            public void onGlobalFocusChanged(View oldFocus, View newFocus) {
                if (scrollState == RecyclerView.SCROLL_STATE_IDLE && !scrollLocked) {
                    focusItemContent();
                }
            }
        });
        gridView.setOnChildSelectedListener(new OnChildSelectedListener() {
            @Override
            public void onChildSelected(ViewGroup parent, View view, int position, long id) {
                // isPlayableAt returns false for every position, so selection always takes the
                // else branch. That branch first restores the previous card's text, then records
                // the new card as focusedItemView.
                if (isPlayableAt(position)) {
                    if (gridWidth > 0 && gridHeight > 0) {
                        selectedOffset = 0;
                        selectedIndex = position;
                        focusedItemView = view;
                    }
                } else {
                    // This runs before focusedItemView is replaced, so it resets the card that is
                    // losing selection, not the new one.
                    restoreItemText();

                    if (view != null) {
                        selectedIndex = position;
                        focusedItemView = view;
                    }
                }
            }
        });
    }

    private boolean isPlayableAt(int position) {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            if (getFocusView().isSelected()) {
                gridView.clearFocus();
                paymentButton.requestFocus();
                restoreItemText();
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (previewLayout.isFocused()) {
                return super.onKeyDown(keyCode, event);
            } else {
                gridView.requestFocus();
                focusItemContent();
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (paymentButton.isFocused() || previewLayout.isFocused()) {
                gridView.clearFocus();
                if (isFreeUser) {
                    // The key is consumed even when the border is not yet focusable (before the
                    // preview is prepared), so focus stays where it was.
                    if (playerBorder.isFocusable()) {
                        playerBorder.requestFocus();
                        restoreItemText();
                    }
                } else {
                    reviewButton.requestFocus();
                    restoreItemText();
                }
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (previewLayout.isFocused()) {
                gridView.clearFocus();
                reviewButton.requestFocus();
                restoreItemText();
                return true;
            } else {
                if (paymentButton.isFocused()) {
                    gridView.requestFocus();
                    focusItemContent();
                    return true;
                } else if (reviewButton.isFocused()) {
                    gridView.clearFocus();
                    paymentButton.requestFocus();
                    restoreItemText();
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Draws the focus frame on the inner itemContent view of the last selected card; it does
     * nothing until a card has been selected.
     */
    private void focusItemContent() {
        if (null != focusedItemView) {
            View itemContent = focusedItemView.findViewById(R.id.itemContent);
            startViewFocus(itemContent);
        }
    }

    /**
     * Shows the title and time views of the last selected card again and removes the focus frame.
     * Each lookup is null-checked because the stored view may not contain those ids.
     */
    private void restoreItemText() {
        if (null != focusedItemView) {
            TextView titleView = focusedItemView.findViewById(R.id.hide_textview);
            TextView timeView = focusedItemView.findViewById(R.id.hide2_textview);

            if (null != titleView) {
                titleView.setVisibility(View.VISIBLE);
            }
            if (null != timeView) {
                timeView.setVisibility(View.VISIBLE);
            }
        }
        resetFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A login or membership made while away (for example on the payment screen this activity
        // opens) sends the user on to the full detail screen, passing along the original URI.
        if (UserManager.getInstance().isLoggedIn() || PaymemberUtils.isMemberActive()) {
            Intent intent = getIntent();
            Uri uri = intent.getData();
            RalteFenNavigator.startProgramDetailWithUri(getActivity(), programId, uri);
            finish();
            return;
        } else if (isFreeProgram && UserManager.getInstance().isVip()) {
            RalteFenNavigator.startProgramDetail(getActivity(), programId);
            finish();
        } else {
            // playImage is GONE after the preview has been prepared or before any completion. In
            // that case a preview stopped by pausePreview is rebuilt through refreshData, and
            // otherwise playback is started if autoplay is still on.
            if (playImage.getVisibility() == View.GONE) {
                if (resumeNeedsRefresh) {
                    refreshData();
                } else if (shouldAutoPlay && videoView != null) {
                    videoView.start();
                }
            }
            restoreItemText();
            gridView.clearFocus();
            paymentButton.requestFocus();
        }


    }

    /**
     * Uses the plan TrainManager holds for the program, or builds a new one from the program when
     * there is none. With no program there is nothing to build, so only the loading indicator is
     * dismissed.
     */
    private void loadCourseData() {
        if (program != null) {
            courseData = TrainManager.getInstance().getTrainPlan(program.getId());
            if (courseData == null) {
                courseData = TrainManager.createTrainPlan(program);
            }
        } else {
            hideLoading();
        }
    }

    private void loadProgramVideos() {
        if (program == null) {
            TrainManager.getInstance().loadProgramsByIds(this, Arrays.asList(programId), new HttpClient.ResponseCallback<ProgramListResponse>() {
                @Override
                public void onResponse(HttpRequest request, HttpResponse response, ProgramListResponse data) {
                    if (ResultUtils.isSuccess(data)) {
                        program = data.getPrograms().get(0);
                        loadDailyVideos();
                    }
                }
            });
        } else {
            loadDailyVideos();
        }
    }

    /**
     * Collects only the video ids missing from VideoCatalog and fetches them in one request. For
     * example, dailies with videos 5, 6 and 7 where 6 is cached query [5, 7]. The plan is rebuilt
     * and the data refreshed once they arrive, or at once when nothing is missing.
     */
    private void loadDailyVideos() {
        if (program == null || program.getProgramDailyList() == null) return;
        List<Integer> videoIds = new ArrayList<>();
        for (ProgramDaily programDaily : program.getProgramDailyList()) {
            if (VideoCatalog.getInstance().getVideo(programDaily.getVideoId()) == null) {
                videoIds.add(programDaily.getVideoId());
            }
        }
        if (videoIds.size() > 0) {
            VideoCatalog.getInstance().queryVideos(getContext(), videoIds, new HttpClient.ResponseCallback<VideoListResponse>() {
                @Override
                public void onResponse(HttpRequest request, HttpResponse response, VideoListResponse data) {
                    if (ResultUtils.isSuccess(data)) {
                        loadCourseData();
                        refreshData();
                    }
                }
            });
        } else {
            loadCourseData();
            refreshData();
        }
    }

    @Override
    protected void onInitData(BaseFragment fragment) {
        // Autoplay on resume is turned off as soon as the data is bound.
        shouldAutoPlay = false;

        if (program == null || TextUtils.isEmpty(program.getPhoto())) {
            photoImage.setVisibility(View.GONE);
        } else {
            photoImage.loadImage(program.getPhoto(), "");
            photoImage.setVisibility(View.VISIBLE);
        }
        // Only free users with a preview URL get the inline player. Everyone else sees just the
        // cover photo, with the player and spinner hidden.
        if (isFreeUser && program != null && !TextUtils.isEmpty(program.getPreviewUrl())) {
            playerBorder.setClickable(false);
            progressBar.setVisibility(View.VISIBLE);
            videoView.setVideoURI(Uri.parse(program.getPreviewUrl()));
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Playback starts only when the screen is not closing. The overlays are then
                    // hidden, and only at this point does the player border become clickable and
                    // reachable by D-pad.
                    if (!isFinishing()) {
                        if (videoView != null) {
                            videoView.start();
                        }
                        BackgroundTask.post(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                photoImage.setVisibility(View.GONE);
                                playImage.setVisibility(View.GONE);
                                playerBorder.setClickable(true);
                                playerBorder.setFocusable(true);
                                playerBorder.setFocusableInTouchMode(false);
                            }
                        });
                    }
                }
            });
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (!isFinishing() && videoView != null) {
                        // When the preview ends, the play icon takes the video's place, which lets
                        // onResume tell a finished preview from one still in progress.
                        BackgroundTask.post(new Runnable() {
                            @Override
                            public void run() {
                                playImage.setVisibility(View.VISIBLE);
                                videoView.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            });
        } else {
            videoView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }

        if (courseData != null) {
            // The schedule is updated before the items are read, so the grid reflects the plan's
            // current state.
            TrainManager.getInstance().updatePlanSchedule(courseData, false);
            adapter.setItems(TrainPlan.getItemsByMode(courseData));
            adapter.notifyDataSetChanged();

            TextView videoCountView = findViewById(R.id.video_count);
            // The count label uses the adapter's item count, so for three plan items it reads
            // 课程共3节.
            videoCountView.setText("课程共" + adapter.getItemCount() + "节");
        }
    }

    private void pausePreview() {
        // Does nothing unless the preview is actually playing. Playback is stopped rather than
        // paused, so the flag tells onResume to rebuild it through refreshData.
        if (videoView != null && videoView.isPlaying()) {
            resumeNeedsRefresh = true;
            videoView.stopPlayback();
        }
    }

    public void onVideoReviewClick(View view) {
        RalteFenNavigator.startVideoPlayer(getActivity(), program.getPreviewUrl(), true, true);
    }

    public void onPaymemberClick(View view) {
        pausePreview();
        // For a free program the button was relabelled in initContent, and it leads to login
        // instead of payment.
        if (isFreeProgram) {
            RalteFenNavigator.startWeChatLoginDefault(getActivity());
        } else {
            // statsParams still carries from and id from initContent; only the click key changes
            // between entry points.
            statsParams.put("click", "PaymentButton");
            RalteFenNavigator.startMemberPayment(getActivity(), statsParams);
        }
    }

    public void onMoreInfoClick(View view) {
        if (program != null) {
            pausePreview();
            String programTitle = program.getTitle();
            String programDesc = program.getDescSimple();
            // The description screen closes itself on an empty description, so it is opened only
            // when there is text to show.
            if (!TextUtils.isEmpty(programDesc)) {
                RalteFenNavigator.startProgramDescInfo(getActivity(), programTitle, programDesc);
            }
        }
    }

    /**
     * Every grid item leads to member payment, tagged click=Program.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            pausePreview();
            restoreItemText();
            // The value recorded here is ProgramItem, which overwrites any earlier click value in
            // the shared statsParams.
            statsParams.put("click", "ProgramItem");
            RalteFenNavigator.startMemberPayment(getActivity(), statsParams);
        }
    };

    /**
     * Maps a plan day to its video through the program, then looks it up in VideoCatalog. The
     * result is null when the video is not cached, which loadDailyVideos tries to prevent.
     */
    private VideoInfo getDailyVideo(int dailyId) {
        int videoId = Program.getDailyVideoId(program, dailyId);
        return VideoCatalog.getInstance().getVideo(videoId);
    }


    @Override
    public void onNotification(String notification, Object source) {
        // On a training recovery event the plan is rebuilt and the screen refreshed. The work is
        // posted instead of being run inside the notification callback.
        if (notification.equals("NOTIFICATION_TRAIN_RECOVERY")) {
            BackgroundTask.post(new Runnable() {
                @Override
                public void run() {
                    loadCourseData();
                    refreshData();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // While a popup is open, Back only closes it. The field is cleared in finally, so even a
        // failing dismiss lets the next Back leave the screen.
        if (popupWindow != null) {
            try {
                popupWindow.dismiss();
            } catch (Exception e) {
            } finally {
                popupWindow = null;
            }
        } else {
            if (fromExternalLink) {
                // For an external launch the main screen is opened before this one closes, so the
                // user lands inside the app.
                RalteFenNavigator.startMainActivity(getActivity());
            }
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping the preview here sets resumeNeedsRefresh, so onResume rebuilds it when the user
        // comes back.
        pausePreview();
    }

    /**
     * Playback is stopped, the observer removed and drawables unbound before super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        NotificationCenter.getInstance().removeObserver(this);
        adapter = null;
        if (videoView != null) {
            videoView.stopPlayback();
        }
        unbindDrawables(findViewById(R.id.rootView));
        super.onDestroy();
    }

    /**
     * The lesson plan built by loadCourseData and read by onInitData to fill the grid.
     */
    private TrainPlan courseData;
    private PopupWindow popupWindow;

    private Program program;
    private boolean fromExternalLink;
    private int programId = 0;
    /**
     * scrollState holds the last state reported by the grid's scroll listener; focus effects are
     * drawn only while it is idle.
     */
    private int selectedIndex = 0, scrollState = RecyclerView.SCROLL_STATE_IDLE;

    private int gridWidth, gridHeight, selectedOffset = 0;
    /**
     * When scrollLocked is true, the focus frame is not redrawn on idle or on focus change.
     * showLock decides whether each card's lock icon is visible.
     */
    private boolean scrollLocked = false, showLock = true;

    private View playerBorder, previewLayout;
    private TextView programNameView, programInfoView, videoCountView, moreInfoView;
    private VideoView videoView;
    private ProgressBar progressBar;
    private Button paymentButton, reviewButton;
    private LazyLoadingImageView photoImage;
    private ImageView playImage;

    /**
     * The last selected lesson card view, shared by focusItemContent and restoreItemText.
     */
    private View focusedItemView;
    /**
     * Set by pausePreview so onResume knows the preview was stopped and must be rebuilt.
     */
    private boolean resumeNeedsRefresh = false;

    private boolean shouldAutoPlay = true;
    /**
     * isFreeUser is decided by the payment channel. isFreeProgram comes only from saved state and
     * switches the payment button to login.
     */
    private boolean isFreeUser = false, isFreeProgram = false;

    private View createItemView() {
        // Inflating with a null parent gives the card no layout params from the grid, so the
        // card's own root sizes are not applied.
        View itemPreview = LayoutInflater.from(getHostActivity()).inflate(R.layout.program_preview_item, null, false);
        itemPreview.setEnabled(true);
        itemPreview.setClickable(true);
        itemPreview.setFocusable(true);
        itemPreview.setFocusableInTouchMode(true);
        itemPreview.setBackgroundColor(getHostActivity().getResources().getColor(R.color.transparent));
        // Every card shares one click listener, so a click on any lesson leads to payment no
        // matter which position was clicked.
        itemPreview.setOnClickListener(this.itemClickListener);
        return itemPreview;
    }

    private class PreviewItemViewHolder extends RecyclerView.ViewHolder {
        public PreviewItemViewHolder(View v) {
            super(v);
        }
    }

    private class PreviewItemAdapter extends RecyclerView.Adapter {
        /**
         * Stays null until setItems runs in onInitData, and getItemCount reports 0 until then.
         */
        List<? extends TrainPlan.PlanItem> items = null;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        public void setItems(final List<? extends TrainPlan.PlanItem> items) {
            this.items = items;
        }

        public PreviewItemViewHolder createItemHolder(ViewGroup parent, int viewType) {
            View itemView = createItemView();
            return new PreviewItemViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder vh, final int position) {
            // Each card shows the video for its plan day; the position is stored as the view's
            // tag.
            final TrainPlan.PlanItem item = items.get(position);
            VideoInfo video = getDailyVideo(item.getDailyId());
            vh.itemView.setTag(position);

            View lockView = vh.itemView.findViewById(R.id.lock_Img);
            LazyLoadingImageView photo = vh.itemView.findViewById(R.id.photo);
            TextView titleView = vh.itemView.findViewById(R.id.hide_textview);
            TextView timeView = vh.itemView.findViewById(R.id.hide2_textview);

            lockView.setVisibility(showLock ? View.VISIBLE : View.GONE);

            // A recycled holder would keep the previous card's picture and text, so all three are
            // cleared when the video is not in the catalog.
            if (video == null) {
                photo.setImageBitmap(null);
                titleView.setText(null);
                timeView.setText(null);
            } else {
                // Cover images are requested with the "320" argument passed to loadImage.
                photo.loadImage(video.getPhoto(), "320");
                titleView.setText(video.getTitle());
                // The duration in seconds is shown as minutes:seconds. For example, 125 becomes
                // 02:05.
                timeView.setText("时间 " + String.format(Locale.US, "%02d:%02d", video.getTime() / 60 % 60, video.getTime() % 60));
            }
        }

        @Override
        public int getItemCount() {
            return items != null ? items.size() : 0;
        }
    }
}
