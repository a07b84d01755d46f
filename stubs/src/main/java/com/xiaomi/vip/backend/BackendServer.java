/*
 * Stand-in for the app's backend (the real one can't be had): a small HTTP server on 127.0.0.1 that
 * answers the app's paths from a state loaded from backend/seed.json; writes change that state.
 */
package com.xiaomi.vip.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

public class BackendServer {
    private static final String SEED = "/backend/seed.json";
    /** Paths answered with one part of the state as it is. */
    private static final Map<String, String> READS = new HashMap<>();

    static {
        String[] pairs = {"/sys/config", "sysConfig", "/sys/notice", "notices", "/setting/get", "settings",
                "/user/award", "awards", "/user/buff2", "buffs", "/user/icon2", "userIcon", "/user/icon", "badgeIconConfig",
                "/user/banner", "banners", "/user/phone", "phone", "/weeklyrank/details", "weeklyHistory",
                "/weeklyrank/notice", "rankNotice", "/lucky/lotterylist", "lottery"};
        for (int i = 0; i < pairs.length; i += 2) {
            READS.put(pairs[i], pairs[i + 1]);
        }
    }

    private final HttpServer mServer;
    private final String mBaseUrl;
    private final JSONObject mState;
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, Integer> mFailNext = new ConcurrentHashMap<>();
    private volatile boolean mGzipOut;
    private long mNextAwardId = 100000;
    private long mRankTime = System.currentTimeMillis();

    /** An answer the state refuses: sent as {"err": ..., "code": ...}. */
    private static class Refused extends Exception {
        private static final long serialVersionUID = 1L;
        final int mCode;

        Refused(int code, String err) {
            super(err);
            mCode = code;
        }
    }

    private BackendServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mBaseUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
        try {
            mState = new JSONObject(new String(read(BackendServer.class.getResourceAsStream(SEED)),
                    StandardCharsets.UTF_8).replace("${base}", mBaseUrl));
        } catch (JSONException e) {
            throw new IOException("bad seed " + SEED, e);
        }
        mServer.createContext("/", this::handle);
    }

    /** Binds 127.0.0.1 on a free port and starts serving. */
    public static BackendServer start() throws IOException {
        BackendServer server = new BackendServer();
        server.mServer.start();
        return server;
    }

    public String baseUrl() {
        return mBaseUrl;
    }

    public void stop() {
        mServer.stop(0);
    }

    /** When on, answers are Base64(gzip(json)) with the header vip-gzip-out: 1. */
    public void setGzipOut(boolean on) {
        mGzipOut = on;
    }

    /** The next request of this path is answered with this HTTP status (e.g. 401), once. */
    public void failNextWith(String path, int httpStatus) {
        mFailNext.put(path, httpStatus);
    }

    /** Paths of the requests seen, in order. */
    public List<String> requests() {
        synchronized (mRequests) {
            return new ArrayList<>(mRequests);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        mRequests.add(path);
        try {
            Integer status = mFailNext.remove(path);
            if (status != null) {
                ex.sendResponseHeaders(status, -1);
                return;
            }
            if (path.startsWith("/img/") || path.startsWith("/page/")) {
                serveFile(ex, path);
                return;
            }
            Map<String, String> params = parseForm(ex.getRequestURI().getRawQuery());
            params.putAll(parseForm(new String(read(ex.getRequestBody()), StandardCharsets.UTF_8)));
            String body;
            try {
                Object answer = answer(path, params);
                body = answer == null ? "{}" : answer.toString();
            } catch (Refused r) {
                body = error(r.mCode, r.getMessage());
            } catch (JSONException | RuntimeException e) {
                body = error(400, "bad request: " + e);
            }
            if (mGzipOut) {
                body = gzipBase64(body);
                ex.getResponseHeaders().set("vip-gzip-out", "1");
            }
            send(ex, body.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        } finally {
            ex.close();
        }
    }

    private Object answer(String path, Map<String, String> p) throws JSONException, Refused {
        JSONObject user = mState.getJSONObject("user");
        if (READS.containsKey(path)) {
            return mState.get(READS.get(path));
        }
        if (path.startsWith("/weiboshare/")) { // the share library's server share: {"code": 0} is success
            record(path, p);
            return new JSONObject().put("code", 0);
        }
        switch (path) {
            case "/ip":
                JSONArray ips = new JSONArray().put(new JSONObject().put("ip", mBaseUrl));
                return new JSONObject().put("cmcc", ips).put("unicom", ips).put("ctl", ips);
            case "/setting/save":
                JSONObject setting = new JSONObject(need(p, "setting"));
                if (setting.optLong("updateTime") == 0) {
                    setting.put("updateTime", System.currentTimeMillis());
                }
                JSONObject saved = mState.getJSONObject("settings"); // keys not sent keep their values
                JSONObject map = setting.optJSONObject("userSettingMap");
                for (Iterator<String> k = map == null ? Collections.<String>emptyIterator() : map.keys(); k.hasNext(); ) {
                    String key = k.next();
                    saved.getJSONObject("userSettingMap").put(key, map.get(key));
                }
                saved.put("updateTime", setting.getLong("updateTime"));
                return null;
            case "/user":
                return userInfo();
            case "/user/update":
                user.put("timezone", need(p, "timeZone"));
                return null;
            case "/level/list":
                return levels(p);
            case "/group/alwaysdisplaytaskv2":
                return classifiedTasks();
            case "/group/list":
                return taskGroups();
            case "/group/get":
                long groupId = num(p, "groupId");
                JSONObject group = find(mState.getJSONArray("groups"), "groupId", groupId);
                return new JSONObject().put("groupId", groupId).put("name", group == null ? "" : group.optString("groupName"))
                        .put("taskList", tasksWhere("groupId", groupId))
                        .put("banners", mState.getJSONArray("taskBanners")).put("referenceTask", new JSONArray());
            case "/group/grouptask":
                return task(num(p, "taskid"));
            case "/user/starttask":
                return beginTask(task(num(p, "taskid")));
            case "/user/endtask":
                return endTask(task(num(p, "taskid")));
            case "/store/details":
                return store(user);
            case "/user/awardtask":
                return p.containsKey("phoneNum") ? convertTraffic(num(p, "taskid"), p.get("phoneNum"))
                        : awardTask(task(num(p, "taskid")));
            case "/user/giveuptask":
                JSONObject giveUp = task(num(p, "taskid"));
                if (giveUp.optInt("stat") == 4) {
                    throw new Refused(13335, "award already taken");
                }
                giveUp.put("stat", 0).put("finishCount", 0);
                return new JSONObject().put("available", true).put("updatedTaskInfos", updated(giveUp));
            case "/qrcode/endtask":
                JSONObject qrTask = find(mState.getJSONArray("tasks"), "qrCode", need(p, "qrCode"));
                if (qrTask == null) {
                    throw new Refused(13339, "unknown QR code");
                }
                if (qrTask.optInt("stat") < 2) {
                    endTask(qrTask);
                }
                return awardTask(qrTask);
            case "/user/hidetask":
                for (String id : need(p, "taskids").split(",")) {
                    JSONObject hidden = findTask(Long.parseLong(id.trim()));
                    if (hidden != null) {
                        hidden.put("stat", -1);
                    }
                }
                return null;
            case "/user/notobtainedaward":
                return unGotAwards();
            case "/user/deleteaward":
                return deleteAwards(need(p, "awardset"));
            case "/user/useaward":
                JSONObject used = find(mState.getJSONArray("awards"), "id", num(p, "id"));
                if (used == null) {
                    throw new Refused(13340, "no such award");
                }
                long time = p.containsKey("time") ? num(p, "time") : 0;
                used.put("uTime", time > 0 ? time : System.currentTimeMillis());
                return mState.getJSONArray("awards");
            case "/user/expirebuff": // the app sends it when the user receives a buff
                JSONObject buff = find(mState.getJSONArray("buffs"), "buffId", num(p, "buffid"));
                if (buff != null) {
                    buff.put("enabled", true);
                }
                return null;
            case "/user/buffenabled":
                String data = need(p, "data").trim();
                JSONArray states = data.startsWith("[") ? new JSONArray(data) : new JSONArray().put(new JSONObject(data));
                for (int i = 0; i < states.length(); i++) {
                    JSONObject s = states.getJSONObject(i);
                    JSONObject b = find(mState.getJSONArray("buffs"), "buffId", s.optLong("buffId"));
                    if (b != null) {
                        b.put("enabled", s.optBoolean("enabled"));
                    }
                }
                return null;
            case "/user/savePhone":
                mState.getJSONObject("phone").put("userPhoneNum", need(p, "phoneNum")).put("prompt", false);
                return null;
            case "/phone/level":
                return phoneLevels(p.get("data"));
            case "/special/get":
                return special(num(p, "id"));
            case "/special/count":
                return new JSONObject().put("count", special(num(p, "id")).optInt("remainCount"));
            case "/badge/list":
                return new JSONObject().put("clientBadgeResult", badges());
            case "/badge/get":
                JSONObject badge = find(badges(), "badgeId", num(p, "badgeid"));
                if (badge == null) {
                    throw new Refused(13341, "no such badge");
                }
                return badge;
            case "/target/list":
                return new JSONObject().put("targets", targets());
            case "/target/target":
                JSONObject target = find(targets(), "targetId", num(p, "targetid"));
                if (target == null) {
                    throw new Refused(13342, "no such target");
                }
                return target;
            case "/rank/list":
                return rankPage(ranks(), p, "userScoreRankInfoList", "currentUserScoreRankInfo");
            case "/weeklyrank/list":
                return rankPage(weeklyRanks(), p, "weeklyScoreRanks", "weeklyScoreRank")
                        .put("clientExtension", mState.get("weeklyExt"));
            case "/rank/details":
                long detailId = num(p, "detailuserid");
                JSONObject ranked = find(ranks(), "userId", detailId);
                return new JSONObject().put("userScorRankInfo", ranked).put("clientBadges",
                        detailId == user.getLong("userId") ? ownedBadges() : rankedBadges(ranked));
            case "/home/userinfo":
                return indexUserInfo();
            case "/home/items":
                return homeItems();
            case "/home/menu":
                return menu();
            case "/recorder/list":
                return new JSONObject().put("userRecorders", mState.getJSONArray("recorders"));
            case "/recorder/detail":
                return recorderDetail(num(p, "recorderId"));
            case "/recorder/history":
                return new JSONObject().put("userRecorders",
                        mState.getJSONObject("recorderHistory").optJSONArray(String.valueOf(num(p, "recorderId"))));
            case "/user/updatestatisticstask":
                record(path, p);
                addRecorderValue(num(p, "taskid"), num(p, "delta"));
                return null;
            case "/user/batchuploadrecorder":
                record(path, p);
                batchUpload(p.get("eventKey"), p.get("statisticstask"));
                return null;
            case "/home/click":
            case "/tongji/page":
            case "/tongji/perf":
            case "/log/savelog":
                record(path, p);
                return null;
            default:
                throw new Refused(404, "unknown path " + path);
        }
    }

    // ---- users and levels ----

    private JSONObject level(long score) throws JSONException {
        JSONArray levels = mState.getJSONArray("levels");
        JSONObject cur = levels.getJSONObject(0);
        for (int i = 1; i < levels.length(); i++) {
            if (levels.getJSONObject(i).getLong("score") <= score) {
                cur = levels.getJSONObject(i);
            }
        }
        return cur;
    }

    /** Score needed from this level's start to the next level (0 at the top level). */
    private long levelSpan(JSONObject level) throws JSONException {
        JSONObject next = find(mState.getJSONArray("levels"), "id", level.getLong("id") + 1);
        return next == null ? 0 : next.getLong("score") - level.getLong("score");
    }

    private JSONObject userInfo() throws JSONException {
        JSONObject user = mState.getJSONObject("user");
        long score = user.getLong("score");
        JSONObject level = level(score);
        long span = levelSpan(level);
        return new JSONObject(user.toString()).put("level", level.getInt("id")).put("tScore", score)
                .put("sToNextL", span == 0 ? 0 : level.getLong("score") + span - score);
    }

    private JSONObject indexUserInfo() throws JSONException {
        JSONObject user = mState.getJSONObject("user");
        long score = user.getLong("score");
        JSONObject level = level(score);
        JSONObject info = new JSONObject();
        for (String key : new String[] {"userId", "name", "title", "hintIconUrl", "buff", "backgroundUrl",
                "trafficPisces", "todayTaskN", "dTaskN"}) {
            info.put(key, user.opt(key));
        }
        return info.put("level", level.getInt("id")).put("totalScore", score)
                .put("userScore", score - level.getLong("score")).put("totalScoreToNextLevel", levelSpan(level))
                .put("badges", ownedBadges());
    }

    private JSONArray levels(Map<String, String> p) throws JSONException, Refused {
        JSONArray levels = mState.getJSONArray("levels");
        long from = p.containsKey("from") ? num(p, "from") : Long.MIN_VALUE;
        long to = p.containsKey("to") ? num(p, "to") : Long.MAX_VALUE;
        JSONArray out = new JSONArray();
        for (int i = 0; i < levels.length(); i++) {
            JSONObject level = levels.getJSONObject(i);
            long id = level.getLong("id");
            if (id >= from && id <= to) {
                out.put(level.put("tScore", levelSpan(level)));
            }
        }
        return out;
    }

    /** The badges, each package's taskStatus following its task's stat (2 pending, 3 expired, 4 finished). */
    private JSONArray badges() throws JSONException {
        JSONArray badges = mState.getJSONArray("badges");
        for (int i = 0; i < badges.length(); i++) {
            JSONArray packages = badges.getJSONObject(i).optJSONArray("badgeAwards");
            for (int j = 0; packages != null && j < packages.length(); j++) {
                JSONObject clientTask = packages.getJSONObject(j).getJSONObject("clientTask");
                JSONObject task = findTask(clientTask.optLong("taskId"));
                int stat = task == null ? 0 : task.optInt("stat");
                clientTask.put("taskStatus", stat == 2 ? "PendingAward" : stat == 3 ? "Expired"
                        : stat == 4 ? "Finished" : null);
            }
        }
        return badges;
    }

    /** Another user's badges: the ones the seed gives that rank entry by id, as owned. */
    private JSONArray rankedBadges(JSONObject ranked) throws JSONException {
        JSONArray ids = ranked == null ? null : ranked.optJSONArray("badgeIds");
        JSONArray owned = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject badge = find(mState.getJSONArray("badges"), "badgeId", ids.getLong(i));
            if (badge != null) {
                owned.put(new JSONObject(badge.toString()).put("owned", 1));
            }
        }
        return owned;
    }

    private JSONArray ownedBadges() throws JSONException {
        JSONArray badges = badges();
        JSONArray owned = new JSONArray();
        for (int i = 0; i < badges.length(); i++) {
            if (badges.getJSONObject(i).optInt("owned") == 1) {
                owned.put(badges.getJSONObject(i));
            }
        }
        return owned;
    }

    // ---- tasks ----

    private JSONObject findTask(long id) throws JSONException {
        JSONObject task = find(mState.getJSONArray("tasks"), "id", id);
        JSONArray levels = mState.getJSONArray("levels");
        for (int i = 0; task == null && i < levels.length(); i++) {
            JSONArray specials = levels.getJSONObject(i).getJSONArray("specials");
            for (int j = 0; task == null && j < specials.length(); j++) {
                JSONObject packageTask = specials.getJSONObject(j).getJSONObject("specialTask");
                task = packageTask.getLong("id") == id ? packageTask : null;
            }
        }
        return task;
    }

    private JSONObject task(long id) throws JSONException, Refused {
        JSONObject task = findTask(id);
        if (task == null) {
            throw new Refused(13339, "no such task: " + id);
        }
        return task;
    }

    private JSONArray tasksWhere(String key, long value) throws JSONException {
        JSONArray tasks = mState.getJSONArray("tasks");
        JSONArray out = new JSONArray();
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject task = tasks.getJSONObject(i);
            if (task.optLong(key) == value && task.optInt("stat") >= 0) {
                out.put(task);
            }
        }
        return out;
    }

    private JSONObject classifiedTasks() throws JSONException {
        JSONArray classes = mState.getJSONArray("classes");
        JSONArray list = new JSONArray();
        for (int i = 0; i < classes.length(); i++) {
            JSONObject c = classes.getJSONObject(i);
            list.put(new JSONObject(c.toString()).put("taskList", tasksWhere("classId", c.getLong("classId"))));
        }
        JSONArray refIds = mState.getJSONArray("referenceTaskIds");
        JSONArray refs = new JSONArray();
        for (int i = 0; i < refIds.length(); i++) {
            JSONObject task = findTask(refIds.getLong(i));
            if (task != null && task.optInt("stat") >= 0) {
                refs.put(task);
            }
        }
        return new JSONObject().put("classifiedTaskList", list).put("banners", mState.getJSONArray("taskBanners"))
                .put("referenceTask", refs);
    }

    private JSONObject taskGroups() throws JSONException {
        JSONArray groups = mState.getJSONArray("groups");
        for (int i = 0; i < groups.length(); i++) {
            JSONObject g = groups.getJSONObject(i);
            g.put("taskCount", tasksWhere("groupId", g.getLong("groupId")).length());
        }
        return new JSONObject().put("groups", groups);
    }

    private JSONArray updated(JSONObject task) throws JSONException {
        JSONArray classIds = new JSONArray();
        if (task.optLong("classId") > 0) {
            classIds.put(task.getLong("classId"));
        }
        return new JSONArray().put(new JSONObject().put("taskId", task.getLong("id"))
                .put("classIds", classIds).put("stat", task.optInt("stat")));
    }

    private JSONObject beginTask(JSONObject task) throws JSONException, Refused {
        if (task.optInt("stat") != 0) {
            throw new Refused(13334, "task already started");
        }
        task.put("stat", 1);
        return new JSONObject().put("updatedTaskInfos", updated(task));
    }

    private JSONObject endTask(JSONObject task) throws JSONException, Refused {
        if (task.optInt("stat") >= 2) {
            throw new Refused(13337, "task already ended");
        }
        task.put("stat", 2).put("finishCount", Math.max(1, task.optInt("targetCount")));
        return new JSONObject().put("userScore", mState.getJSONObject("user").getLong("score"))
                .put("updatedTaskInfos", updated(task));
    }

    private JSONObject awardTask(JSONObject task) throws JSONException, Refused {
        if (task.optInt("stat") == 4) {
            throw new Refused(13335, "award already taken");
        }
        if (task.optInt("stat") != 2) {
            throw new Refused(13336, "task not ended");
        }
        task.put("stat", 4);
        return award(task, task.optLong("score"), task.optJSONArray("awards"));
    }

    /** Gives the score and awards to the user and answers an AwardTaskInfo. */
    private JSONObject award(JSONObject task, long score, JSONArray awards) throws JSONException {
        JSONObject user = mState.getJSONObject("user");
        user.put("score", user.getLong("score") + score).put("today", user.optLong("today") + score)
                .put("todayTaskN", user.optInt("todayTaskN") + 1);
        JSONObject weekly = find(mState.getJSONArray("weeklyRanks"), "userId", user.getLong("userId"));
        if (weekly != null) {
            weekly.put("weeklyScore", weekly.optLong("weeklyScore") + score);
        }
        mRankTime = Math.max(System.currentTimeMillis(), mRankTime + 1);
        JSONArray given = new JSONArray();
        long now = System.currentTimeMillis();
        for (int i = 0; awards != null && i < awards.length(); i++) {
            JSONObject a = new JSONObject(awards.getJSONObject(i).toString()).put("id", mNextAwardId++)
                    .put("aTime", now).put("sTime", now).put("uTime", 0).put("awardTaskId", task.getLong("id"))
                    .put("taskName", task.optString("name")).put("groupId", task.optLong("groupId"));
            mState.getJSONArray("awards").put(a);
            given.put(a);
        }
        JSONObject prompt = null;
        if (given.length() > 0) {
            user.put("hasNewAwards", 1);
            JSONObject first = given.getJSONObject(0); // the prompt tells what was won
            prompt = new JSONObject().put("title", first.optString("name")).put("message", first.optString("cont"))
                    .put("iconUrl", first.optString("cImg", mBaseUrl + "/img/award.png"));
        }
        return new JSONObject().put("userInfo", userInfo()).put("taskId", task.getLong("id")).put("taskStatus", 4)
                .put("awards", given).put("pExt", prompt).put("userScore", user.getLong("score"))
                .put("updatedTaskInfos", updated(task));
    }

    /** The store as this user sees it: grey where the pieces do not suffice, unlockLevel kept only while locked. */
    private JSONObject store(JSONObject user) throws JSONException {
        JSONObject store = new JSONObject(mState.getJSONObject("store").toString());
        JSONArray panels = store.getJSONArray("storePanelList");
        long level = level(user.getLong("score")).getLong("id");
        for (int i = 0; i < panels.length(); i++) {
            JSONArray pieces = panels.getJSONObject(i).getJSONArray("pisces");
            for (int j = 0; j < pieces.length(); j++) {
                JSONObject piece = pieces.getJSONObject(j);
                piece.put("grey", piece.optInt("piscesCount") > user.optInt("trafficPisces"));
                if (piece.optInt("unlockLevel") <= level) {
                    piece.put("unlockLevel", 0);
                }
            }
        }
        return store;
    }

    private JSONObject convertTraffic(long pieceId, String phoneNum) throws JSONException, Refused {
        JSONObject piece = null;
        JSONArray panels = mState.getJSONObject("store").getJSONArray("storePanelList");
        for (int i = 0; piece == null && i < panels.length(); i++) {
            piece = find(panels.getJSONObject(i).getJSONArray("pisces"), "id", pieceId);
        }
        if (piece == null) {
            throw new Refused(13339, "no such exchange: " + pieceId);
        }
        JSONObject user = mState.getJSONObject("user");
        int have = user.optInt("trafficPisces");
        int cost = piece.optInt("piscesCount");
        if (have < cost) {
            throw new Refused(13338, "Not enough traffic pieces: " + have + " of " + cost);
        }
        if (level(user.getLong("score")).getInt("id") < piece.optInt("unlockLevel")) {
            throw new Refused(13343, "Level too low for this exchange");
        }
        user.put("trafficPisces", have - cost);
        record("/user/awardtask", Collections.singletonMap("phoneNum", phoneNum));
        return award(piece, piece.optLong("score"), piece.optJSONArray("awards"));
    }

    private JSONObject unGotAwards() throws JSONException {
        JSONArray tasks = mState.getJSONArray("tasks");
        JSONArray list = new JSONArray();
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject task = tasks.getJSONObject(i);
            JSONArray awards = task.optJSONArray("awards");
            int stat = task.optInt("stat");
            for (int j = 0; awards != null && stat >= 0 && stat != 4 && j < awards.length(); j++) {
                list.put(new JSONObject(awards.getJSONObject(j).toString()).put("awardTaskId", task.getLong("id"))
                        .put("taskName", task.optString("name")).put("groupId", task.optLong("groupId")));
            }
        }
        return new JSONObject().put("bannerList", mState.getJSONArray("ungotBanners")).put("clientAwardList", list);
    }

    /** awardset: a JSON array of "id-aTime" strings (or a comma list of them, or of ids). */
    private JSONArray deleteAwards(String awardSet) throws JSONException {
        List<String> items = new ArrayList<>();
        if (awardSet.trim().startsWith("[")) {
            JSONArray array = new JSONArray(awardSet);
            for (int i = 0; i < array.length(); i++) {
                items.add(array.getString(i));
            }
        } else {
            Collections.addAll(items, awardSet.split(","));
        }
        JSONArray awards = mState.getJSONArray("awards");
        JSONArray kept = new JSONArray();
        for (int i = 0; i < awards.length(); i++) {
            JSONObject a = awards.getJSONObject(i);
            boolean deleted = false;
            for (String item : items) {
                String id = item.trim().split("-")[0];
                deleted |= id.equals(String.valueOf(a.getLong("id")));
            }
            if (!deleted) {
                kept.put(a);
            }
        }
        mState.put("awards", kept);
        return kept;
    }

    private JSONObject special(long id) throws JSONException, Refused {
        JSONArray levels = mState.getJSONArray("levels");
        for (int i = 0; i < levels.length(); i++) {
            JSONObject special = find(levels.getJSONObject(i).getJSONArray("specials"), "id", id);
            if (special != null) {
                return special;
            }
        }
        throw new Refused(13344, "no such special: " + id);
    }

    private JSONArray targets() throws JSONException {
        JSONArray targets = mState.getJSONArray("targets");
        for (int i = 0; i < targets.length(); i++) {
            JSONArray rules = targets.getJSONObject(i).getJSONArray("targetFinishRules");
            for (int j = 0; j < rules.length(); j++) {
                JSONObject rule = rules.getJSONObject(j);
                JSONObject task = rule.optBoolean("group") ? null : findTask(rule.optLong("taskId"));
                if (task != null) {
                    rule.put("finishCount", task.optInt("stat") == 4 ? rule.optInt("targetCount") : 0);
                }
            }
        }
        return targets;
    }

    // ---- home page ----

    private JSONArray homeItems() throws JSONException {
        JSONArray items = mState.getJSONArray("homeItems");
        JSONArray out = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item.has("taskId")) {
                JSONObject task = findTask(item.getLong("taskId"));
                if (task == null || task.optInt("stat") < 0 || task.optInt("stat") == 4) {
                    continue; // hidden or awarded tasks leave the home page
                }
                item.put("flattenedTask", task);
            }
            out.put(item);
        }
        return out;
    }

    private JSONObject menu() throws JSONException {
        JSONObject menu = mState.getJSONObject("menu");
        for (String key : new String[] {"popups", "tools"}) {
            JSONArray entries = menu.getJSONArray(key);
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                if (entry.has("clientTaskId")) {
                    entry.put("clientTask", findTask(entry.getLong("clientTaskId")));
                }
            }
        }
        return menu;
    }

    // ---- ranks ----

    private JSONArray ranks() throws JSONException {
        JSONObject user = mState.getJSONObject("user");
        long score = user.getLong("score");
        JSONObject level = level(score);
        JSONObject me = find(mState.getJSONArray("ranks"), "userId", user.getLong("userId"));
        if (me != null) {
            me.put("totalScore", score).put("userLevel", level.getInt("id"))
                    .put("levelScore", level.getLong("score")).put("userScore", score - level.getLong("score"));
        }
        return sortByScore(mState.getJSONArray("ranks"), "totalScore");
    }

    private JSONArray weeklyRanks() throws JSONException {
        return sortByScore(mState.getJSONArray("weeklyRanks"), "weeklyScore");
    }

    private JSONArray sortByScore(JSONArray array, String key) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        list.sort((a, b) -> Long.compare(b.optLong(key), a.optLong(key)));
        JSONArray sorted = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            JSONObject e = list.get(i);
            long rank = i + 1;
            if (e.optLong("currentRank") != rank) {
                e.put("lastLevelRank", e.optLong("currentRank")).put("currentRank", rank)
                        .put("levelRankTime", mRankTime);
            }
            sorted.put(e);
        }
        return sorted;
    }

    /** startrank/endrank are the app's list indices: 0-based, the end excluded (the first page is 0..100). */
    private JSONObject rankPage(JSONArray ranks, Map<String, String> p, String listKey, String meKey)
            throws JSONException, Refused {
        int from = p.containsKey("startrank") ? (int) num(p, "startrank") : 0;
        int to = p.containsKey("endrank") ? (int) num(p, "endrank") : ranks.length();
        JSONArray page = new JSONArray();
        for (int i = Math.max(0, from); i < Math.min(to, ranks.length()); i++) {
            page.put(ranks.getJSONObject(i));
        }
        long userId = mState.getJSONObject("user").getLong("userId");
        return new JSONObject().put("updateTimeStamp", mRankTime).put("totalCount", ranks.length())
                .put(listKey, page).put(meKey, find(ranks, "userId", userId));
    }

    // ---- recorder, statistics, phone levels ----

    private JSONObject recorderDetail(long id) throws JSONException, Refused {
        JSONObject detail = mState.getJSONObject("recorderDetails").optJSONObject(String.valueOf(id));
        if (detail == null) {
            throw new Refused(13345, "no such recorder: " + id);
        }
        JSONArray data = detail.getJSONArray("data");
        long max = 0;
        long total = 0;
        for (int i = 0; i < data.length(); i++) {
            max = Math.max(max, data.getLong(i));
            total += data.getLong(i);
        }
        String unit = detail.optString("unit");
        long today = data.length() == 0 ? 0 : data.getLong(data.length() - 1);
        return detail.put("maxData", max).put("todayInfo", today + unit).put("totalInfo", total + unit);
    }

    private void addRecorderValue(long eventId, long delta) throws JSONException {
        JSONObject detail = mState.getJSONObject("recorderDetails").optJSONObject(String.valueOf(eventId));
        if (detail == null) {
            return;
        }
        JSONArray data = detail.getJSONArray("data");
        int last = data.length() - 1;
        long today = (last < 0 ? 0 : data.getLong(last)) + delta;
        data.put(Math.max(0, last), today);
        JSONObject recorder = find(mState.getJSONArray("recorders"), "id", eventId);
        if (recorder != null) {
            recorder.put("value", String.valueOf(today));
        }
    }

    /** eventKey: the recorder's id; statisticstask: a JSON array of records, each adding its "value". */
    private void batchUpload(String eventKey, String records) throws JSONException {
        if (eventKey == null || records == null || !eventKey.matches("\\d+")) {
            return;
        }
        JSONArray array = new JSONArray(records);
        for (int i = 0; i < array.length(); i++) {
            addRecorderValue(Long.parseLong(eventKey), array.getJSONObject(i).optLong("value"));
        }
    }

    private void record(String path, Map<String, String> params) throws JSONException {
        if (!mState.has("records")) {
            mState.put("records", new JSONArray());
        }
        mState.getJSONArray("records").put(new JSONObject().put("path", path)
                .put("params", new JSONObject(params)).put("time", System.currentTimeMillis()));
    }

    /** data = "p1;p2;" → "p1,level1;p2,level2;" (level 0 for a phone it knows no level of). */
    private String phoneLevels(String data) throws JSONException {
        JSONObject levels = mState.getJSONObject("phoneLevels");
        StringBuilder out = new StringBuilder();
        for (String phone : data == null ? new String[0] : data.split(";")) {
            if (!phone.trim().isEmpty()) {
                out.append(phone.trim()).append(',').append(levels.optInt(phone.trim())).append(';');
            }
        }
        return out.toString();
    }

    // ---- helpers ----

    private static JSONObject find(JSONArray array, String key, Object value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            if (o.has(key) && String.valueOf(o.get(key)).equals(String.valueOf(value))) {
                return o;
            }
        }
        return null;
    }

    private static String need(Map<String, String> p, String key) throws Refused {
        String value = p.get(key);
        if (value == null) {
            throw new Refused(400, "missing param " + key);
        }
        return value;
    }

    private static long num(Map<String, String> p, String key) throws Refused {
        try {
            return Long.parseLong(need(p, key).trim());
        } catch (NumberFormatException e) {
            throw new Refused(400, "bad param " + key);
        }
    }

    private static String error(int code, String err) {
        try {
            return new JSONObject().put("err", err).put("code", code).toString();
        } catch (JSONException e) {
            return "{\"code\":" + code + "}";
        }
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> params = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    /** /img/NAME serves backend/NAME if it exists, else the placeholder backend/img.png; /page/NAME the file backend/NAME. */
    private void serveFile(HttpExchange ex, String path) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        InputStream in = BackendServer.class.getResourceAsStream("/backend/" + name);
        if (path.startsWith("/img/")) {
            send(ex, read(in != null ? in : BackendServer.class.getResourceAsStream("/backend/img.png")), "image/png");
        } else if (in != null) {
            send(ex, read(in), name.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream");
        } else {
            ex.sendResponseHeaders(404, -1);
        }
    }

    private static void send(HttpExchange ex, byte[] body, String contentType) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String gzipBase64(String body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    private static byte[] read(InputStream in) throws IOException {
        try (InputStream input = in) {
            return input.readAllBytes();
        }
    }
}
