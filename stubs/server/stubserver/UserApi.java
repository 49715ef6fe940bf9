/*
 * Replacement server (see ReplacementServer): remote config, QR and password login, the user and
 * sessions. A QR scene is confirmed only by ReplacementServer.confirmQrLogin or /phone/qr/confirm;
 * a password login only with the phone number and password of an account in the data file.
 */
package stubserver;

import java.util.LinkedHashMap;
import java.util.Map;

import stubserver.ReplacementServer.Record;
import stubserver.ReplacementServer.User;

class UserApi {

    static void register(final ReplacementServer s) {
        s.on("/app/config", false, (p, u) -> {
            Map<String, Object> r = ReplacementServer.ok();
            r.putAll(s.map("config"));
            return r;
        });
        s.on("/user/qr/create", false, (p, u) -> {
            String scene = p.containsKey("sceneId") ? p.get("sceneId") : ReplacementServer.newToken();
            s.scenes.put(scene, 0L);
            Map<String, Object> r = ReplacementServer.ok();
            r.put("sceneId", scene);
            r.put("url", "{base}/qr/image?text=" + java.net.URLEncoder.encode("{base}/phone/qr/confirm?scene=" + scene, "UTF-8"));
            return r;
        });
        s.on("/user/qr/status", false, (p, u) -> {
            Long userId = s.scenes.get(p.get("sceneId"));
            if (userId == null) {
                return ReplacementServer.fail("0", "unknown scene");
            }
            if (userId == 0L) {
                return ReplacementServer.fail("2", "waiting for the phone");
            }
            s.scenes.remove(p.get("sceneId"));
            return signIn(s, s.users.get(userId));
        });
        s.on("/user/login", false, (p, u) -> {
            for (Map<String, Object> a : s.list("accounts")) {
                if (a.get("mobile").equals(p.get("mobile"))) {
                    if (!a.get("password").equals(p.get("password"))) {
                        return ReplacementServer.fail("0", "密码错误");
                    }
                    User user = s.userNamed((String) a.get("username"));
                    user.mobile = p.get("mobile");
                    return signIn(s, user);
                }
            }
            return ReplacementServer.fail("0", "账号不存在");
        });
        s.on("/phone/qr/confirm", false, (p, u) -> {
            if (!s.scenes.containsKey(p.get("scene"))) {
                return ReplacementServer.fail("0", "unknown scene");
            }
            s.confirmQrLogin(p.get("scene"), p.containsKey("username") ? p.get("username") : "phone user");
            return ReplacementServer.ok();
        });
        s.on("/user/info", true, (p, u) -> session(s, u));
        s.on("/video/list", false, (p, u) -> {
            Map<String, Object> r = ProgramApi.videos(s, null);
            r.put("cdns", s.data.get("cdns"));
            return r;
        });
    }

    /** A new session of the user: its token with the user's data. */
    static Map<String, Object> signIn(ReplacementServer s, User u) {
        String token = ReplacementServer.newToken();
        s.tokens.put(token, u.id);
        Map<String, Object> r = session(s, u);
        r.put("token", token);
        return r;
    }

    static Map<String, Object> session(ReplacementServer s, User u) {
        Map<String, Object> user = new LinkedHashMap<String, Object>();
        user.put("id", u.id);
        user.put("username", u.username);
        user.put("avatar", "{base}/media/avatar" + u.id + ".png");
        Map<String, Object> vip = new LinkedHashMap<String, Object>();
        vip.put("vip", u.vip && u.vipUntil > System.currentTimeMillis());
        vip.put("failureTime", u.vip ? u.vipUntil : null);
        Map<String, Object> r = ReplacementServer.ok();
        r.put("user", user);
        r.put("userVip", vip);
        r.put("trainingStat", trainingStat(s, u));
        return r;
    }

    static Map<String, Object> trainingStat(ReplacementServer s, User u) {
        long time = 0;
        int kcal = 0;
        int count = 0;
        for (Record r : s.records) {
            if (r.userId == u.id) {
                time += r.length;
                kcal += r.kcal;
                count++;
            }
        }
        Map<String, Object> stat = new LinkedHashMap<String, Object>();
        stat.put("totalTime", time);
        stat.put("totalDays", ProgramApi.days(s, u).size());
        stat.put("totalKcal", kcal);
        stat.put("count", count);
        return stat;
    }
}
