/*
 * Keeps the app's training state in one shared singleton: the program catalogue, the user's
 * per-program training plans, training history, new-program marks, play statistics, comments and
 * weekly and monthly rankings. load restores these from FileCache (plans fall back to DbCache) and
 * then reconciles plans with the catalogue, so it must run before the getters return stored data.
 * The network loaders go through HttpClient, and their success callbacks update the in-memory
 * maps, usually write the matching cache file and often post a NotificationCenter event before
 * handing the result to the caller. syncTrainPlan rebuilds a plan when its program's daily list
 * changes, updatePlanSchedule recomputes schedule times and free-item counts, and applyPlanRecord
 * merges server plan records into local plans. clear drops the user-specific state on logout and
 * on plan errors.
 */
package com.talrizo.core.train;

import android.content.Context;
import android.text.format.DateUtils;

import com.talrizo.core.api.DefaultResponseInfo;
import com.talrizo.core.api.program.request.ProgramCatsRequest;
import com.talrizo.core.api.program.request.ProgramListRequest;
import com.talrizo.core.api.program.request.ProgramsByIdRequest;
import com.talrizo.core.api.program.request.SubmitPlansRequest;
import com.talrizo.core.api.program.request.UserProgramsRequest;
import com.talrizo.core.api.stat.program.request.ProgramStatRequest;
import com.talrizo.core.api.stat.program.request.ProgramStatsRequest;
import com.talrizo.core.api.stat.rank.request.MonthRankRequest;
import com.talrizo.core.api.stat.rank.request.WeakRankRequest;
import com.talrizo.core.api.user.plan.RecoverPlansRequest;
import com.talrizo.core.api.user.train.DailyStatsRequest;
import com.talrizo.core.api.user.train.FinishDailyRequest;
import com.talrizo.core.api.user.train.RecordDailyRequest;
import com.talrizo.core.api.user.train.SkipDailyRequest;
import com.talrizo.core.api.user.train.VideoStatsRequest;
import com.talrizo.core.app.App;
import com.talrizo.core.app.NotificationCenter;
import com.talrizo.core.bean.BaseBean;
import com.talrizo.core.bean.Comment;
import com.talrizo.core.bean.DailyPlayStat;
import com.talrizo.core.bean.Program;
import com.talrizo.core.bean.ProgramDaily;
import com.talrizo.core.bean.ProgramPlayStat;
import com.talrizo.core.bean.RankEntry;
import com.talrizo.core.bean.TrainRecord;
import com.talrizo.core.bean.User;
import com.talrizo.core.bean.UserProgram;
import com.talrizo.core.bean.VideoInfo;
import com.talrizo.core.bean.VideoPlayStat;
import com.talrizo.core.bean.favorite.FavoriteVideo;
import com.talrizo.core.bean.plan.TrainPlan;
import com.talrizo.core.bean.plan.TrainPlanRecord;
import com.talrizo.core.bean.response.CategoryData;
import com.talrizo.core.bean.response.DailyPlayStatsResponse;
import com.talrizo.core.bean.response.ProgramListResponse;
import com.talrizo.core.bean.response.ProgramStatResponse;
import com.talrizo.core.bean.response.ProgramStatsResponse;
import com.talrizo.core.bean.response.RankResponse;
import com.talrizo.core.bean.response.RecoverPlansResponse;
import com.talrizo.core.bean.response.ResultUtils;
import com.talrizo.core.bean.response.TrainingResponse;
import com.talrizo.core.bean.response.UserProgramsResponse;
import com.talrizo.core.bean.response.VideoPlayStatsResponse;
import com.talrizo.core.concurrent.TaskRunner;
import com.talrizo.core.data.IdSet;
import com.talrizo.core.manager.BaseManager;
import com.talrizo.core.manager.SettingsStore;
import com.talrizo.core.manager.record.TrainRecordUploader;
import com.talrizo.core.manager.syllabus.SyllabusManager;
import com.talrizo.core.bodymeasure.AppConfig;
import com.talrizo.core.bodymeasure.UserManager;
import com.talrizo.core.business.video.VideoCatalog;
import com.talrizo.core.network.http.HttpClient;
import com.talrizo.core.network.http.HttpRequest;
import com.talrizo.core.network.http.HttpResponse;
import com.talrizo.core.util.DbCache;
import com.talrizo.core.util.FileCache;
import com.talrizo.core.util.JsonUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * load registers this instance as a NotificationCenter listener, so logout and plan-error events
 * reach onNotification. INSTANCE is created eagerly and is also used by static helpers such as
 * updatePlanSchedule, which read its program store and daily stats.
 */
public class TrainManager extends BaseManager implements NotificationCenter.Listener {

    public static final TrainManager INSTANCE = new TrainManager();

    public static TrainManager getInstance() {
        return INSTANCE;
    }

    /**
     * Set at the start of load and reset by clear; isLoaded reports it.
     */
    private boolean loaded;
    private ProgramStore programStore = new ProgramStore();
    /**
     * Keyed by program id, so a program has at most one plan. It is a concurrent map because
     * saveTrainPlans reads its values on a background writer while network callbacks may replace
     * entries.
     */
    private Map<Integer, TrainPlan> trainPlans = new ConcurrentHashMap<Integer, TrainPlan>();
    private ProgramHistoryCache programHistory = new ProgramHistoryCache();
    private NewProgramCache newPrograms = new NewProgramCache();
    private boolean newProgramsChanged = false;
    /**
     * In insertion order; addHistory keeps at most one entry per program id.
     */
    private final List<TrainHistory> trainHistories = new ArrayList<TrainHistory>();
    private Set<Integer> praisedProgramIds = new HashSet<Integer>();

    private Map<Integer, ProgramPlayStat> programStats = new ConcurrentHashMap<Integer, ProgramPlayStat>();
    /**
     * Per program, the ids of its comments; the Comment objects live once in comments, and
     * getComments joins the two.
     */
    private Map<Integer, List<Long>> programCommentIds = new ConcurrentHashMap<Integer, List<Long>>();
    private Map<Integer, List<Long>> pendingCommentIds = new ConcurrentHashMap<Integer, List<Long>>();
    private Map<Long, Comment> comments = new ConcurrentHashMap<Long, Comment>();

    private Map<Integer, VideoPlayStat> videoPlayStats = new ConcurrentHashMap<Integer, VideoPlayStat>();
    /**
     * Keyed by program daily id; updatePlanSchedule takes free-item counts from these entries.
     */
    private Map<Integer, DailyPlayStat> dailyPlayStats = new ConcurrentHashMap<Integer, DailyPlayStat>();

    private List<Integer> pendingIds = new ArrayList<Integer>();

    private Map<Long, Object> cachedObjects = new ConcurrentHashMap<Long, Object>();

    private List<RankEntry> weekFollowTrains = new ArrayList<RankEntry>();
    private List<RankEntry> monthFollowTrains = new ArrayList<RankEntry>();

    private CategoryData programCats = new CategoryData();

    /**
     * Users for whom loadUserPrograms has already run the recover-and-submit sequence; saved with
     * the program history by saveUserPrograms.
     */
    private Set<Long> dateChangeUserIds = new HashSet<Long>();
    /**
     * Video id to the ids of the programs whose dailies use that video, filled by buildVideoIndex.
     */
    private Map<Integer, IdSet<Integer>> videoProgramIds = new ConcurrentHashMap<Integer, IdSet<Integer>>();
    private List<FavoriteVideo> favoriteVideos = new ArrayList<FavoriteVideo>();

    @Override
    protected boolean isLoaded() {
        return this.loaded;
    }

    @Override
    protected void load(Context context) {
        // Marked first; every cache below is optional, and a missing file leaves the field's
        // initial value.
        loaded = true;

        // Plans are stored per user under getTrainPlanKey. The DbCache copy is read only when the
        // file copy is missing or empty; saveTrainPlans writes both.
        List<TrainPlan> trainPlans = FileCache.loadList(context, getTrainPlanKey(), TrainPlan.class);
        if (trainPlans == null || trainPlans.size() == 0) {
            trainPlans = DbCache.loadList(context, getTrainPlanKey(), TrainPlan.class);
        }

        if (trainPlans != null) {
            for (TrainPlan trainPlan : trainPlans) {
                this.trainPlans.put(trainPlan.getProgramId(), trainPlan);
            }
        }

        // Histories come back in their saved order and are appended to the list.
        List<TrainHistory> trainHistories = FileCache.loadList(context, "KEY_FILE_TRAIN_HISTORIES", TrainHistory.class);
        if (trainHistories != null) {
            this.trainHistories.addAll(trainHistories);
        }


        // The plain program list is applied first, and the newer ProgramStore snapshot replaces it
        // when present. Only that snapshot path rebuilds the video index.
        List<Program> programs = FileCache.loadList(context, "KEY_FILE_PROGRAM_LIST", Program.class);
        if (programs != null) {
            programStore.set(programs);
        }

        ProgramStore programStore = FileCache.load(context, "KEY_FILE_PROGRAM_LIST2", ProgramStore.class);
        if (programStore != null) {
            this.programStore.set(programStore);
            buildVideoIndex();
        }

        ProgramHistoryCache programHistory = FileCache.load(context, "KEY_FILE_PROGRAM_HISTORY", ProgramHistoryCache.class);
        if (programHistory != null) {
            this.programHistory.set(programHistory);
        }

        // Runs after the store is filled, because syncTrainPlan needs each plan's program to check
        // its daily list. Exceptions are dropped so the rest of load still runs.
        try {
            if (syncTrainPlans(this.programStore.getAllPrograms())) {
                saveTrainPlans(context);
            }
        } catch (Exception e) {
        }

        NotificationCenter.getInstance().post("NOTIFICATION_TRAIN_UPDATE", null);
        // Logout precheck and plan-error events are handled by onNotification.
        NotificationCenter.getInstance().addObserver(this, "NOTIFICATION_LOGOUT_PRECHECK");
        NotificationCenter.getInstance().addObserver(this, "NOTIFICTION_ERROR_TRAIN_PLAN");

        NewProgramCache newPrograms = FileCache.load(context, "KEY_FILE_NEWEST_PROGRAMS", NewProgramCache.class);
        if (newPrograms != null) {
            // Drops new-program marks older than 14 days: 14 × 24 h = 1,209,600,000 ms. The file
            // is rewritten only when trim reports a change, after the trimmed marks are in place.
            this.newPrograms = newPrograms;
            if (newPrograms.trim(System.currentTimeMillis() - 14 * 24 * DateUtils.HOUR_IN_MILLIS)) {
                saveNewPrograms(context);
            }
        }

        Set<Integer> praiseProgramIds = FileCache.loadSet(context, "KEY_FILE_PRAISE_PROGRAM", Integer.class);
        if (praiseProgramIds != null) {
            this.praisedProgramIds.addAll(praiseProgramIds);
        }

        // Restored stats have no fetch time in programStatTimes, so the first loadProgramStat for
        // each program still goes to the server.
        Map<Integer, ProgramPlayStat> programStats = FileCache.loadMap(context, "KEY_FILE_PROGRAM_STATS", Integer.class, ProgramPlayStat.class);
        if (programStats != null) {
            this.programStats.putAll(programStats);
        }

        Map<Integer, VideoPlayStat> videoPlayStats = FileCache.loadMap(context, "KEY_FILE_VIDEO_PLAY_STAT_HISTORY", Integer.class, VideoPlayStat.class);
        if (videoPlayStats != null) {
            this.videoPlayStats.putAll(videoPlayStats);
        }

        Map<Integer, DailyPlayStat> dailyPlayStats = FileCache.loadMap(context, "KEY_FILE_DAILY_PLAY_STAT_HISTORY", Integer.class, DailyPlayStat.class);
        if (dailyPlayStats != null) {
            this.dailyPlayStats.putAll(dailyPlayStats);
        }

        // Comes after dailyPlayStats is restored, because updatePlanSchedule raises each free
        // item's count to the stored DailyPlayStat count. Passing false posts no plan-update
        // notification here.
        refreshTrainPlans(false);

        CategoryData programCats = FileCache.load(context, "KEY_FILE_PROGRAM_CATS", CategoryData.class);
        if (programCats != null) {
            this.programCats = programCats;
        }

        Set<Long> dateChangeUserIds = FileCache.loadSet(context, "KEYST_SET_DATE_CHANGE_USER_IDS", Long.class);
        if (dateChangeUserIds != null) {
            this.dateChangeUserIds.addAll(dateChangeUserIds);
        }

        List<FavoriteVideo> videos = FileCache.loadList(context, "KEY_USER_FAV_VIDEOS", FavoriteVideo.class);
        if (videos != null) {
            favoriteVideos.addAll(videos);
        }
    }

    /**
     * The key carries the cached user's id, so plans of different accounts are stored apart; with
     * no cached user the fixed default key is used. saveTrainPlans evaluates this when its task
     * runs.
     */
    private String getTrainPlanKey() {
        User u = UserManager.getInstance().getCachedUser();
        return u != null ? "KEY_FILE_TRAINING_PLAN_" + u.getId() : getDefaultTrainPlanKey();
    }

    private String getDefaultTrainPlanKey() {
        return "KEY_FILE_TRAINING_PLAN_9223372036854775807";
    }

    /**
     * Pre-online programs are included only for users allowed to see them.
     */
    public List<Program> getOnlinePrograms() {
        return UserManager.getInstance().canSeePreOnline() ?
                programStore.getAllPrograms(Program.STATUS_ONLINE, Program.STATUS_PRE_ONLINE) :
                programStore.getAllPrograms(Program.STATUS_ONLINE);
    }

    /**
     * Keeps the input order and any duplicates. Ids missing from the store are dropped, and
     * pre-online programs stay only for users allowed to see them. Null or empty input gives an
     * empty list.
     */
    public List<Integer> filterVisiblePrograms(List<Integer> ids) {
        List<Integer> result = new ArrayList<Integer>();
        if (ids != null && ids.size() > 0) {
            for (Integer id : ids) {
                Program p = getProgram(id);
                if (p != null && (!Program.isPreOnline(p) || UserManager.getInstance().canSeePreOnline())) {
                    result.add(id);
                }
            }
        }
        return result;
    }

    public Program getProgram(int programId) {
        return programStore.get(programId);
    }

    /**
     * Linear scan over the visible programs in store order that returns the first one whose daily
     * list uses the video, or null. It does not consult the videoProgramIds index.
     */
    public Program findProgramByVideoId(int videoId) {
        List<Program> programs = getOnlinePrograms();
        for (Program p : programs) {
            for (ProgramDaily d : p.getProgramDailyList()) {
                if (d.getVideoId() == videoId) {
                    return p;
                }
            }
        }
        return null;
    }

    /**
     * With no previous list the result is empty, so nothing is marked new on a first load.
     * Otherwise it returns the ids in currentList that are absent from previousList, and programs
     * that were removed are ignored. Example: previous {1,2,3} and current {2,3,4} give {4}.
     */
    private static Set<Integer> findNewProgramIds(List<Program> previousList, List<Program> currentList) {
        Set<Integer> newIds;
        if (previousList == null || previousList.size() == 0) {
            newIds = new HashSet<Integer>();
        } else {
            newIds = new HashSet<Integer>();
            Set<Integer> oldIds = new HashSet<Integer>();
            for (Program p : previousList) {
                oldIds.add(p.getId());
            }
            for (Program p : currentList) {
                if (!oldIds.contains(p.getId())) {
                    newIds.add(p.getId());
                }
            }
        }
        return newIds;
    }

    /**
     * Answers from the store without a request when the configured program version is non-blank,
     * equals the version saved after the last successful fetch, and the store is non-empty. That
     * reply is a synthetic status "1" response with a DefaultResponseInfo and a null request.
     * Otherwise it fetches the list, and the caller's callback runs on both success and failure.
     */
    public void loadPrograms(final Context context, final HttpClient.ResponseCallback<ProgramListResponse> callback) {
        final String oldVersion = SettingsStore.getInstance().getString("KEYSC_S_PROGRAM_VERSION");
        final String newVersion = AppConfig.getInstance().getProgramVersion();
        if (newVersion != null && newVersion.trim().length() > 0 && newVersion.equals(oldVersion) && programStore.size() > 0) {
            if (callback != null) {
                final ProgramListResponse r = new ProgramListResponse();
                r.setStatus("1");
                r.setPrograms(getOnlinePrograms());
                callback.onResponse(null, new DefaultResponseInfo(), r);
            }
        } else {
            HttpClient.execute(new ProgramListRequest(context, true), ProgramListResponse.class, new HttpClient.ResponseCallback<ProgramListResponse>() {
                @Override
                public void onResponse(HttpRequest request, HttpResponse response, ProgramListResponse result) {
                    // State changes only when both the HTTP response and the parsed status report
                    // success.
                    if (response.isSuccess() && result != null && result.isSuccess()) {

                        // New marks are computed against the previous snapshot before the store is
                        // overwritten. With fewer than six remembered programs no comparison is
                        // made and all marks are cleared instead.
                        List<Program> lastPrograms = programStore.getLastSetPrograms();
                        if (lastPrograms.size() >= 6) {
                            Set<Integer> newFoundIds = findNewProgramIds(lastPrograms, result.getPrograms());
                            if (newFoundIds != null && newFoundIds.size() > 0) {
                                newPrograms.update(newFoundIds);
                                newProgramsChanged = true;
                            }
                        } else {
                            newPrograms.clear();
                        }

                        saveNewPrograms(context);

                        // The store and its last-set snapshot both take the new list, and the next
                        // fetch compares against this snapshot.
                        programStore.set(result.getPrograms());
                        programStore.setLastSetPrograms(result.getPrograms());
                        saveProgramList(context);

                        // Stored only after a successful fetch. This is what lets the version
                        // shortcut above skip later requests.
                        SettingsStore.getInstance().put("KEYSC_S_PROGRAM_VERSION", newVersion);
                        SettingsStore.getInstance().commit();

                        buildVideoIndex();

                        try {
                            if (syncTrainPlans(result.getPrograms())) {
                                saveTrainPlans(context);
                            }
                        } catch (Exception e) {
                        }

                        // Posted after plans are synced, so listeners see plans that match the new
                        // catalogue.
                        NotificationCenter.getInstance().post("NOTIFICATION_PROGRAM_UPDATE", null);
                    }
                    if (callback != null) {
                        callback.onResponse(request, response, result);
                    }
                }
            });
        }
    }

    /**
     * Maps each video id to the programs in the store whose dailies use it. Sets are only added
     * to, and a rebuild does not remove entries from earlier catalogues. An exception stops the
     * walk silently and leaves a partial index.
     */
    private void buildVideoIndex() {
        try {
            Collection<Program> programs = programStore.getPrograms().values();
            for (Program p : programs) {
                List<ProgramDaily> dailyList = p.getProgramDailyList();
                for (ProgramDaily d : dailyList) {
                    int vid = d.getVideoId();
                    IdSet<Integer> pIds = videoProgramIds.get(vid);
                    if (pIds == null) {
                        pIds = new IdSet<Integer>();
                        videoProgramIds.put(vid, pIds);
                    }
                    pIds.add(p.getId());
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Merges the returned programs into the store with put instead of replacing it. It leaves the
     * last-set snapshot and the new marks alone and resyncs plans only for the returned programs.
     * Only the parsed result's status is checked.
     */
    public void loadProgramsByIds(final Context context, final Collection<Integer> programIds, final HttpClient.ResponseCallback<ProgramListResponse> callback) {
        HttpClient.execute(new ProgramsByIdRequest(context, programIds), ProgramListResponse.class, new HttpClient.ResponseCallback<ProgramListResponse>() {
            @Override
            public void onResponse(HttpRequest request, HttpResponse response, ProgramListResponse result) {
                if (result != null && result.isSuccess()) {
                    programStore.put(result.getPrograms());

                    try {
                        if (syncTrainPlans(result.getPrograms())) {
                            saveTrainPlans(context);
                        }
                    } catch (Exception e) {
                    }

                }
                if (callback != null) {
                    callback.onResponse(request, response, result);
                }
            }
        });
    }

    /**
     * Uses |= so that every program is synced even after one reports a change. Returns true if any
     * plan was rebuilt, and false for null or empty input.
     */
    public boolean syncTrainPlans(List<Program> programs) {
        boolean changed = false;
        if (programs != null && programs.size() > 0) {
            for (Program p : programs) {
                changed |= syncTrainPlan(p);
            }
        }
        return changed;
    }

    /**
     * Touches only programs that already have a plan. A plan matches when its plan items and its
     * free items both list the program's daily ids in the same order and number. Otherwise a fresh
     * plan is built and the progress is copied over by daily id.
     */
    public boolean syncTrainPlan(Program p) {
        boolean changed = false;
        if (p != null && p.getProgramDailyList() != null) {
            TrainPlan plan = getTrainPlan(p.getId());

            if (plan != null) {
                // Example: dailies [10,11,12] against plan items [10,12,11] fail at index 1, so
                // the plan is rebuilt even though both hold the same ids.
                boolean planItemsMatch = plan.getPlanItems() != null && plan.getPlanItems().size() == p.getProgramDailyList().size();
                if (planItemsMatch) {
                    for (int idx = 0; idx < p.getProgramDailyList().size(); idx++) {
                        if (p.getProgramDailyList().get(idx).getId() != plan.getPlanItems().get(idx).getDailyId()) {
                            planItemsMatch = false;
                            break;
                        }
                    }
                }

                boolean freeItemsMatch = plan.getFreeItems() != null && plan.getFreeItems().size() == p.getProgramDailyList().size();
                if (freeItemsMatch) {
                    for (int idx = 0; idx < p.getProgramDailyList().size(); idx++) {
                        if (p.getProgramDailyList().get(idx).getId() != plan.getFreeItems().get(idx).getDailyId()) {
                            freeItemsMatch = false;
                            break;
                        }
                    }
                }

                if (!planItemsMatch || !freeItemsMatch) {
                    // The old items are indexed by daily id so progress survives reordered, added
                    // or removed dailies. Items for dailies that are gone are dropped with the old
                    // plan.
                    Map<Integer, TrainPlan.PlanItem> oldPlanItems = new ConcurrentHashMap<Integer, TrainPlan.PlanItem>();
                    if (plan.getPlanItems() != null) {
                        for (TrainPlan.PlanItem item : plan.getPlanItems()) {
                            try {
                                oldPlanItems.put(item.getDailyId(), item);
                            } catch (Exception e) {
                            }
                        }
                    }

                    Map<Integer, TrainPlan.FreeItem> oldFreeItems = new ConcurrentHashMap<Integer, TrainPlan.FreeItem>();
                    if (plan.getFreeItems() != null) {
                        for (TrainPlan.FreeItem item : plan.getFreeItems()) {
                            try {
                                oldFreeItems.put(item.getDailyId(), item);
                            } catch (Exception e) {
                            }
                        }
                    }

                    // The new plan starts with createTrainPlan's defaults, and the fields copied
                    // below restore the user's own begin time, mode, round, reminder, join and
                    // unlock settings.
                    TrainPlan newPlan = createTrainPlan(p);

                    for (TrainPlan.PlanItem item : newPlan.getPlanItems()) {
                        TrainPlan.PlanItem oldItem = oldPlanItems.get(item.getDailyId());
                        if (oldItem != null) {
                            item.setFinishTime(oldItem.getFinishTime());
                            item.setScheduleTime(oldItem.getScheduleTime());
                        }
                    }
                    for (TrainPlan.FreeItem item : newPlan.getFreeItems()) {
                        TrainPlan.FreeItem oldItem = oldFreeItems.get(item.getDailyId());
                        if (oldItem != null) {
                            item.setFinishTime(oldItem.getFinishTime());
                            item.setCount(oldItem.getCount());
                        }
                    }
                    // A begin time of zero or less falls back to now.
                    newPlan.setBeginTime(plan.getBeginTime() > 0 ? plan.getBeginTime() : System.currentTimeMillis());
                    newPlan.setMode(plan.getMode());
                    newPlan.setRound(plan.getRound());
                    newPlan.setFreeDailyId(plan.getFreeDailyId());

                    newPlan.setRemind(plan.isRemind());
                    newPlan.setRemindTime(plan.getRemindTime());

                    newPlan.setJoin(plan.isJoin());
                    newPlan.setUnlocked(plan.isUnlocked());

                    // Replaces the map entry with a new object, so callers holding the old plan no
                    // longer see the stored one.
                    putTrainPlan(newPlan);
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * Recomputes every plan's schedule in place. An exception from any plan stops the loop and is
     * ignored. The flag only controls the single notification posted after the loop.
     */
    public void refreshTrainPlans(boolean toastEnable) {
        try {
            Collection<TrainPlan> plans = trainPlans.values();
            for (TrainPlan plan : plans) {
                updatePlanSchedule(plan, false);
            }
            if (toastEnable) {
                NotificationCenter.getInstance().post("NOTIFICATION_TRAIN_PLAN_UPDATE", null);
            }
        } catch (Exception e) {
        }
    }


    /**
     * Builds one plan item and one free item per daily, in daily order, so index i of each list
     * refers to daily i; syncTrainPlan checks for exactly this shape. Defaults are mode 1, the
     * current begin time and reminders on.
     */
    public static TrainPlan createTrainPlan(Program program) {
        List<TrainPlan.PlanItem> planItems = new ArrayList<TrainPlan.PlanItem>();
        List<TrainPlan.FreeItem> freeItems = new ArrayList<TrainPlan.FreeItem>();

        for (int i = 0; i < program.getProgramDailyList().size(); i++) {
            ProgramDaily d = program.getProgramDailyList().get(i);
            TrainPlan.PlanItem item = new TrainPlan.PlanItem();
            item.setDailyId(d.getId());
            item.setRest(false);

            planItems.add(item);

            TrainPlan.FreeItem freeItem = new TrainPlan.FreeItem();
            freeItem.setDailyId(d.getId());
            freeItems.add(freeItem);
        }
        TrainPlan tp = new TrainPlan();
        tp.setMode(1);
        tp.setProgramId(program.getId());
        tp.setBeginTime(System.currentTimeMillis());

        tp.setPlanItems(planItems);
        tp.setFreeItems(freeItems);

        tp.setRemind(true);
        // The five-argument Calendar.set changes only year, month, day, hour and minute. The hour
        // and minute give a 20:30 reminder time, while seconds and milliseconds keep their current
        // values.
        Calendar cal = Calendar.getInstance();
        cal.set(0, 0, 0, 20, 30);
        tp.setRemindTime(cal.getTimeInMillis());
        return tp;
    }

    /**
     * 截断一天内的时分秒，获取该天0点0分0秒的整数时间
     */
    private static final long truncateToDay(long time) {
        // Dropping to whole seconds clears the milliseconds, which setSeconds(0) would leave. The
        // deprecated Date setters then work in the default time zone. Example: 12:34:56.789
        // becomes 00:00:00.000 of the same local day.
        time = time / 1000 * 1000;
        Date date = new Date(time);
        date.setHours(0);
        date.setMinutes(0);
        date.setSeconds(0);
        return date.getTime();
    }

    /**
     * Static so it can work on any plan through the shared instance. It does nothing when the plan
     * is null or its program is not in the store. Otherwise it mutates the plan: it backfills
     * finish times, sets schedule times on unfinished items and raises free-item counts.
     */
    public static final void updatePlanSchedule(TrainPlan plan, boolean toast) {
        Program program = plan != null ? getInstance().getProgram(plan.getProgramId()) : null;

        if (plan != null && program != null) {
            Map<Integer, ProgramDaily> dailyIndex = new HashMap<Integer, ProgramDaily>();
            if (program.getProgramDailyList() != null) {
                for (ProgramDaily d : program.getProgramDailyList()) {
                    dailyIndex.put(d.getId(), d);
                }
            }

            List<TrainPlan.PlanItem> planItems = plan.getPlanItems();

            if (planItems != null) {
                int lastFinishIdx = -1;

                // lastFinishIdx becomes the highest index with a finish time, or -1 when no item
                // is finished.
                for (int j = planItems.size() - 1; j >= 0; j--) {
                    if (planItems.get(j).getFinishTime() != null) {
                        lastFinishIdx = j;
                        break;
                    }
                }

                long todayTime = truncateToDay(System.currentTimeMillis());
                long lastFinishTimeRecord = todayTime;
                // Walking backward from that index, each unfinished earlier item takes the finish
                // time of the nearest later finished item. Example: finish times [null, t1, null,
                // t2] become [t1, t1, t2, t2]. With no finished item the loop does not run.
                for (int j = lastFinishIdx; j >= 0; j--) {
                    TrainPlan.PlanItem planItem = planItems.get(j);

                    if (planItem.getFinishTime() != null) {
                        lastFinishTimeRecord = planItem.getFinishTime();
                    } else {
                        planItem.setFinishTime(lastFinishTimeRecord);
                    }
                }

                long tomorrowStartTime = todayTime + DateUtils.DAY_IN_MILLIS;
                // The next item is due one day after the last finish, clamped between the start of
                // today and the start of tomorrow. Example: a finish today at 19:00 plus one day
                // passes tomorrow's start and is clamped to it. A finish three days ago gives
                // today, and no finish at all starts from 0, which also clamps to today.
                long lastScheduleTime = lastFinishIdx >= 0 ? planItems.get(lastFinishIdx).getFinishTime() + DateUtils.DAY_IN_MILLIS : 0;
                if (lastScheduleTime < todayTime) {
                    lastScheduleTime = todayTime;
                }
                if (lastScheduleTime > tomorrowStartTime) {
                    lastScheduleTime = tomorrowStartTime;
                }

                int i = Math.max(lastFinishIdx + 1, 0);

                int spanDay = 0;
                // Each pending item gets the running time. The gap to the next item is one day
                // plus spanDay, which holds the breakAfter of the item handled in the step before
                // (0 before the first item and for dailies missing from the index). Example: items
                // A (breakAfter 2), B (0) and C from day T give A=T, B=T+1, C=T+4.
                for (; i < planItems.size(); i++) {
                    TrainPlan.PlanItem planItem = planItems.get(i);

                    planItem.setScheduleTime(lastScheduleTime);
                    spanDay++;
                    lastScheduleTime += spanDay * DateUtils.DAY_IN_MILLIS;

                    ProgramDaily d = dailyIndex.get(planItem.getDailyId());
                    if (d == null) {
                        spanDay = 0;
                    } else {
                        spanDay = d.getBreakAfter();
                    }
                }

                // This notification is posted only when the plan has a plan-item list.
                if (toast) {
                    NotificationCenter.getInstance().post("NOTIFICATION_TRAIN_PLAN_UPDATE", null);
                }
            }

            // Counts are only raised: the larger of the local count and the server-loaded
            // DailyPlayStat count wins. Free items whose daily is no longer in the program are
            // left unchanged.
            if (program != null && program.getProgramDailyList() != null) {
                List<TrainPlan.FreeItem> freeItems = plan.getFreeItems();
                if (freeItems != null) {
                    for (TrainPlan.FreeItem freeItem : freeItems) {
                        ProgramDaily d = dailyIndex.get(freeItem.getDailyId());
                        if (d != null) {
                            DailyPlayStat freeStat = getInstance().dailyPlayStats.get(d.getId());
                            if (freeStat != null) {
                                freeItem.setCount(Math.max(freeStat.getCount(), freeItem.getCount()));
                            }
                        }
                    }
                }
            }
        }
    }

    public TrainPlan getTrainPlan(int programId) {
        return trainPlans.get(programId);
    }

    /**
     * Returns a fresh list sorted newest begin time first; equal times and null entries compare as
     * 0.
     */
    public List<TrainPlan> getAllTrainPlans() {
        List<TrainPlan> result = new ArrayList<TrainPlan>(trainPlans.values());

        Collections.sort(result, new Comparator<TrainPlan>() {
            @Override
            public int compare(TrainPlan lhs, TrainPlan rhs) {
                if (lhs != null && rhs != null) {
                    if (lhs.getBeginTime() < rhs.getBeginTime()) {
                        return 1;
                    }
                    if (lhs.getBeginTime() > rhs.getBeginTime()) {
                        return -1;
                    }
                }
                return 0;
            }
        });

        return result;
    }

    /**
     * Skips programs that are already joined. For each other program it creates a plan if needed,
     * stamps the begin and update times with now, sets join and adds a history entry. The
     * notification, the stored notify time and the async save happen once per non-empty call, even
     * when every program was skipped.
     */
    public void joinPrograms(Program... programs) {
        if (programs != null && programs.length > 0) {
            for (Program program : programs) {
                TrainPlan trainPlan = getTrainPlan(program.getId());
                if (trainPlan != null && trainPlan.isJoin()) {
                    continue;
                }

                if (trainPlan == null) {
                    trainPlan = createTrainPlan(program);
                    trainPlans.put(program.getId(), trainPlan);
                }
                long now = System.currentTimeMillis();
                trainPlan.setBeginTime(now);
                // The update time enters applyPlanRecord's local-versus-server comparison, so a
                // fresh join outranks server records of the same round that are older.
                trainPlan.setUpdateTime(now);
                trainPlan.setJoin(true);

                // A rejoined plan starts in mode 1, the same mode createTrainPlan uses.
                if (trainPlan.getMode() == 2) {
                    trainPlan.setMode(1);
                }

                addHistory(program);
            }

            NotificationCenter.getInstance().post("NOTIFICATION_TRAIN_JOIN", null);

            SettingsStore.getInstance().put("KEYSC_L_TRAIN_LAST_NOTIFY_TIME_IN_PROGREAM", System.currentTimeMillis());
            SettingsStore.getInstance().apply();

            saveTrainPlans(App.getInstance().getContext());
        }
    }

    private void putTrainPlan(TrainPlan trainPlan) {
        trainPlans.put(trainPlan.getProgramId(), trainPlan);
    }

    /**
     * Scans from the last item backward and returns the highest-index item that is scheduled or
     * finished today. Returns null when nothing matches or the plan or its item list is null.
     */
    public TrainPlan.PlanItem getTodayPlanItem(TrainPlan planItems) {
        TrainPlan.PlanItem resultItem = null;
        if (planItems != null && planItems.getPlanItems() != null) {
            for (int j = planItems.getPlanItems().size() - 1; j >= 0; j--) {
                TrainPlan.PlanItem item = planItems.getPlanItems().get(j);
                if (DateUtils.isToday(item.getScheduleTime()) || (item.getFinishTime() != null && DateUtils.isToday(item.getFinishTime()))) {
                    resultItem = item;
                    break;
                }
            }
        }
        return resultItem;
    }

    @Deprecated
    public boolean isTrainPlanTodayHasFinish(TrainPlan plan) {
        boolean result = false;
        if (plan != null && plan.getPlanItems() != null) {
            TrainPlan.PlanItem pi = null;
            Iterator itemIterator = plan.getPlanItems().iterator();
            while (itemIterator.hasNext()) {
                pi = (TrainPlan.PlanItem) itemIterator.next();
                if (DateUtils.isToday(pi.getScheduleTime())) {
                    break;
                }
                pi = null;
            }
            result = pi == null || pi.getFinishTime() != null;
        }
        return result;
    }

    @Override
    public void onNotification(String key, Object params) {
        if ("NOTIFICATION_LOGOUT_PRECHECK".equals(key)) {
            clear();
            if (UserManager.getInstance().isLoggedIn()) {
            }
        } else if ("NOTIFICTION_ERROR_TRAIN_PLAN".equals(key)) {
            clear();
            saveTrainPlans(App.getInstance().getContext());
        }
    }

    /**
     * Updates local progress before any network work. The program history moves to the daily after
     * this one, and when the daily's video is known a train record with the video's time and kcal
     * goes to TrainRecordUploader. Failures in that block are ignored, so the server request is
     * still sent.
     */
    public void finishDaily(final Context context, final int programId, final int dailyId, final Integer planId, final Integer planItemId, final HttpClient.ResponseCallback<TrainingResponse> callback) {
        getInstance().recordLastDaily(programId, Program.getNextDailyId(getProgram(programId), dailyId));
        try {
            Program p = getInstance().getProgram(programId);
            ProgramDaily d = p != null ? Program.getDailyBean(p, dailyId) : null;
            VideoInfo v = d != null ? VideoCatalog.getInstance().getVideo(d.getVideoId()) : null;

            if (v != null) {
                TrainRecord r = new TrainRecord();
                r.setPlanId(planId);
                r.setPlanItemId(planItemId);
                r.setCostTime(v.getTime());
                r.setKcal(v.getKcal());
                r.setTrainType(1);
                r.setProgramId(programId);
                r.setProgramDailyId(dailyId);

                TrainRecordUploader.getInstance().upload(context, r);
            }
        } catch (Exception e) {
        }

        HttpClient.execute(new FinishDailyRequest(context, programId, dailyId, planId, planItemId), TrainingResponse.class, new HttpClient.ResponseCallback<TrainingResponse>() {
            @Override
            public void onResponse(HttpRequest request, HttpResponse response, TrainingResponse result) {
                if (planId != null && planItemId != null) {
                    // Runs on both success and failure. For syllabus trainings it stores the
                    // training id, or null when no result was parsed, then saves and announces the
                    // change.
                    SyllabusManager.getInstance().setTrainingId(planId, planItemId, result != null ? Long.valueOf(result.getUserTrainingId()) : null);
                    SyllabusManager.getInstance().save(context);
                    NotificationCenter.getInstance().post("NOTIFICATION_SYLLABUS_UPDATE", null);
                }
                if (ResultUtils.isSuccess(result)) {
                    // Reloading daily stats refreshes the free-item counts and the plan views.
                    loadDailyPlayStats(context, null);

                    if (result.getTrainingStat() != null) {
                        UserManager.getInstance().updateTrainingStat(result.getTrainingStat());
                    }
                    if (UserManager.getInstance().isLoggedIn()) {
                        try {
                            // 更新weekRank和monthRank
                            boolean updateWeekFollowTrains = weekFollowTrains.size() == 0;
                            // The rank is reloaded when the list is empty or when this finish may
                            // pass the entry just above the user, that is when previous total <
                            // own total + length. Example: above 500, own 480, length 30 gives 510
                            // > 500, so it reloads. A user at the top of the list or absent from
                            // it triggers no reload.
                            if (!updateWeekFollowTrains) {
                                RankEntry previous = null;
                                for (RankEntry r : weekFollowTrains) {
                                    if (r.getUserId() == UserManager.getInstance().getCachedUser().getId()) {
                                        if (previous != null && previous.getTotalTime() < r.getTotalTime() + result.getLength()) {
                                            updateWeekFollowTrains = true;
                                        }
                                        break;
                                    }
                                    previous = r;
                                }
                            }

                            // The monthly list uses the same rule.
                            boolean updateMonthFollowTrains = monthFollowTrains.size() == 0;
                            if (!updateMonthFollowTrains) {
                                RankEntry previous = null;
                                for (RankEntry r : monthFollowTrains) {
                                    if (r.getUserId() == UserManager.getInstance().getCachedUser().getId()) {
                                        if (previous != null && previous.getTotalTime() < r.getTotalTime() + result.getLength()) {
                                            updateMonthFollowTrains = true;
                                        }
                                        break;
                                    }
                                    previous = r;
                                }
                            }

                            // An exception anywhere in this block, such as a missing cached user,
                            // only skips the rank refresh; the callback below still runs.
                            if (updateWeekFollowTrains) {
                                loadWeakRank(context, null);
                            }
                            if (updateMonthFollowTrains) {
                                loadMonthRank(context, null);
                            }
                        } catch (Exception e) {
                        }
                    }

                }
                if (callback != null) {
                    callback.onResponse(request, response, result);
                }
            }
        });
    }

    /**
     * Does the same syllabus bookkeeping as finishDaily, but success here is judged on the HTTP
     * response instead of the parsed status. It reloads video play stats instead of daily stats
     * and does no local record or rank refresh.
     */
    public void skipDaily(final Context context, final int programId, final Integer planId, final Integer planItemId, final HttpClient.ResponseCallback<TrainingResponse> callback) {
        HttpClient.execute(new SkipDailyRequest(context, programId, planId, planItemId), TrainingResponse.class, new HttpClient.ResponseCallback<TrainingResponse>() {
            @Override
            public void onResponse(HttpRequest request, HttpResponse response, TrainingResponse result) {
                if (planId != null && planItemId != null) {
                    SyllabusManager.getInstance().setTrainingId(planId, planItemId, result != null ? Long.valueOf(result.getUserTrainingId()) : null);
                    SyllabusManager.getInstance().save(context);
                    NotificationCenter.getInstance().post("NOTIFICATION_SYLLABUS_UPDATE", null);
                }
                if (response != null && response.isSuccess()) {
                    loadVideoPlayStats(context, null);

                    if (result != null && result.getTrainingStat() != null) {
                        UserManager.getInstance().updateTrainingStat(result.getTrainingStat());
                    }

                }
                if (callback != null) {
                    callback.onResponse(request, response, result);
                }
            }
        });
    }

    /**
     * Sends the record with no callback, so its result is never observed, and immediately stores
     * this daily as the program's last daily. finishDaily stores the daily after it instead.
     */
    public void recordDaily(Context context, int programId, int dailyId, Integer planId, Integer planItemId) {
        HttpClient.execute(new RecordDailyRequest(context, programId, dailyId, planId, planItemId), null);
        recordLastDaily(programId, dailyId);
    }

    /**
     * Keeps one entry per program id: when an entry already exists the method returns early and
     * leaves its time unchanged. New entries are appended, saved synchronously and announced.
     */
    private void addHistory(Program p) {
        if (p != null) {
            for (int i = this.trainHistories.size() - 1; i >= 0; i--) {
                TrainHistory c = this.trainHistories.get(i);
                if (c.programId != null && c.programId == p.getId()) {
                    return;
                }
            }
            this.trainHistories.add(TrainHistory.historyForProgram(p.getId()));
            this.saveTrainHistories(App.getInstance().getContext());
            NotificationCenter.getInstance().post("NOTIFICATION_TRAIN_HISTORY_UPDATE", null);
        }
    }

    /**
     * Fetch times are kept in memory only, so after a restart the first loadProgramStat for a
     * program goes to the server even when a stat was restored from file.
     */
    private Map<Integer, Long> programStatTimes = new ConcurrentHashMap<Integer, Long>();


    /**
     * Reuses a cached stat for five minutes (300,000 ms) after its last fetch and replies with a
     * synthetic status "1" response, as loadPrograms does. Otherwise it fetches the stat, stores
     * and saves it on success, and passes the result on.
     */
    public void loadProgramStat(final Context context, final int programId, final HttpClient.ResponseCallback<ProgramStatResponse> callback) {
        ProgramPlayStat ps = programStats.get(programId);
        Long updateTime = programStatTimes.get(programId);
        if (ps != null && updateTime != null && System.currentTimeMillis() - updateTime < 5 * DateUtils.MINUTE_IN_MILLIS) {
            ProgramStatResponse r = new ProgramStatResponse();
            r.setStatus("1");
            r.setProgramStat(ps);
            callback.onResponse(null, new DefaultResponseInfo(), r);
        } else {
            HttpClient.execute(new ProgramStatRequest(context, programId), ProgramStatResponse.class, new HttpClient.ResponseCallback<ProgramStatResponse>() {
                @Override
                public void onResponse(HttpRequest request, HttpResponse response, ProgramStatResponse result) {
                    if (response.isSuccess() && result != null && result.isSuccess()) {
                        // Only a successful fetch records a time, so a failed call is retried on
                        // the next request.
                        programStatTimes.put(programId, System.currentTimeMillis());
                        try {
                            List<Comment> comments = getComments(programId);
                            // The count is raised to the number of comments held locally when that
                            // number is larger. A lookup or parse error leaves the server's count.
                            if (comments != null && comments.size() > result.getProgramStat().getCommentCount()) {
                                result.getProgramStat().setCommentCount(comments.size());
                            }
                        } catch (Exception e) {
                        }

                        programStats.put(programId, result.getProgramStat());
                        saveProgramStats(context);
                    }
                    if (callback != null) {
                        callback.onResponse(request, response, result);
                    }
                }
            });
        }

    }

    /**
     * Batch variant that merges each returned stat by program id and saves the map. It sets no
     * entries in programStatTimes, so loadProgramStat still refetches those programs.
     */
    public void loadProgramStats(final Context context, Collection<Integer> programIds, final HttpClient.ResponseCallback<ProgramStatsResponse> callback) {
        HttpClient.execute(new ProgramStatsRequest(context, programIds), ProgramStatsResponse.class, new HttpClient.ResponseCallback<ProgramStatsResponse>() {
            @Override
            public void onResponse(HttpRequest request, HttpResponse response, ProgramStatsResponse result) {
                if (ProgramStatsResponse.isSuccess(result) && result.getStats() != null) {
                    for (ProgramPlayStat ps : result.getStats()) {
                        programStats.put(ps.getProgramId(), ps);
                    }
                    saveProgramStats(context);
                }
                if (callback != null) {
                    callback.onResponse(request, response, result);
                }
            }
        });
    }

    private void saveProgramStats(Context context) {
        FileCache.save(context, "KEY_FILE_PROGRAM_STATS", programStats);
    }

    public ProgramPlayStat getProgramStat(int programId) {
        return programStats.get(programId);
    }

    /**
     * Returns null when the program has no id list, and an empty list when none of its ids has a
     * loaded comment; the order follows the id list. The id list is locked while it is read
     * because it is a plain List shared through the map.
     */
    public List<Comment> getComments(int programId) {
        List<Comment> cs = null;
        List<Long> pcids = programCommentIds.get(programId);
        if (pcids != null) {
            cs = new ArrayList<Comment>();
            synchronized (pcids) {
                for (Long cid : pcids) {
                    Comment c = comments.get(cid);
                    if (c != null) {
                        cs.add(c);
                    }
                }
            }
        }
        return cs;
    }

    /**
     * Status "2" is accepted like success. The recovered flag is committed before the records are
     * parsed, so it is set even if nothing parses.
     */
    public void recoverPlans(final Context context, final HttpClient.ResponseCallback<ResultUtils> callback) {
        HttpClient.execute(new RecoverPlansRequest(context), RecoverPlansResponse.class, new HttpClient.ResponseCallback<RecoverPlansResponse>() {
            @Override
            public void onResponse(HttpRequest request, HttpResponse response, RecoverPlansResponse result) {
                if (response.isSuccess() && result != null && (result.isSuccess() || "2".equals(result.getStatus()))) {
                    SettingsStore.getInstance().put("KEYSC_B_HAS_RECOVER_PROGRAM_PLANS", true);
                    SettingsStore.getInstance().commit();

                    List<TrainPlanRecord> plans = JsonUtils.parseList(result.getProgram(), TrainPlanRecord.class);

                    if (plans != null) {
                        // On a fresh start the local plans are dropped so the server records
                        // rebuild them; otherwise applyPlanRecord merges each record into the
                        // local plan.
                        if (App.getInstance().isFreshStart()) {
                            trainPlans.clear();
                        }
                        boolean changed = false;
                        for (TrainPlanRecord p : plans) {
                            try {
                                changed |= applyPlanRecord(p);
                            } catch (Exception e) {
                            }
                        }
                        // Schedules are recomputed and the plans saved only when some record was
                        // applied. Both notifications below are posted for every accepted
                        // response.
                        if (changed) {
                            refreshTrainPlans(true);
                            saveTrainPlans(context);
                        }

                    }
                    NotificationCenter.getInstance().post("NOTIFICATION_TRAIN_PLAN_UPDATE", null);
                    NotificationCenter.getInstance().post("NOTIFICATION_TRAIN_RECOVERY", null);
                }
                if (callback != null) {
                    callback.onResponse(request, response, result);
                }
            }
        });
    }

    /**
     * Written under the snapshot key, which load reads after the plain program list and lets
     * override it.
     */
    public void saveProgramList(Context context) {
        FileCache.save(context, "KEY_FILE_PROGRAM_LIST2", programStore);
    }

    public void saveNewPrograms(final Context context) {
        FileCache.save(context, "KEY_FILE_NEWEST_PROGRAMS", newPrograms);
    }

    /**
     * Runs on TaskRunner's write path. The values view and the user key are read when the task
     * runs, not when it is queued, so changes or a user switch in between are included. The
     * DbCache copy is written first, then the file copy that load prefers.
     */
    public void saveTrainPlans(final Context context) {
        TaskRunner.runAsyncWrite(new Runnable() {
            @Override
            public void run() {
                Collection<TrainPlan> trainPlans1 = trainPlans.values();
                DbCache.save(context, getTrainPlanKey(), trainPlans1);
                FileCache.save(context, getTrainPlanKey(), trainPlans1);
            }
        });
    }

    public void saveTrainHistories(Context context) {
        FileCache.save(context, "KEY_FILE_TRAIN_HISTORIES", trainHistories);
    }

    /**
     * Returns false with no change when the record is null, the program is unknown, the local
     * round is higher, or the rounds are equal and the server's latest time is no later than the
     * local one. Example: local round 2 against server round 1 keeps local; with equal rounds,
     * local max 1000 against server 1000 keeps local, while server 1001 is applied.
     */
    private final boolean applyPlanRecord(TrainPlanRecord record) {
        if (record != null) {
            Program program = getProgram(record.getProgramId());
            if (program != null) {
                TrainPlan trainPlan = getTrainPlan(record.getProgramId());
                if (trainPlan != null) {
                    if (trainPlan.getRound() > record.getRound()) {
                        return false;
                    } else {
                        if (trainPlan.getRound() == record.getRound()) {
                            // The local max covers free finish times, plan finish times and the
                            // update time. The server max covers the free history time and each
                            // history item's time.
                            long localMaxTime = 0;
                            if (trainPlan.getFreeItems() != null) {
                                for (TrainPlan.FreeItem free : trainPlan.getFreeItems()) {
                                    localMaxTime = free.getFinishTime() != null ? Math.max(localMaxTime, free.getFinishTime()) : localMaxTime;
                                }
                            }
                            if (trainPlan.getPlanItems() != null) {
                                for (TrainPlan.PlanItem plan : trainPlan.getPlanItems()) {
                                    localMaxTime = plan.getFinishTime() != null ? Math.max(localMaxTime, plan.getFinishTime()) : localMaxTime;
                                }
                            }
                            localMaxTime = Math.max(localMaxTime, trainPlan.getUpdateTime());

                            long serverMaxTime = 0;
                            if (record.getFreeHistory() != null) {
                                serverMaxTime = Math.max(serverMaxTime, record.getFreeHistory().getTime());
                            }
                            if (record.getHistory() != null) {
                                for (TrainPlanRecord.PlanRecordItem item : record.getHistory()) {
                                    serverMaxTime = Math.max(serverMaxTime, item.getTime());
                                }
                            }
                            // Ties keep the local plan.
                            if (serverMaxTime <= localMaxTime) {
                                return false;
                            }
                        }
                    }
                }
                // From here the server record wins: a missing plan is created, and mode, unlock,
                // join, reminder, round and the free daily id are overwritten.
                if (trainPlan == null) {
                    trainPlan = createTrainPlan(program);
                    trainPlans.put(trainPlan.getProgramId(), trainPlan);
                }

                trainPlan.setMode(record.getMode());

                trainPlan.setUnlocked(record.isUnlock());

                // States 1 and 2 both count as joined; any other value leaves the plan unjoined.
                trainPlan.setJoin(record.getState() == 2 || record.getState() == 1);

                trainPlan.setRemindTime(record.getRemindTime());
                trainPlan.setRemind(!record.isRemindDisabled());

                // A zero time from the server keeps the local begin or update time.
                if (record.getTime() > 0) {
                    trainPlan.setBeginTime(record.getTime());
                }
                if (record.getUpdateTime() > 0) {
                    trainPlan.setUpdateTime(record.getUpdateTime());
                }

                trainPlan.setFreeDailyId(record.getFreeHistory() != null ? record.getFreeHistory().getDailyId() : 0);

                trainPlan.setRound(record.getRound());

                // Finish times are copied by daily id. A history item with a time of zero or less
                // matches but changes nothing, and local finishes with no history entry are kept.
                if (trainPlan.getPlanItems() != null && record.getHistory() != null) {
                    for (TrainPlan.PlanItem plan : trainPlan.getPlanItems()) {
                        for (TrainPlanRecord.PlanRecordItem item : record.getHistory()) {
                            if (plan.getDailyId() == item.getDailyId()) {
                                if (item.getTime() > 0) {
                                    plan.setFinishTime(item.getTime());
                                }
                                break;
                            }
                        }
                    }
                }
                if (trainPlan.getFreeItems() != null && record.getFreeHistory() != null) {
                    trainPlan.setFreeDailyId(record.getFreeHistory().getDailyId());
                    for (TrainPlan.FreeItem free : trainPlan.getFreeItems()) {
                        if (free.getDailyId() == record.getFreeHistory().getDailyId()) {
                            if (record.getFreeHistory().getTime() > 0) {
                                free.setFinishTime(record.getFreeHistory().getTime());
                            }
                            break;
                        }
                    }
                }
                // Realigns the items with the current daily list before returning true.
                // recoverPlans then recomputes the schedules through refreshTrainPlans.
                syncTrainPlan(program);
                return true;
            }
        }

        return false;
    }

    /**
     * Sorts the given list in place, newest begin time first, then collects one program and daily
     * pair per joined plan. Mode 2 plans report their free daily id; the others report today's
     * plan item after a fresh schedule pass and are skipped when no item falls today. The two
     * lists always grow together, so they stay index-aligned.
     */
    private void syncPlanList(final Context context, List<TrainPlan> plans, final HttpClient.ResponseCallback<ResultUtils> callback) {
        List<Integer> pids = new ArrayList<Integer>();
        List<Integer> dids = new ArrayList<Integer>();

        if (plans != null) {
            Collections.sort(plans, new Comparator<TrainPlan>() {
                @Override
                public int compare(TrainPlan lhs, TrainPlan rhs) {
                    if (lhs != null && rhs != null) {
                        if (lhs.getBeginTime() < rhs.getBeginTime()) {
                            return 1;
                        }
                        if (lhs.getBeginTime() > rhs.getBeginTime()) {
                            return -1;
                        }
                    }
                    return 0;
                }
            });

            for (TrainPlan plan : plans) {
                // Plans that are not joined are neither rescheduled nor submitted.
                if (plan.isJoin()) {
                    updatePlanSchedule(plan, false);
                    if (plan.getMode() == 2) {
                        pids.add(plan.getProgramId());
                        dids.add(plan.getFreeDailyId());
                    } else {
                        TrainPlan.PlanItem item = getTodayPlanItem(plan);
                        if (item != null) {
                            pids.add(plan.getProgramId());
                            dids.add(item.getDailyId());
                        }
                    }
                }
            }
        }

        // With nothing to submit, the callback gets a synthetic success so the caller's chain
        // continues.
        if (pids.size() > 0 && dids.size() > 0) {
            HttpClient.execute(new SubmitPlansRequest(context, pids, dids), ResultUtils.class, new HttpClient.ResponseCallback<ResultUtils>() {
                @Override
                public void onResponse(HttpRequest request, HttpResponse response, ResultUtils result) {
                    if (callback != null) {
                        callback.onResponse(request, response, result);
                    }
                }
            });
        } else {
            if (callback != null) {
                final ResultUtils r = new ResultUtils();
                r.setStatus("1");
                callback.onResponse(null, new DefaultResponseInfo(), r);
            }
        }
    }

    /**
     * Updates the in-memory history at once and saves it, together with dateChangeUserIds, on a
     * background task.
     */
    public void recordLastDaily(int programId, int dailyId) {
        programHistory.update(programId, dailyId);

        TaskRunner.runAsync(new Runnable() {
            @Override
            public void run() {
                saveUserPrograms(App.getInstance().getContext());
            }
        });
    }

    /**
     * A positive, locally recorded last daily overrides the server value, so progress stored by
     * finishDaily or recordDaily survives when the server list is applied.
     */
    private void applyLastDailyIds(List<UserProgram> list) {
        if (list != null) {
            for (UserProgram up : list) {
                UserProgram cache = programHistory.get(up.getProgramId());
                if (cache != null && cache.getLastDailyId() > 0) {
                    up.setLastDailyId(cache.getLastDailyId());
                }
            }
        }
    }

    /**
     * On success it merges the local last-daily ids, replaces the program history and saves it,
     * then loads daily and video play stats in parallel. When both have answered, the callback
     * gets the original result, unless the history is empty and the user has not yet been through
     * the recovery sequence.
     */
    public void loadUserPrograms(final Context context, final HttpClient.ResponseCallback<UserProgramsResponse> callback) {
        HttpClient.execute(new UserProgramsRequest(context), UserProgramsResponse.class, new HttpClient.ResponseCallback<UserProgramsResponse>() {
            @Override
            public void onResponse(final HttpRequest request, final HttpResponse response, final UserProgramsResponse result) {
                if (ResultUtils.isSuccess(result)) {
                    applyLastDailyIds(result.getUserPrograms());

                    programHistory.set(result.getUserPrograms());
                    saveUserPrograms(context);

                    // The counter goes up once before each stat request and starts at 1 for the
                    // direct loadDone call at the end, so it peaks at 3. Only the decrement that
                    // reaches 0 continues, and because the initial 1 is released last, early stat
                    // replies cannot reach 0.
                    final AtomicInteger loadJobCount = new AtomicInteger();
                    loadJobCount.incrementAndGet();

                    // finishes once both stat loads and the final direct run have completed
                    final Runnable loadDone = new Runnable() {
                        @Override
                        public void run() {
                            if (loadJobCount.decrementAndGet() <= 0) {
                                // Recovery runs only when the user has no program history and is
                                // not yet in dateChangeUserIds. A cached user is required here
                                // because getId is called on it.
                                if (programHistory.size() != 0 || dateChangeUserIds.contains(UserManager.getInstance().getCachedUser().getId())) {
                                    if (callback != null) {
                                        callback.onResponse(request, response, result);
                                    }
                                } else {
                                    // The sequence recovers plans from the server, submits today's
                                    // dailies with syncPlanList, marks the user in
                                    // dateChangeUserIds, then fetches the user programs again and
                                    // reports that second result. A failure at the recover or
                                    // submit step reports the original result with its status set
                                    // to "0".
                                    recoverPlans(context, new HttpClient.ResponseCallback<ResultUtils>() {

                                        @Override
                                        public void onResponse(HttpRequest request, HttpResponse response, ResultUtils recoverResult) {
                                            if (ResultUtils.isSuccess(recoverResult)) {
                                                syncPlanList(context, getAllTrainPlans(), new HttpClient.ResponseCallback<ResultUtils>() {
                                                    @Override
                                                    public void onResponse(HttpRequest request, HttpResponse response, ResultUtils syncResult) {
                                                        if (ResultUtils.isSuccess(syncResult)) {
                                                            // The user is marked before the reload request, so
                                                            // later calls skip this sequence even if the reload
                                                            // fails. The mark reaches disk only through the
                                                            // saveUserPrograms call after a successful reload.
                                                            dateChangeUserIds.add(UserManager.getInstance().getCachedUser().getId());
                                                            HttpClient.execute(new UserProgramsRequest(context), UserProgramsResponse.class, new HttpClient.ResponseCallback<UserProgramsResponse>() {
                                                                @Override
                                                                public void onResponse(HttpRequest request, HttpResponse response, UserProgramsResponse reloadResult) {
                                                                    if (ResultUtils.isSuccess(reloadResult)) {
                                                                        applyLastDailyIds(reloadResult.getUserPrograms());

                                                                        programHistory.set(reloadResult.getUserPrograms());
                                                                        saveUserPrograms(context);

                                                                        NotificationCenter.getInstance().post("NOTIFICATION_MY_TRAINS_UPDATE", null);
                                                                    }
                                                                    if (callback != null) {
                                                                        callback.onResponse(request, response, reloadResult);
                                                                    }
                                                                }
                                                            });

                                                        } else {
                                                            if (callback != null) {
                                                                result.setStatus("0");
                                                                callback.onResponse(request, response, result);
                                                            }
                                                        }
                                                    }
                                                });
                                            } else {
                                                if (callback != null) {
                                                    result.setStatus("0");
                                                    callback.onResponse(request, response, result);
                                                }
                                            }

                                        }
                                    });
                                }
                            }
                        }
                    };

                    loadJobCount.incrementAndGet();
                    loadDailyPlayStats(context, new HttpClient.ResponseCallback<DailyPlayStatsResponse>() {
                        @Override
                        public void onResponse(HttpRequest request, HttpResponse response, DailyPlayStatsResponse result) {
                            loadDone.run();
                        }
                    });
                    loadJobCount.incrementAndGet();
                    loadVideoPlayStats(context, new HttpClient.ResponseCallback<VideoPlayStatsResponse>() {
                        @Override
                        public void onResponse(HttpRequest request, HttpResponse response, VideoPlayStatsResponse result) {
                            loadDone.run();
                        }
                    });

                    loadDone.run();

                } else {
                    if (callback != null) {
                        callback.onResponse(request, response, result);
                    }
                }

            }

        });
    }

    /**
     * Both sets are saved together here, because load restores them from these two keys.
     */
    private void saveUserPrograms(Context context) {
        FileCache.save(context, "KEYST_SET_DATE_CHANGE_USER_IDS", dateChangeUserIds);
        FileCache.save(context, "KEY_FILE_PROGRAM_HISTORY", programHistory);
    }

    public VideoPlayStat getVideoPlayStat(int vid) {
        return videoPlayStats.get(vid);
    }

    /**
     * Returns a snapshot sorted by update time, most recent first.
     */
    public List<VideoPlayStat> getVideoPlayStats() {
        List<VideoPlayStat> list = new ArrayList<VideoPlayStat>();
        Collection<VideoPlayStat> stats = videoPlayStats.values();
        if (stats != null) {
            list.addAll(stats);
            Collections.sort(list, new Comparator<VideoPlayStat>() {
                @Override
                public int compare(VideoPlayStat lhs, VideoPlayStat rhs) {
                    return lhs.getUpdateTime() > rhs.getUpdateTime() ? -1 : (lhs.getUpdateTime() == rhs.getUpdateTime() ? 0 : 1);
                }
            });
        }
        return list;
    }

    /**
     * On the first play of a video it creates the stat for the current cached user, so a cached
     * user is required. It then increments the count, stamps the time and saves the whole map
     * synchronously.
     */
    public void recordVideoPlay(Context context, int videoId) {
        VideoPlayStat stat = getVideoPlayStat(videoId);
        if (stat == null) {
            stat = new VideoPlayStat();
            stat.setVideoId(videoId);
            stat.setUpdateTime(System.currentTimeMillis());
            stat.setUserId(UserManager.getInstance().getCachedUser().getId());
            videoPlayStats.put(videoId, stat);
        }
        if (stat != null) {
            stat.setCount(stat.getCount() + 1);
            stat.setUpdateTime(System.currentTimeMillis());
            saveVideoPlayStats(context);
        }
    }

    /**
     * Server stats are merged by video id, and local entries missing from the reply are kept. The
     * cached user's id is read before the request, so a cached user must exist.
     */
    public void loadVideoPlayStats(final Context context, final HttpClient.ResponseCallback<VideoPlayStatsResponse> callback) {
        HttpClient.execute(new VideoStatsRequest(context, UserManager.getInstance().getCachedUser().getId()), VideoPlayStatsResponse.class, new HttpClient.ResponseCallback<VideoPlayStatsResponse>() {
            @Override
            public void onResponse(HttpRequest request, HttpResponse response, VideoPlayStatsResponse result) {
                if (result != null && result.isSuccess() && result.getStats() != null) {
                    for (VideoPlayStat s : result.getStats()) {
                        videoPlayStats.put(s.getVideoId(), s);
                    }
                    saveVideoPlayStats(context);
                    NotificationCenter.getInstance().post("NOTIFICATION_USER_VIDEO_STATE_UPDATE", null);
                }
                if (callback != null) {
                    callback.onResponse(request, response, result);
                }
            }
        });
    }

    private void saveVideoPlayStats(Context context) {
        FileCache.save(context, "KEY_FILE_VIDEO_PLAY_STAT_HISTORY", videoPlayStats);
    }

    /**
     * Merged by program daily id. It posts the plan update because updatePlanSchedule derives
     * free-item counts from these stats.
     */
    public void loadDailyPlayStats(final Context context, final HttpClient.ResponseCallback<DailyPlayStatsResponse> callback) {
        HttpClient.execute(new DailyStatsRequest(context, UserManager.getInstance().getCachedUser().getId()), DailyPlayStatsResponse.class, new HttpClient.ResponseCallback<DailyPlayStatsResponse>() {
            @Override
            public void onResponse(HttpRequest request, HttpResponse response, DailyPlayStatsResponse result) {
                if (result != null && result.isSuccess() && result.getStats() != null) {
                    for (DailyPlayStat s : result.getStats()) {
                        dailyPlayStats.put(s.getProgramDailyId(), s);
                    }
                    saveDailyPlayStats(context);
                    NotificationCenter.getInstance().post("NOTIFICATION_TRAIN_PLAN_UPDATE", null);
                }
                if (callback != null) {
                    callback.onResponse(request, response, result);
                }
            }
        });
    }

    private void saveDailyPlayStats(Context context) {
        FileCache.save(context, "KEY_FILE_DAILY_PLAY_STAT_HISTORY", dailyPlayStats);
    }


    public CategoryData getProgramCats() {
        return programCats;
    }

    /**
     * On success the categories are saved, then programs are loaded, possibly through the version
     * shortcut. The caller receives the category result after that, whatever the program load
     * returned. On failure the result is returned straight away.
     */
    public void loadProgramCats(final Context context, final HttpClient.ResponseCallback<CategoryData> callback) {
        HttpClient.execute(new ProgramCatsRequest(context), CategoryData.class, new HttpClient.ResponseCallback<CategoryData>() {
            @Override
            public void onResponse(final HttpRequest request, final HttpResponse response, final CategoryData result) {
                if (ResultUtils.isSuccess(result)) {
                    programCats = result;
                    saveProgramCats(context);

                    loadPrograms(context, new HttpClient.ResponseCallback<ProgramListResponse>() {
                        @Override
                        public void onResponse(HttpRequest request1, HttpResponse response1, ProgramListResponse result1) {
                            NotificationCenter.getInstance().post("NOTIFICATION_PROGRAM_CAT_UPDATE", null);
                            if (callback != null) {
                                callback.onResponse(request, response, result);
                            }
                        }
                    });

                } else {
                    if (callback != null) {
                        callback.onResponse(request, response, result);
                    }
                }

            }

        });
    }

    private void saveProgramCats(Context context) {
        FileCache.save(context, "KEY_FILE_PROGRAM_CATS", programCats);
    }

    /**
     * The list is cleared and refilled under the manager's lock, so a null follow list leaves it
     * empty. finishDaily treats an empty list as a reason to reload.
     */
    public void loadWeakRank(final Context context, final HttpClient.ResponseCallback<RankResponse> callback) {
        HttpClient.execute(new WeakRankRequest(context), RankResponse.class, new HttpClient.ResponseCallback<RankResponse>() {
            @Override
            public void onResponse(HttpRequest request, HttpResponse response, final RankResponse result) {
                if (ResultUtils.isSuccess(result)) {
                    synchronized (TrainManager.this) {
                        weekFollowTrains.clear();

                        if (result.getFollowTrains() != null) {
                            weekFollowTrains.addAll(result.getFollowTrains());
                        }
                    }
                    NotificationCenter.getInstance().post("NOTIFICATION_RANK_WEAK_UPDATE", null);

                }
                if (callback != null) {
                    callback.onResponse(request, response, result);
                }
            }

        });
    }

    /**
     * Same replacement under the manager's lock as the weekly rank, for the monthly list.
     */
    public void loadMonthRank(final Context context, final HttpClient.ResponseCallback<RankResponse> callback) {
        HttpClient.execute(new MonthRankRequest(context), RankResponse.class, new HttpClient.ResponseCallback<RankResponse>() {
            @Override
            public void onResponse(HttpRequest request, HttpResponse response, final RankResponse result) {
                if (ResultUtils.isSuccess(result)) {
                    synchronized (TrainManager.this) {
                        monthFollowTrains.clear();

                        if (result.getFollowTrains() != null) {
                            monthFollowTrains.addAll(result.getFollowTrains());
                        }
                    }
                    NotificationCenter.getInstance().post("NOTIFICATION_RANK_MONTH_UPDATE", null);

                }
                if (callback != null) {
                    callback.onResponse(request, response, result);
                }
            }

        });
    }

    /**
     * Resets loaded so that load runs again, and drops the user-specific state. The program store,
     * program history, categories, video index and programStatTimes are kept, and nothing is
     * written to disk here.
     */
    @Override
    public void clear() {
        loaded = false;

        trainPlans.clear();
        newPrograms.clear();
        trainHistories.clear();
        praisedProgramIds.clear();
        programStats.clear();

        programCommentIds.clear();
        pendingCommentIds.clear();
        comments.clear();

        videoPlayStats.clear();
        dailyPlayStats.clear();
        pendingIds.clear();
        cachedObjects.clear();

        weekFollowTrains.clear();
        monthFollowTrains.clear();

        dateChangeUserIds.clear();
        favoriteVideos.clear();
    }

    public boolean isNewProgram(int programId) {
        return newPrograms.isNew(programId);
    }


    /**
     * Saves only when a mark was actually removed, and does so on the async write path.
     */
    public void markProgramSeen(final Context context, int programId) {
        if (newPrograms.removeNew(programId)) {
            newProgramsChanged = false;
            TaskRunner.runAsyncWrite(new Runnable() {
                @Override
                public void run() {
                    TrainManager.this.saveNewPrograms(context);
                }
            });
        }
    }

    /**
     * Records either a program or a disposable train together with its creation time; each factory
     * sets exactly one of the two ids. addHistory compares only programId.
     */
    public static class TrainHistory extends BaseBean {
        private Integer programId;
        private Integer disposableTrainId;
        private long time;

        public Integer getProgramId() {
            return programId;
        }

        public void setProgramId(Integer programId) {
            this.programId = programId;
        }

        public Integer getDisposableTrainId() {
            return disposableTrainId;
        }

        public void setDisposableTrainId(Integer disposableTrainId) {
            this.disposableTrainId = disposableTrainId;
        }

        public long getTime() {
            return time;
        }

        public void setTime(long time) {
            this.time = time;
        }

        public static TrainHistory historyForProgram(int programId) {
            TrainHistory history = new TrainHistory();
            history.programId = programId;
            history.time = System.currentTimeMillis();
            return history;
        }

        public static TrainHistory historyForDisposableTrain(int disposableTrainId) {
            TrainHistory history = new TrainHistory();
            history.disposableTrainId = disposableTrainId;
            history.time = System.currentTimeMillis();
            return history;
        }

    }
}
