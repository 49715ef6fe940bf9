/*
 * Replacement server (see ReplacementServer): programs, categories, videos, training records,
 * play statistics, ranks and plans, computed from the data file and the records the app sent.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubserver.ReplacementServer.Record;
import stubserver.ReplacementServer.User;

class ProgramApi {

    static void register(final ReplacementServer s) {
        s.on("/program/list", false, (p, u) -> programs(s, null));
        s.on("/program/byIds", false, (p, u) -> programs(s, ReplacementServer.intList(p.get("ids"))));
        s.on("/program/cats", false, (p, u) -> {
            Map<String, Object> r = ReplacementServer.ok();
            r.putAll(s.map("categories"));
            return r;
        });
        s.on("/video/byIds", false, (p, u) -> videos(s, ReplacementServer.intList(p.get("ids"))));
        s.on("/stat/program", false, (p, u) -> {
            Map<String, Object> r = ReplacementServer.ok();
            r.put("programStat", programStat(s, Integer.parseInt(p.get("programId"))));
            return r;
        });
        s.on("/stat/programs", false, (p, u) -> {
            List<Object> stats = new ArrayList<Object>();
            List<Integer> ids = p.containsKey("programIds") ? ReplacementServer.intList(p.get("programIds")) : allProgramIds(s);
            for (int id : ids) {
                stats.add(programStat(s, id));
            }
            Map<String, Object> r = ReplacementServer.ok();
            r.put("stats", stats);
            return r;
        });
        s.on("/stat/rank/week", true, (p, u) -> rank(s, false));
        s.on("/stat/rank/month", true, (p, u) -> rank(s, true));
        s.on("/user/train/finishDaily", true, (p, u) -> train(s, u, Integer.parseInt(p.get("programId")), Integer.parseInt(p.get("dailyId"))));
        s.on("/user/train/skipDaily", true, (p, u) -> {
            int programId = Integer.parseInt(p.get("programId"));
            return train(s, u, programId, currentDaily(s, u, programId));
        });
        s.on("/user/train/recordDaily", true, (p, u) -> {
            userPrograms(s, u).put(Integer.parseInt(p.get("programId")), Integer.parseInt(p.get("dailyId")));
            return ReplacementServer.ok();
        });
        s.on("/user/train/record", true, (p, u) -> ReplacementServer.ok());
        s.on("/user/train/dailyStats", true, (p, u) -> playStats(s, u, false));
        s.on("/user/train/videoStats", true, (p, u) -> playStats(s, u, true));
        s.on("/program/userPrograms", true, (p, u) -> {
            List<Object> list = new ArrayList<Object>();
            for (Map.Entry<Integer, Integer> e : userPrograms(s, u).entrySet()) {
                Map<String, Object> up = new LinkedHashMap<String, Object>();
                up.put("programId", e.getKey());
                up.put("lastDailyId", e.getValue());
                list.add(up);
            }
            Map<String, Object> r = ReplacementServer.ok();
            r.put("userPrograms", list);
            return r;
        });
        s.on("/program/submitPlans", true, (p, u) -> {
            List<Integer> programIds = ReplacementServer.intList(p.get("programIds"));
            List<Integer> dailyIds = ReplacementServer.intList(p.get("dailyIds"));
            if (programIds.size() != dailyIds.size()) {
                return ReplacementServer.fail("0", "programIds and dailyIds differ in length");
            }
            Map<Integer, Long> plans = joined(s, u);
            for (int i = 0; i < programIds.size(); i++) {
                if (!plans.containsKey(programIds.get(i))) {
                    plans.put(programIds.get(i), System.currentTimeMillis());
                }
                userPrograms(s, u).put(programIds.get(i), dailyIds.get(i));
            }
            return ReplacementServer.ok();
        });
        s.on("/user/plan/recover", true, (p, u) -> {
            List<Object> plans = new ArrayList<Object>();
            for (Map.Entry<Integer, Long> e : joined(s, u).entrySet()) {
                List<Object> history = new ArrayList<Object>();
                long updated = e.getValue();
                for (Record r : s.records) {
                    if (r.userId == u.id && r.programId == e.getKey()) {
                        Map<String, Object> item = new LinkedHashMap<String, Object>();
                        item.put("dailyId", r.dailyId);
                        item.put("time", r.time);
                        history.add(item);
                        updated = Math.max(updated, r.time);
                    }
                }
                Map<String, Object> plan = new LinkedHashMap<String, Object>();
                plan.put("programId", e.getKey());
                plan.put("round", 1);
                plan.put("mode", 1);
                plan.put("unlock", true);
                plan.put("state", 1);
                plan.put("time", e.getValue());
                plan.put("updateTime", updated);
                plan.put("history", history);
                plans.add(plan);
            }
            Map<String, Object> r = ReplacementServer.ok();
            r.put("program", ReplacementServer.JSON.writeValueAsString(plans));
            return r;
        });
    }

    static Map<Integer, Integer> userPrograms(ReplacementServer s, User u) {
        Map<Integer, Integer> m = s.userPrograms.get(u.id);
        if (m == null) {
            m = new LinkedHashMap<Integer, Integer>();
            s.userPrograms.put(u.id, m);
        }
        return m;
    }

    static Map<Integer, Long> joined(ReplacementServer s, User u) {
        Map<Integer, Long> m = s.joinedPlans.get(u.id);
        if (m == null) {
            m = new LinkedHashMap<Integer, Long>();
            s.joinedPlans.put(u.id, m);
        }
        return m;
    }

    static List<Integer> allProgramIds(ReplacementServer s) {
        List<Integer> ids = new ArrayList<Integer>();
        for (Map<String, Object> prog : s.list("programs")) {
            ids.add(((Number) prog.get("id")).intValue());
        }
        return ids;
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> dailies(Map<String, Object> program) {
        return (List<Map<String, Object>>) program.get("programDailyList");
    }

    static int intOf(Map<String, Object> m, String key) {
        return ((Number) m.get(key)).intValue();
    }

    static long playCount(ReplacementServer s, int programId) {
        long n = 0;
        for (Record r : s.records) {
            if (r.programId == programId) {
                n++;
            }
        }
        return n;
    }

    static Map<String, Object> programs(ReplacementServer s, List<Integer> ids) {
        List<Object> out = new ArrayList<Object>();
        for (Map<String, Object> prog : s.list("programs")) {
            if (ids == null || ids.contains(intOf(prog, "id"))) {
                Map<String, Object> copy = new LinkedHashMap<String, Object>(prog);
                copy.put("playCount", playCount(s, intOf(prog, "id")));
                out.add(copy);
            }
        }
        Map<String, Object> r = ReplacementServer.ok();
        r.put("programs", out);
        return r;
    }

    static Map<String, Object> videos(ReplacementServer s, List<Integer> ids) {
        List<Object> out = new ArrayList<Object>();
        for (Map<String, Object> v : s.list("videos")) {
            if (ids == null || ids.contains(intOf(v, "id"))) {
                out.add(v);
            }
        }
        Map<String, Object> r = ReplacementServer.ok();
        r.put("videos", out);
        return r;
    }

    static Map<String, Object> programStat(ReplacementServer s, int programId) {
        Map<String, Object> stat = new LinkedHashMap<String, Object>();
        stat.put("programId", programId);
        stat.put("playCount", playCount(s, programId));
        stat.put("commentCount", 0);
        return stat;
    }

    /** The daily the user is at in a program: the last recorded one, else the first. */
    static int currentDaily(ReplacementServer s, User u, int programId) {
        Integer last = userPrograms(s, u).get(programId);
        if (last != null) {
            return last;
        }
        Map<String, Object> prog = s.find("programs", programId);
        return prog != null && !dailies(prog).isEmpty() ? intOf(dailies(prog).get(0), "id") : 0;
    }

    static Map<String, Object> train(ReplacementServer s, User u, int programId, int dailyId) {
        Map<String, Object> prog = s.find("programs", programId);
        Map<String, Object> daily = null;
        int next = dailyId;
        if (prog != null) {
            List<Map<String, Object>> list = dailies(prog);
            for (int i = 0; i < list.size(); i++) {
                if (intOf(list.get(i), "id") == dailyId) {
                    daily = list.get(i);
                    next = i + 1 < list.size() ? intOf(list.get(i + 1), "id") : dailyId;
                }
            }
        }
        if (daily == null) {
            return ReplacementServer.fail("0", "no such daily");
        }
        Map<String, Object> video = s.find("videos", intOf(daily, "videoId"));
        Record r = new Record();
        r.userId = u.id;
        r.programId = programId;
        r.dailyId = dailyId;
        r.videoId = intOf(daily, "videoId");
        r.time = System.currentTimeMillis();
        r.length = video != null ? intOf(video, "time") : 0;
        r.kcal = video != null ? intOf(video, "kcal") : 0;
        s.records.add(r);
        userPrograms(s, u).put(programId, next);
        Map<String, Object> result = ReplacementServer.ok();
        result.put("userTrainingId", s.nextId());
        result.put("trainingStat", UserApi.trainingStat(s, u));
        result.put("length", r.length);
        return result;
    }

    static Map<String, Object> playStats(ReplacementServer s, User u, boolean byVideo) {
        Map<Integer, Map<String, Object>> stats = new LinkedHashMap<Integer, Map<String, Object>>();
        for (Record r : s.records) {
            if (r.userId != u.id) {
                continue;
            }
            int key = byVideo ? r.videoId : r.dailyId;
            Map<String, Object> stat = stats.get(key);
            if (stat == null) {
                stat = new LinkedHashMap<String, Object>();
                stat.put(byVideo ? "videoId" : "programDailyId", key);
                stat.put("count", 0);
                if (byVideo) {
                    Map<String, Object> video = s.find("videos", key);
                    stat.put("userId", u.id);
                    stat.put("title", video != null ? video.get("title") : null);
                    stat.put("photo", video != null ? video.get("photo") : null);
                }
                stats.put(key, stat);
            }
            stat.put("count", (Integer) stat.get("count") + 1);
            if (byVideo) {
                stat.put("updateTime", r.time);
            }
        }
        Map<String, Object> result = ReplacementServer.ok();
        result.put("stats", new ArrayList<Object>(stats.values()));
        return result;
    }

    static Map<String, Object> rank(ReplacementServer s, boolean month) {
        long since = ReplacementServer.periodStart(month);
        final Map<Long, Long> totals = new HashMap<Long, Long>();
        for (Record r : s.records) {
            if (r.time >= since) {
                Long t = totals.get(r.userId);
                totals.put(r.userId, (t != null ? t : 0) + r.length);
            }
        }
        List<Long> order = new ArrayList<Long>(totals.keySet());
        Collections.sort(order, new Comparator<Long>() {
            @Override
            public int compare(Long a, Long b) {
                return Long.compare(totals.get(b), totals.get(a));
            }
        });
        List<Object> entries = new ArrayList<Object>();
        for (Long userId : order) {
            Map<String, Object> e = new LinkedHashMap<String, Object>();
            e.put("userId", userId);
            e.put("username", s.users.get(userId).username);
            e.put("totalTime", totals.get(userId));
            entries.add(e);
        }
        Map<String, Object> result = ReplacementServer.ok();
        result.put("followTrains", entries);
        return result;
    }

    static Set<String> days(ReplacementServer s, User u) {
        Set<String> days = new HashSet<String>();
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyyMMdd");
        for (Record r : s.records) {
            if (r.userId == u.id) {
                days.add(f.format(new java.util.Date(r.time)));
            }
        }
        return days;
    }
}
