/*
 * Shows the detail screen for one training program on a TV and lets the user preview it, play its
 * daily lessons or buy access. The program id comes from saved state or from a deep link's query.
 * The product, program, lesson videos, coach, stats and purchase status are then loaded through
 * manager singletons, and each response re-binds the header, the purchase buttons or the grid. The
 * grid has one column: row 0 is a preview of the program and every later row is one daily lesson
 * from the training plan. When row 0 gets focus, it grows and a looping preview video is placed
 * over its image. Clicks lead to the player, the login, member payment or the store, depending on
 * the access flags. Notifications for login, training recovery and VIP updates either refresh the
 * screen or replay an action that was waiting for the login.
 */
package com.raltefen.talrizo.tv.module.program.detail;

import android.animation.Animator;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talrizo.core.app.BaseFragment;
import com.talrizo.core.app.NotificationCenter;
import com.talrizo.core.bean.Product;
import com.talrizo.core.bean.Program;
import com.talrizo.core.bean.ProgramDaily;
import com.talrizo.core.bean.VideoInfo;
import com.talrizo.core.bean.plan.TrainPlan;
import com.talrizo.core.bean.response.CoachListResponse;
import com.talrizo.core.bean.response.PayProgram;
import com.talrizo.core.bean.response.ProductListResponse;
import com.talrizo.core.bean.response.ProgramListResponse;
import com.talrizo.core.bean.response.ProgramStatResponse;
import com.talrizo.core.bean.response.PurchaseStatusResponse;
import com.talrizo.core.bean.response.ResultUtils;
import com.talrizo.core.bean.response.VideoListResponse;
import com.talrizo.core.business.ActionCallback;
import com.talrizo.core.business.coach.CoachManager;
import com.talrizo.core.manager.activity.ActivityUrlManager;
import com.talrizo.core.business.product.ProductManager;
import com.talrizo.core.train.TrainManager;
import com.talrizo.core.business.purchase.PurchaseManager;
import com.talrizo.core.bodymeasure.UserManager;
import com.talrizo.core.business.video.VideoCatalog;
import com.talrizo.core.network.http.HttpRequest;
import com.talrizo.core.network.http.HttpResponse;
import com.talrizo.core.network.http.HttpClient;
import com.talrizo.core.thread.BackgroundTask;
import com.talrizo.core.ui.gridview.OnChildSelectedListener;
import com.talrizo.core.ui.gridview.VerticalGridView;
import com.talrizo.core.ui.imageview.LazyLoadingImageView;
import com.talrizo.core.util.EventTracker;
import com.talrizo.core.util.PriceFormatter;
import com.raltefen.talrizo.tv.AppResources;
import com.raltefen.talrizo.tv.app.BaseActivityTV;
import com.raltefen.talrizo.tv.app.PaymentChannelManager;
import com.raltefen.talrizo.tv.app.RalteFenNavigator;
import com.raltefen.talrizo.tv.module.billing.pay.PaymemberUtils;
import com.raltefen.talrizo.tv.module.billing.pay.PurchaseHelper;
import com.raltefen.talrizo.tv.ui.video.VideoView;
import com.talrizo.core.util.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Registers itself with NotificationCenter in initContent and must remove itself in onDestroy, or
 * the center would keep calling a destroyed activity.
 */
public class RalteFenProgramDetailActivity extends BaseActivityTV implements NotificationCenter.Listener {

    private VerticalGridView gridView;

    private DetailAdapter adapter;

    /**
     * Null until it is found in the TrainManager cache or loaded from the network, so most methods
     * check it before use.
     */
    private Program program;

    /**
     * The first product returned for this program id. It stays null until that response arrives,
     * and its price is what fills the single-purchase button label.
     */
    private Product product;
    /**
     * Set only when the purchase status reports the program as purchased. Its failure time decides
     * isMembershipValid.
     */
    private PayProgram payProgram;
    /**
     * -1 means no id could be resolved, and initContent then finishes the activity.
     */
    private int programId = -1;

    private VideoView videoView;

    private ImageView mainBgImage;

    private View featureView;
    private View featureTrainingLayout;

    /**
     * These four preview views are looked up in row 0 by startPreviewVideo. They stay null until
     * the first preview starts, which is why stopPreview null-checks each one.
     */
    private View playerBgView;
    private ProgressBar progressBar;
    private LazyLoadingImageView videoImage;
    private ImageView playImage;

    private TrainPlan trainingSchedule;

    /**
     * When non-null, a back press dismisses it instead of leaving the screen.
     */
    private PopupWindow popupWindow;

    /**
     * A locked position only updates the selected row when both offsets are positive.
     */
    private float gridOffsetX = 0, gridOffsetY = 0;

    /**
     * Screen position and width of the placed VideoView. A width of zero means the view has not
     * been placed yet, so placement happens on the first grow of row 0 only.
     */
    private int videoX = 0;
    private int videoY = 0;
    private int videoWidth = 0;

    /**
     * Last state reported by the grid's scroll listener. The global focus listener grows a row
     * only while this is idle.
     */
    private int scrollState;

    /**
     * Adapter position of the selected row. Position 0 is the preview row, and only that row
     * starts the video.
     */
    private int focusedIndex;
    /**
     * While true, neither an idle scroll nor a focus change grows the selected row.
     */
    private boolean scrollLocked = false;

    /**
     * True only for an external raltefen deep link. Back then opens the main activity before this
     * one finishes.
     */
    private boolean fromDeepLink = false;
    /**
     * Set by stopPreview, so that a video which finishes preparing after the user moved away does
     * not start playing.
     */
    private boolean videoStopped = false;
    /**
     * Set when the VIP button passes its payment check. A later login notification then opens the
     * first lesson.
     */
    private boolean pendingVipClick = false;
    /**
     * Shows the lock icon or the play button on lesson rows, and decides whether a lesson click
     * plays it or opens the store.
     */
    private boolean accessGranted = false;
    /**
     * A lesson clicked on a free program while logged out. The login notification plays it and
     * clears this field.
     */
    private ProgramDaily pendingDaily;

    @Override
    protected void initContent(Bundle savedInstanceState) {
        this.setContentView(AppResources.Layout.activity_program_detail);
        NotificationCenter.getInstance().addObserver(this,
                "NOTIFICATION_LOGIN");
        NotificationCenter.getInstance().addObserver(this,
                "NOTIFICATION_TRAIN_RECOVERY");
        NotificationCenter.getInstance().addObserver(this,
                "NOTIFICATION_USER_VIP_UPDATE");

        // A saved id takes precedence. The deep link query is read only when no id was saved.
        programId = savedInstanceState.getInt("KEY_I_PROGRAM_ID", -1);
        Uri uri = getIntent().getData();
        if (uri != null) {
            // Counts as a deep link only when the launch did not come from inside the app and both
            // the scheme and the host match.
            if (!isLaunchedInternally() && "raltefen"
                    .equals(uri.getScheme()) && "com.raltefen.talrizo.tv"
                    .equals(uri.getHost())) {
                fromDeepLink = true;
            }
        }
        if (programId == -1 && uri != null) {
            // Takes the first id value that parses. For ?id=abc&id=42, "abc" throws and is
            // skipped, and programId becomes 42.
            List<String> idParams = uri.getQueryParameters("id");
            if (idParams != null) {
                for (int i = 0; i < idParams.size(); i++) {
                    try {
                        programId = Integer.parseInt(idParams.get(i));
                        break;
                    } catch (Exception e) {
                        // not a number, try the next id parameter
                    }
                }
            }
        }

        // Returns before any view is looked up, so no listener or request is set up for a missing
        // program.
        if (programId == -1) {
            finish();
            return;
        }

        ProductManager.getInstance()
                .loadProductsByProgramIds(this, Arrays.asList(programId), new HttpClient.ResponseCallback<ProductListResponse>() {
                    @Override
                    public void onResponse(HttpRequest request, HttpResponse response, ProductListResponse resp) {
                        // A failed or empty response leaves product null, so the purchase button
                        // keeps no price label.
                        if (ResultUtils.isSuccess(resp) && resp.getProducts() != null && resp
                                .getProducts().size() > 0) {
                            product = resp.getProducts().get(0);
                            refreshPurchaseButtons();
                        }
                    }
                });

        videoView = (VideoView) findViewById(AppResources.Id.videoplayer);

        mainBgImage = (ImageView) findViewById(AppResources.Id.main_bg_img);
        mainBgImage.setImageResource(AppResources.Drawable.main_video_bg);

        gridView = (VerticalGridView) findViewById(AppResources.Id.gridView);
        setupGridListeners(gridView);
        adapter = new DetailAdapter();
        gridView.setAdapter(adapter);
        // One column, so every row spans the full width and D-pad up/down moves between lessons.
        gridView.setNumColumns(1);
        // Focus starts in the grid rather than on the purchase buttons.
        gridView.requestFocus();

        final Button buttonPaymember = (Button) findViewById(AppResources.Id.paymember);
        final Button buttonVip = (Button) findViewById(AppResources.Id.vip);
        // A focused button grows to 1.2× in 50 ms and shrinks back to 1.0× when it loses focus.
        // The VIP button below behaves the same way.
        buttonPaymember.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.setSelected(true);
                    v.animate().scaleX(1.2f).scaleY(1.2f).setDuration(50).start();
                } else {
                    v.setSelected(false);
                    v.animate().scaleX(1.0f).scaleY(1.0f).start();
                }
            }
        });

        buttonVip.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.setSelected(true);
                    v.animate().scaleX(1.2f).scaleY(1.2f).setDuration(50).start();
                } else {
                    v.setSelected(false);
                    v.animate().scaleX(1.0f).scaleY(1.0f).start();
                }
            }
        });

        // The channel flag is passed along, so the activity URL request depends on whether the
        // current payment channel is the special one.
        boolean specialChannel = PaymentChannelManager.getInstance().isJsdxChannel();
        ActivityUrlManager.getInstance().requestActivityUrl(RalteFenProgramDetailActivity.this, specialChannel, null);

        TrainManager.getInstance()
                .markProgramSeen(this, programId);

        // When the program is cached, nothing more is loaded here, because onResume's
        // loadProgramDetail fills the screen. Otherwise a spinner shows until the request returns.
        // A failure shows the error and closes the screen, and a success runs loadProgramDetail.
        program = TrainManager.getInstance().getProgram(programId);
        if (program == null) {
            showLoading();

            TrainManager.getInstance()
                    .loadProgramsByIds(getContext(), Arrays.asList(programId),
                            new HttpClient.ResponseCallback<ProgramListResponse>() {
                                @Override
                                public void onResponse(HttpRequest request, HttpResponse response, ProgramListResponse resp) {
                                    hideLoading();

                                    if (!(ResultUtils.isSuccess(resp) && resp.getPrograms() != null && resp
                                            .getPrograms().size() > 0)) {
                                        ViewUtils.showError(getContext(), resp);
                                        finish();
                                        return;
                                    }
                                    program = resp.getPrograms().get(0);
                                    loadProgramDetail();
                                }
                            });
        }
    }

    /**
     * Three listeners work together. Any scroll movement shrinks the grown row and stops its
     * preview. A return to idle grows the selected row again. A focus change onto a grid row also
     * grows it. The selection listener records which row is current.
     */
    private void setupGridListeners(VerticalGridView gridView) {
        gridView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                scrollState = newState;
                // Growing waits until scrolling stops, so the preview is never placed while the
                // row is still moving.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (!scrollLocked) {
                        focusFeatureItem();
                    }
                } else {
                    unfocusFeature();
                }
            }
        });

        gridView.getViewTreeObserver()
                .addOnGlobalFocusChangeListener(new ViewTreeObserver.OnGlobalFocusChangeListener() {
            @Override
            public void onGlobalFocusChanged(View oldFocus, View newFocus) {
                // Only focus landing on a direct child of a VerticalGridView, meaning a whole row,
                // grows it. Focus moving to the purchase buttons does not.
                if (scrollState == RecyclerView.SCROLL_STATE_IDLE
                        && !scrollLocked
                        && newFocus != null
                        && (newFocus.getParent() instanceof VerticalGridView)) {
                    focusFeatureItem();
                }
            }
        });

        gridView.setOnChildSelectedListener(new OnChildSelectedListener() {
            @Override
            public void onChildSelected(ViewGroup parent, View view, int position, long id) {
                // isPositionLocked returns false for every position, so the else branch runs: the
                // previous row shrinks first, then the new row is recorded.
                if (isPositionLocked(position)) {
                    if (gridOffsetX > 0 && gridOffsetY > 0) {
                        focusedIndex = position;
                        featureView = view;
                    }
                } else {
                    unfocusFeature();
                    // A null view keeps the previously recorded row.
                    if (view != null) {
                        focusedIndex = position;
                        featureView = view;
                    }
                }
            }
        });
    }

    /**
     * Grows the row's training layout to 1.6× in 50 ms. Only row 0 adds an end listener, and that
     * listener places the VideoView over the preview image and starts the preview.
     */
    public void focusFeatureItem() {
        if (featureView == null || isPositionLocked(focusedIndex)) {
            return;
        }

        View trainingView = featureView.findViewById(AppResources.Id.feature_training_layout);
        if (trainingView != null) {
            featureTrainingLayout = trainingView;
            ViewPropertyAnimator animator = trainingView.animate().scaleX(1.6f).scaleY(1.6f)
                    .setDuration(50);

            // Lesson rows only grow, and no video is attached to them.
            if (focusedIndex == 0) {
                animator.setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (featureTrainingLayout != null) {
                            View feature = featureTrainingLayout.findViewById(
                                    AppResources.Id.video_img);
                            if (feature != null) {
                                // place the video view over the enlarged preview image once
                                if (videoWidth == 0) {
                                    int[] location = new int[2];
                                    feature.getLocationOnScreen(location);

                                    videoX = location[0];
                                    videoY = location[1];
                                    videoView.setTranslationX(videoX);
                                    videoView.setTranslationY(videoY);

                                    // The width is multiplied by the same 1.6 as the scale, and
                                    // the height uses 0.5625 for a 16:9 frame. For example, a 500
                                    // px image gives an 800 × 450 video.
                                    videoWidth = (int) (feature.getWidth() * 1.6);

                                    videoView.getLayoutParams().width = videoWidth;
                                    videoView.getLayoutParams().height = (int) (videoWidth
                                            * 0.5625);
                                    videoView.requestLayout();
                                }

                                // Runs on every grow of row 0, while the placement above happens
                                // only once.
                                startPreviewVideo();
                            }
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }

            animator.start();
        }
    }

    public void unfocusFeature() {
        // featureTrainingLayout keeps its value after the shrink, so later calls shrink the same
        // layout again and stop the preview.
        if (featureTrainingLayout != null) {
            // The grow animation's end listener stays on the view's animator, so it is dropped
            // here, or the shrink would start the preview again.
            featureTrainingLayout.animate().setListener(null).scaleX(1.0f).scaleY(1.0f).start();
            stopPreview();
        }
    }

    /**
     * Returns false for every position.
     */
    public boolean isPositionLocked(int position) {
        return false;
    }

    /**
     * Passes the inverse of the channel's free-disabled flag to Program.isFree.
     */
    private boolean isFreeForUser() {
        return Program.isFree(program, !PaymentChannelManager.getInstance().isFreeDisabled());
    }

    private void startPreviewVideo() {
        // A preview needs row 0, a grown layout, a loaded program, a visible video_layout and a
        // non-empty preview URL. If any of these is missing, nothing changes.
        if (focusedIndex != 0 || featureTrainingLayout == null || program == null) {
            return;
        }
        View videoLayout = featureTrainingLayout.findViewById(AppResources.Id.video_layout);
        if (videoLayout == null || videoLayout.getVisibility() != View.VISIBLE || TextUtils.isEmpty
                (program.getPreviewUrl())) {
            return;
        }

        // Kept in fields so that stopPreview and the player callbacks can reach the same views
        // later.
        progressBar = (ProgressBar) videoLayout.findViewById(AppResources.Id.progressbar);
        videoImage = (LazyLoadingImageView) videoLayout.findViewById(AppResources.Id.video_img);
        playImage = (ImageView) videoLayout.findViewById(AppResources.Id.play_img);
        playerBgView = videoLayout.findViewById(AppResources.Id.player_bg);

        // Cleared before playback starts, so onPrepared knows this preview is still wanted.
        videoStopped = false;
        progressBar.setVisibility(View.VISIBLE);
        playerBgView.setVisibility(View.VISIBLE);

        // With looping on, the preview repeats for as long as the row stays grown.
        videoView.setLoop(true);
        videoView.setVisibility(View.VISIBLE);
        videoView.setVideoURI(Uri.parse(program.getPreviewUrl()));

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // A preview stopped while it was still preparing stays stopped.
                if (isFinishing() || videoStopped) {
                    return;
                }
                if (videoView != null) {
                    videoView.start();
                }
                // Once playback starts, the spinner, background, still image and play icon are
                // hidden so the video shows through.
                BackgroundTask.post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        playerBgView.setVisibility(View.GONE);
                        videoImage.setVisibility(View.GONE);
                        playImage.setVisibility(View.GONE);
                    }
                });
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (isFinishing() || videoView == null) {
                    return;
                }
                // On completion the play icon comes back, and the video and its overlays are
                // hidden.
                BackgroundTask.post(new Runnable() {
                    @Override
                    public void run() {
                        playImage.setVisibility(View.VISIBLE);
                        videoView.setVisibility(View.GONE);
                        playerBgView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    /**
     * Leaves row 0 showing its still image and play icon again.
     */
    private void stopPreview() {
        if (videoView != null) {
            videoStopped = true;

            // stopPlayback runs only when the video is playing. A video that is still preparing is
            // stopped by the videoStopped flag instead.
            if (videoView.isPlaying()) {
                videoView.stopPlayback();
            }

            if (playImage != null) {
                playImage.setVisibility(View.VISIBLE);
            }

            if (videoImage != null) {
                videoImage.setVisibility(View.VISIBLE);
            }

            if (videoView != null) {
                videoView.setVisibility(View.GONE);
            }

            if (playerBgView != null) {
                playerBgView.setVisibility(View.GONE);
            }

            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onInitData(BaseFragment fragment) {
        if (isFreeForUser()) {
            accessGranted = true;
        }

        // && binds tighter than ||, so this reads as (VIP-free and the user is a VIP or an active
        // member) or purchased. A purchased program grants access even when it is not VIP-free.
        if (Program.isVipFree(program)
                && (UserManager.getInstance().isVip() || PaymemberUtils.isMemberActive())
                || PurchaseManager.getInstance().isProgramPurchased(program.getId())) {
            accessGranted = true;
        }

        bindProgramInfo();
        refreshPurchaseButtons();
    }

    /**
     * When the program is loaded, it refreshes the screen and then requests the lesson videos, the
     * coach and the stats. If it is still null, it loads the program first and runs the same three
     * steps on success. A failed load does nothing.
     */
    private void loadProgramDetail() {
        if (program == null) {
            TrainManager.getInstance().loadProgramsByIds(this, Arrays.asList(programId), new HttpClient.ResponseCallback<ProgramListResponse>() {
                        @Override
                        public void onResponse(HttpRequest request, HttpResponse response, ProgramListResponse resp) {
                            if (ResultUtils.isSuccess(resp) && resp.getPrograms() != null && resp.getPrograms().size() > 0) {
                                program = resp.getPrograms().get(0);

                                refreshData();
                                loadDailyVideosAndCoach();
                                loadProgramStat();
                            }
                        }
                    });
        } else {
            refreshData();
            loadDailyVideosAndCoach();
            loadProgramStat();
        }
    }

    private void loadProgramStat() {
        // Only a successful response re-runs bindProgramInfo. The response body is not read here.
        TrainManager.getInstance().loadProgramStat(this, program.getId(), new HttpClient.ResponseCallback<ProgramStatResponse>() {
            @Override
            public void onResponse(HttpRequest request, HttpResponse response, ProgramStatResponse resp) {
                if (ResultUtils.isSuccess(resp)) {
                    BackgroundTask.post(new Runnable() {
                        @Override
                        public void run() {
                            bindProgramInfo();
                        }
                    });
                }
            }
        });
    }

    private void loadDailyVideosAndCoach() {
        // Collects the video ids of lessons that are missing from VideoCatalog and requests only
        // those. For example, with 5 lessons and 3 cached videos, 2 ids are sent. A success
        // redraws the grid so rows pick up their photos and titles.
        if (program.getProgramDailyList() != null) {
            List<Integer> ids = new ArrayList<>();
            for (ProgramDaily d : program.getProgramDailyList()) {
                if (VideoCatalog.getInstance().getVideo(d.getVideoId()) == null) {
                    ids.add(d.getVideoId());
                }
            }

            if (ids.size() > 0) {
                VideoCatalog.getInstance().queryVideos(this, ids, new HttpClient.ResponseCallback<VideoListResponse>() {
                    @Override
                    public void onResponse(HttpRequest request, HttpResponse response, VideoListResponse resp) {
                        if (ResultUtils.isSuccess(resp)) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }

        // The coach is fetched only when the program names a first coach who is not cached yet. A
        // success re-binds the header.
        Long coachId = Program.getFirstCoach(program);
        if (coachId != null) {
            if (CoachManager.getInstance().getCachedCoach(coachId) == null) {
                CoachManager.getInstance()
                        .queryCoaches(this, Arrays
                                .asList(coachId), new HttpClient.ResponseCallback<CoachListResponse>() {
                    @Override
                    public void onResponse(HttpRequest request, HttpResponse response, CoachListResponse resp) {
                        if (ResultUtils.isSuccess(resp)) {
                            BackgroundTask.post(new Runnable() {
                                @Override
                                public void run() {
                                    bindProgramInfo();
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    private void loadTrainingSchedule() {
        // Reuses the stored plan for this program or builds a new one. It then updates the plan's
        // schedule and hands its items to the adapter as the lesson rows.
        BackgroundTask.post(new Runnable() {
            @Override
            public void run() {
                if (program != null) {
                    trainingSchedule = TrainManager.getInstance().getTrainPlan(program.getId());
                    if (trainingSchedule == null) {
                        trainingSchedule = TrainManager.createTrainPlan(program);
                    }
                }
                // When program is null, a plan from an earlier call is reused as it is.
                if (trainingSchedule != null) {
                    TrainManager.updatePlanSchedule(trainingSchedule, false);
                    adapter.setItems(TrainPlan
                            .getItemsByMode(trainingSchedule));
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Looks up the header views on each call and fills them from the program. It then reloads the
     * training plan, so every stat or coach response also rebuilds the grid.
     */
    private void bindProgramInfo() {
        TextView programTitle = (TextView) findViewById(AppResources.Id.program_title);
        TextView trainingStatus = (TextView) findViewById(AppResources.Id.training_count);
        TextView programInfo = (TextView) findViewById(AppResources.Id.program_info);
        TextView debugInfo = (TextView) findViewById(AppResources.Id.program_title2);
        TextView programHardness = (TextView) findViewById(AppResources.Id.hardness);
        TextView programTime = (TextView) findViewById(AppResources.Id.time);

        if (program != null) {
            programTitle.setText(program.getTitle());
            debugInfo.setText(program.getTitle());

            // A missing play count hides the counter.
            if (program.getPlayCount() != null) {
                trainingStatus
                        .setText(program.getPlayCount().toString() + "人练过");
                trainingStatus.setVisibility(View.VISIBLE);
            } else {
                trainingStatus.setVisibility(View.GONE);
            }

            programInfo.setText(program.getDescSimple());

            // With no lessons, the method returns before the time, the difficulty and the plan
            // reload, so such a program never fills the grid from here.
            if (program.getProgramDailyList() == null || program.getProgramDailyList().size() <= 0) {
                return;
            }
            // The length is shown as the number of lessons. For example, 12 lessons with
            // difficulty 2 show 12 in the time label and the second level name. A difficulty
            // outside 1–3 leaves only the prefix.
            programTime.setText("时间：" + program.getProgramDailyList().size() + "课时");
            String hardnessText = "难度：";
            switch (program.getDifficulty()) {
                case 1:
                    hardnessText += "初级";
                    break;
                case 2:
                    hardnessText += "中级";
                    break;
                case 3:
                    hardnessText += "高级";
                    break;
            }
            programHardness.setText(hardnessText);
        }

        loadTrainingSchedule();
    }

    /**
     * True only when a purchase record exists and its failure time is still in the future.
     */
    private boolean isMembershipValid() {
        return payProgram != null && payProgram.getFailureTime().getTime()
                > System.currentTimeMillis();
    }

    private void refreshPurchaseButtons() {
        // Chooses one of three states. A VIP or a program whose fee flag is 0 hides everything. A
        // valid purchase shows only its expiry date as yyyy.MM.dd. In all other cases the
        // single-purchase button is shown and the VIP button's label is set.
        BackgroundTask.post(new Runnable() {
            @Override
            public void run() {
                TextView validate = (TextView) findViewById(AppResources.Id.validate);
                Button paymember = (Button) findViewById(AppResources.Id.paymember);
                Button vip = (Button) findViewById(AppResources.Id.vip);
                if (UserManager.getInstance().isVip() || (program != null
                        && program.getFlagFee() == 0)) {
                    paymember.setVisibility(View.GONE);
                    validate.setVisibility(View.GONE);
                    vip.setVisibility(View.GONE);
                } else if (isMembershipValid()) {
                    paymember.setVisibility(View.GONE);
                    validate.setVisibility(View.VISIBLE);
                    vip.setVisibility(View.GONE);
                    validate.setText("有效期至："
                            + DateFormat.format("yyyy.MM.dd", payProgram.getFailureTime().getTime()));
                } else {
                    paymember.setVisibility(View.VISIBLE);
                    validate.setVisibility(View.GONE);
                    vip.setText("开通会员享全课程");
                    // The label shows the product's price, so it is set once the product has
                    // loaded. Overseas channels show "$" and all others "¥".
                    if (product != null) {
                        paymember.setText("单独购买该课程" + (PaymentChannelManager.getInstance().isOverseas() ? "$"
                                : "¥") + PriceFormatter.format(
                                product.getPrice()));
                    }
                }
            }
        });
    }

    /**
     * Maps the lesson's daily id to its video id through the program, then to a catalog entry. The
     * result is null until that video has been loaded.
     */
    private VideoInfo getDailyVideo(int dailyId) {
        return VideoCatalog.getInstance()
                .getVideo(Program.getDailyVideoId(program, dailyId));
    }

    public void onMoreInfoClick(View view) {
        // Opens the description screen only when the program has a non-empty description.
        if (program != null) {
            String title = program.getTitle();
            String content = program.getDescSimple();
            if (!TextUtils.isEmpty(content)) {
                RalteFenNavigator.startProgramDescInfo(getHostActivity(), title,
                        content);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        unfocusFeature();
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        if (popupWindow != null) {
            // A failure while dismissing is ignored, and the field is cleared anyway, so the next
            // back press leaves the screen.
            try {
                popupWindow.dismiss();
            } catch (Exception e) {
            } finally {
                popupWindow = null;
            }
        } else {
            // For an external deep link, the main activity is opened first so the user does not
            // leave the app on back.
            if (fromDeepLink) {
                RalteFenNavigator.startMainActivity(getHostActivity());
            }
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        loadProgramDetail();

        PurchaseManager.getInstance().queryPurchaseStatus(this, programId, new HttpClient.ResponseCallback<PurchaseStatusResponse>() {
            @Override
            public void onResponse(HttpRequest request, HttpResponse
                    response, PurchaseStatusResponse resp) {
                if (ResultUtils.isSuccess(resp) && PurchaseStatusResponse
                        .isPurchased(resp)) {
                    payProgram = resp.getPayProgram();

                    loadTrainingSchedule();
                    refreshPurchaseButtons();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopPreview();
    }

    @Override
    public void onDestroy() {
        retainedObject = null;
        if (videoView != null) {
            videoView.stopPlayback();
        }
        unbindDrawables(findViewById(AppResources.Id.rootView));
        NotificationCenter.getInstance().removeObserver(this);
        super.onDestroy();
    }

    @Override
    public void onNotification(String name, Object param) {
        if ("NOTIFICATION_TRAIN_RECOVERY".equals(name)) {
            BackgroundTask.post(new Runnable() {
                @Override
                public void run() {
                    refreshData();
                }
            });
        } else if ("NOTIFICATION_LOGIN".equals(name)) {
            if (pendingVipClick) {
                openFirstDaily();
            }
            // A lesson clicked before the login plays now.
            if (pendingDaily != null) {
                // The field is copied and cleared before posting, so a second login does not play
                // the same lesson again.
                final ProgramDaily daily = pendingDaily;
                pendingDaily = null;
                BackgroundTask.post(new Runnable() {
                    @Override
                    public void run() {
                        purchaseOrPlayDaily(daily);
                    }
                });
            }
        } else if ("NOTIFICATION_USER_VIP_UPDATE".equals(name)) {
            BackgroundTask.post(new Runnable() {
                @Override
                public void run() {
                    refreshData();
                }
            });
        }
    }

    /**
     * Starts the player for the program's first lesson and does nothing when the program has no
     * lessons.
     */
    private void openFirstDaily() {
        if (program != null && program.getProgramDailyList() != null && program.getProgramDailyList().size() > 0) {
            ProgramDaily d = program.getProgramDailyList().get(0);
            RalteFenNavigator.startVideoPlayerForDaily(getHostActivity(), d);
        }
    }

    /**
     * A user who is not a VIP, has no valid purchase and is on a paid program goes to member
     * payment, with a "click" stats entry. Everyone else gets the flag set, and then either logs
     * in first, so the login notification opens the first lesson, or has it opened at once.
     */
    public void onVideoVipClick(View view) {
        if (!UserManager.getInstance().isVip() && !isMembershipValid() && !(program != null && program.getFlagFee() == 0)) {
            stopPreview();
            statsParams.put("click", "ProgramItem");
            RalteFenNavigator.startMemberPayment(getHostActivity(), statsParams);
            return;
        }

        pendingVipClick = true;

        if (!UserManager.getInstance().isLoggedIn()) {
            RalteFenNavigator.startWeChatLoginDefault(getHostActivity());
            return;
        }

        openFirstDaily();
    }

    public void onPaymemberClick(View view) {
        // Stops the preview first, so the purchase screen does not play over it. The product may
        // still be null if its response has not arrived.
        stopPreview();
        RalteFenNavigator.startPayProgram(getHostActivity(), programId, program, product);
    }

    /**
     * Shared by every row. The tag set in onBindViewHolder is the adapter position.
     */
    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            stopPreview();
            EventTracker.logEvent("0__2600_4");
            if (program == null) {
                return;
            }

            // Row 0 plays the preview URL in the full player. Row n opens lesson n−1 of the
            // program's lesson list.
            int index = (Integer) v.getTag();
            if (index == 0) {
                RalteFenNavigator.startVideoPlayer(getHostActivity(), program.getPreviewUrl(),
                        true, true);
            } else {
                // Records type 2 and the program id as the source before a lesson starts.
                getFromInfo().setFromType(2);
                getFromInfo().setFromId(Long.valueOf("" + program.getId()));
                ProgramDaily daily = program.getProgramDailyList().get(index - 1);

                // Cleared on every click, so only the latest click waits for a login.
                pendingDaily = null;

                // A free program grants access at once. A logged-out user is sent to log in, and
                // the lesson is kept so the login notification can play it.
                if (isFreeForUser()) {
                    accessGranted = true;

                    if (!UserManager.getInstance().isLoggedIn()) {
                        pendingDaily = daily;
                        RalteFenNavigator.startWeChatLoginDefault(getHostActivity());
                        return;
                    }
                }

                // Without access the store opens, with index 0.
                if (accessGranted) {
                    purchaseOrPlayDaily(daily);
                } else {
                    PurchaseHelper.openStore(getHostActivity(), program, 0);
                }
            }
        }
    };

    /**
     * Hands the decision to PurchaseHelper.purchaseOrRun. When the runnable runs, a free program
     * checks login and membership only if the user manager requires that check for free content,
     * while a paid program always checks both. Either failed check sends the user to login or
     * member payment instead of the player. The first callback opens the store, and the second
     * shows the result as an error.
     */
    private void purchaseOrPlayDaily(final ProgramDaily daily) {
        if (daily != null) {
            PurchaseHelper.purchaseOrRun(getHostActivity(), program, true, new Runnable() {
                @Override
                public void run() {
                    if (Program.isFree(program, !PaymentChannelManager.getInstance().isFreeDisabled())) {
                        if (UserManager.getInstance().requiresCheckForFree()) {
                            if (!UserManager.getInstance().isLoggedIn()) {
                                RalteFenNavigator.startLogin(getHostActivity());
                                return;
                            }

                            if (!PaymemberUtils.isMemberActive()) {
                                RalteFenNavigator.startMemberPaymentDefault(getHostActivity());
                                return;
                            }
                        }
                    } else {
                        if (!UserManager.getInstance().isLoggedIn()) {
                            RalteFenNavigator.startLogin(getHostActivity());
                            return;
                        }

                        if (!PaymemberUtils.isMemberActive()) {
                            RalteFenNavigator.startMemberPaymentDefault(getHostActivity());
                            return;
                        }
                    }
                    RalteFenNavigator.startVideoPlayerWithPay(getHostActivity(), daily, getFromInfo());
                }
            }, new ActionCallback<ResultUtils>() {
                @Override
                public void onResult(ResultUtils purchaseResult) {
                    PurchaseHelper.openStore(getHostActivity(), program, 0);
                }
            }, new ActionCallback<ResultUtils>() {
                @Override
                public void onResult(ResultUtils purchaseResult) {
                    ViewUtils.showError(RalteFenProgramDetailActivity.this.getContext(), purchaseResult);
                }
            });
        }
    }


    /**
     * Builds one row with a transparent background. The row is focusable both by D-pad and in
     * touch mode, and it uses the shared click listener.
     */
    private View createItemView() {
        View view = LayoutInflater.from(getHostActivity())
                .inflate(AppResources.Layout.program_detail_view_item, null, false);
        view.setEnabled(true);
        view.setClickable(true);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.setBackgroundColor(getHostActivity().getResources()
                .getColor(AppResources.ColorRes.transparent));
        view.setOnClickListener(itemClickListener);
        return view;
    }

    private class DetailViewHolder extends RecyclerView.ViewHolder {

        public DetailViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Turns the training plan's items into the grid rows, with one preview row ahead of the
     * lessons.
     */
    private class DetailAdapter extends RecyclerView.Adapter {

        List<? extends TrainPlan.PlanItem> items;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public void setItems(List<? extends TrainPlan.PlanItem> items) {
            this.items = items;
        }

        public DetailViewHolder createHolder(ViewGroup parent, int viewType) {
            return new DetailViewHolder(createItemView());
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The click listener reads this position back to choose between the preview and a
            // lesson.
            holder.itemView.setTag(position);
            // the first row shows the program preview, the others one daily lesson each
            if (position == 0) {
                holder.itemView.findViewById(AppResources.Id.video_layout)
                        .setVisibility(View.VISIBLE);
                holder.itemView.findViewById(AppResources.Id.program_layout)
                        .setVisibility(View.GONE);

                LazyLoadingImageView videoImage = (LazyLoadingImageView) holder.itemView
                        .findViewById(AppResources.Id.video_img);
                // Loads a photo sized to the screen only when the program has one.
                if (!TextUtils.isEmpty(program.getAsPhoto())) {
                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    videoImage.loadImage(program.findSuitablePhoto(dm.widthPixels, dm.heightPixels), "");
                }
            } else {
                // Row positions are shifted by one for the preview row. For example, position 3
                // shows items.get(2).
                TrainPlan.PlanItem item = items.get(position - 1);
                // Until its video is loaded, a row shows no photo or title.
                VideoInfo info = getDailyVideo(item.getDailyId());
                holder.itemView.findViewById(AppResources.Id.video_layout)
                        .setVisibility(View.GONE);
                holder.itemView.findViewById(AppResources.Id.program_layout)
                        .setVisibility(View.VISIBLE);
                LazyLoadingImageView videoImage = (LazyLoadingImageView) holder.itemView
                        .findViewById(AppResources.Id.video_preview);
                if (info != null) {
                    videoImage.loadImage(info.getPhoto(), "");
                }

                View lockImage = holder.itemView.findViewById(AppResources.Id.lock_img);
                View playButton = holder.itemView.findViewById(AppResources.Id.play_btn);
                TextView videoTitle = (TextView) holder.itemView.findViewById(AppResources.Id.video_title);

                // Access shows the play button, and no access shows the lock. Both are
                // null-checked because the layout may lack them.
                if (lockImage != null) {
                    lockImage.setVisibility(accessGranted ? View.GONE : View.VISIBLE);
                }
                if (playButton != null) {
                    playButton.setVisibility(accessGranted ? View.VISIBLE : View.GONE);
                }
                if (videoTitle != null && info != null) {
                    videoTitle.setText(info.getTitle());
                }
            }
        }

        @Override
        public int getItemCount() {
            // The row count is the plan items plus the preview row, so 10 items give 11 rows. With
            // no items, even the preview row is hidden.
            return items == null ? 0 : items.size() + 1;
        }
    }
}
