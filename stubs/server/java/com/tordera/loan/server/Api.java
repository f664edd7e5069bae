// Part of the stand-in of the app's server for tests and the start command, not the real server.
package com.tordera.loan.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalTime;
import java.util.*;

/**
 * The in-memory state and the reply of every /api action, computed from backend-data.json.
 * One lock for everything: the app fires many requests at once, and each reply is quick.
 */
final class Api {

    private static final String SALT = "j234yjhde2";
    private static final int LIST_PAGE = 8;
    private static final int MESSAGE_PAGE = 5;
    private static final String[] CARD_KEYS = {"id", "name", "min_amount", "max_amount", "rate", "apply", "exam_time", "speed", "logo", "describe"};
    /** Actions answered without a session; every other known action needs a session the server knows. */
    private static final Set<String> OPEN = new HashSet<>(Arrays.asList("Api/index", "Login/sendMsg", "Login/login",
            "Login/isLogin", "Login/loginPhone", "User/about", "Api/update", "Home/showSwitch"));
    private static final Set<String> KNOWN = new HashSet<>(Arrays.asList("Home", "Home/recom", "Home/functionButton",
            "Home/homeStart", "Home/newCutList", "loan", "lists", "User/drainageCutList", "Loan/applyHistory",
            "Loan/collect", "Loan/delApply", "Api/andRoot", "Login/logout", "user/userInfo", "user/userName",
            "user/message", "user/notice", "user/Active"));
    static {
        KNOWN.addAll(OPEN);
    }

    /** One application of a user: its record id, the product, and the package reported by Api/andRoot. */
    private static final class Application {
        final String rid;
        final String pid;
        String pkg = "";
        Application(String rid, String pid) { this.rid = rid; this.pid = pid; }
    }

    private final JsonObject data;
    private final String base;
    private final Map<String, JsonObject> products = new LinkedHashMap<>();
    private final Map<String, String> users = new HashMap<>();       // phone -> nickname
    private final Map<String, String> sessions = new HashMap<>();    // session token -> phone
    private final Map<String, String> codes = new HashMap<>();       // phone -> last SMS code
    private final Map<String, List<Application>> applications = new HashMap<>(); // phone -> oldest first
    private final List<Map<String, String>> actions = new ArrayList<>();          // recorded by Api/index
    private final SecureRandom random = new SecureRandom();
    private int nextRid = 1;
    private int recomCursor = 0;

    Api(JsonObject data, String base) {
        this.data = data;
        this.base = base;
        for (JsonElement p : data.getAsJsonArray("products")) {
            products.put(str(p.getAsJsonObject(), "id"), p.getAsJsonObject());
        }
    }

    static File apkDir() {
        return new File(System.getProperty("backend.apk.dir", "target/stub-apk"));
    }

    synchronized String lastCode(String phone) {
        return codes.get(phone);
    }

    synchronized JsonObject handle(String action, Map<String, String> p) {
        if (!KNOWN.contains(action)) return reply(1, "unknown", new JsonObject());
        String keyword = p.get("keyword");
        String phone = keyword == null ? null : sessions.get(keyword);
        if (phone == null && !OPEN.contains(action)) return expired();
        switch (action) {
            // One-tap login is always refused here, so the app can only sign in with an SMS code.
            case "Login/loginPhone": return reply(1, "一键登录不可用", new JsonObject());
            case "Login/sendMsg": return sendMsg(p.get("phone"));
            case "Login/login": return login(p.get("phone"), p.get("code"));
            case "Login/isLogin": return phone == null ? expired() : reply(0, "ok", loginData(keyword, phone));
            case "Login/logout":
                sessions.remove(keyword);
                return reply(0, "已退出登录", new JsonObject());
            case "user/userInfo": return reply(0, "ok", profile(phone));
            case "user/userName": {
                String name = p.get("name");
                if (name == null || name.trim().isEmpty()) return reply(1, "昵称不能为空", new JsonObject());
                users.put(phone, name.trim());
                return reply(0, "修改成功", profile(phone));
            }
            case "user/message":
                return reply(0, "ok", obj("notice", data.getAsJsonArray("notices").size(), "act", data.getAsJsonArray("activities").size()));
            case "user/notice": return reply(0, "ok", messages(data.getAsJsonArray("notices"), page(p)));
            case "user/Active": return reply(0, "ok", messages(data.getAsJsonArray("activities"), page(p)));
            case "Home": return reply(0, "ok", home());
            case "Home/recom": return reply(0, "ok", recom());
            case "Home/functionButton": return reply(0, "ok", categories(p.get("type")));
            case "Home/homeStart": {
                JsonObject ad = data.getAsJsonObject("start_ad");
                JsonObject card = card(products.get(str(ad, "id")));
                card.addProperty("img", str(ad, "img"));
                return reply(0, "ok", card);
            }
            case "Home/newCutList": return reply(0, "ok", newCuts(p.get("type")));
            case "Home/showSwitch": {
                // The web pages are switched on for the channels the data file lists.
                JsonObject channels = data.getAsJsonObject("show_switch");
                return reply(0, "ok", obj("useful", channels.has(p.get("chan")) && channels.get(p.get("chan")).getAsBoolean()));
            }
            case "loan":
                return reply(0, "ok", obj("slide", banners(data.getAsJsonArray("gift_banners")), "list", cards(data.getAsJsonArray("gift_list"))));
            case "lists": return reply(0, "ok", lists(page(p)));
            case "User/drainageCutList":
                return reply(0, "ok", cards(data.getAsJsonObject("drainage").getAsJsonArray(String.valueOf(p.get("type")))));
            case "User/about": return reply(0, "ok", data.getAsJsonObject("contact").deepCopy());
            case "Loan/applyHistory": return reply(0, "ok", applyHistory(phone));
            case "Loan/collect": return collect(phone, p.get("id"));
            case "Loan/delApply": {
                Set<String> rids = new HashSet<>(Arrays.asList(String.valueOf(p.get("id")).split("\\s*,\\s*")));
                appsOf(phone).removeIf(app -> rids.contains(app.rid));
                return reply(0, "删除成功", new JsonObject());
            }
            case "Api/andRoot": {
                Application app = findApp(phone, p.get("pid"));
                if (app != null && p.get("title") != null) app.pkg = p.get("title");
                return reply(0, "ok", new JsonObject());
            }
            case "Api/update": {
                JsonObject u = data.getAsJsonObject("update");
                JsonObject out = new JsonObject();
                for (String k : new String[] {"code", "version", "describe", "is_force"}) out.add(k, u.get(k).deepCopy());
                out.addProperty("download", apkUrl(str(u, "apk")));
                return reply(0, "ok", out);
            }
            case "Api/index":
                actions.add(new TreeMap<>(p));
                return reply(0, "ok", new JsonObject());
            default: return reply(1, "unknown", new JsonObject());
        }
    }

    private JsonObject sendMsg(String phone) {
        if (phone == null || !phone.trim().matches("1\\d{10}")) return reply("-7", "手机号格式不正确", new JsonObject());
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        codes.put(phone.trim(), code);
        // No message is sent anywhere: the code only goes to standard output and to lastCode, and
        // tests or the console user read it from there.
        System.out.println("[backend] SMS code for " + phone.trim() + ": " + code);
        return reply("0", "验证码已发送", new JsonObject());
    }

    /** The app sends code = md5hex(typed code + SALT). */
    private JsonObject login(String phone, String signedCode) {
        String sent = phone == null ? null : codes.get(phone.trim());
        if (sent == null || signedCode == null || !md5(sent + SALT).equalsIgnoreCase(signedCode.trim())) {
            return reply(-2, "验证码错误", new JsonObject());
        }
        String user = phone.trim();
        users.putIfAbsent(user, "用户" + user.substring(user.length() - 4));
        byte[] token = new byte[16];
        random.nextBytes(token);
        String session = hex(token);
        sessions.put(session, user);
        return reply(0, "登录成功", loginData(session, user));
    }

    private JsonObject loginData(String session, String phone) {
        return obj("session", session, "notice", data.getAsJsonArray("notices").size(),
                "act", data.getAsJsonArray("activities").size(), "userInfo", profile(phone));
    }

    /** The app has no call that uploads an avatar, so the server holds none: img is "". */
    private JsonObject profile(String phone) {
        return obj("name", users.get(phone), "img", "", "phone", phone);
    }

    /** One page of notices or activities; times are unix seconds computed from hours_ago. */
    private JsonArray messages(JsonArray all, int page) {
        long now = System.currentTimeMillis() / 1000;
        JsonArray out = new JsonArray();
        for (int i = (page - 1) * MESSAGE_PAGE; i < all.size() && i < page * MESSAGE_PAGE; i++) {
            JsonObject m = all.get(i).getAsJsonObject();
            JsonObject o = new JsonObject();
            for (String k : new String[] {"id", "name", "brief", "img"}) o.addProperty(k, str(m, k));
            o.addProperty("url", web(str(m, "url")));
            o.addProperty("times", String.valueOf(now - m.get("hours_ago").getAsLong() * 3600));
            out.add(o);
        }
        return out;
    }

    private JsonObject home() {
        JsonObject h = new JsonObject();
        h.add("slide", banners(data.getAsJsonArray("home_banners")));
        List<JsonObject> all = new ArrayList<>(products.values());
        JsonArray radio = new JsonArray();
        for (int i = 0; i < 6 && !all.isEmpty(); i++) {   // deterministic "someone got a loan" lines
            JsonObject p = all.get(i * 3 % all.size());
            JsonObject r = card(p);
            // The masked phone numbers and amounts come only from the product id and the slot
            // index, so every call shows the same lines and none of them belongs to a stored user.
            int seed = Math.floorMod(str(p, "id").hashCode() * 7919 + i * 104729, 1000000);
            int min = p.get("min_amount").getAsInt();
            int max = p.get("max_amount").getAsInt();
            r.addProperty("quota", (min + (max - min) * (seed % 5 + 1) / 6) / 100 * 100);
            r.addProperty("phone", "1" + (3 + seed % 6) + (seed / 7 % 10) + "****" + String.format(Locale.ROOT, "%04d", seed % 10000));
            radio.add(r);
        }
        h.add("radio", radio);
        JsonArray list = new JsonArray();
        for (JsonObject p : all) {
            if (p.has("home") && p.get("home").getAsBoolean()) list.add(card(p));
        }
        h.add("list", list);
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("home_strings").entrySet()) {
            h.add(e.getKey(), e.getValue().deepCopy());
        }
        return h;
    }

    /** 4 products from a window that moves on by 4 at every call, and the 4 after them. */
    private JsonObject recom() {
        List<JsonObject> all = new ArrayList<>(products.values());
        JsonArray list = new JsonArray();
        JsonArray replace = new JsonArray();
        for (int i = 0; i < 8 && !all.isEmpty(); i++) {
            (i < 4 ? list : replace).add(card(all.get((recomCursor + i) % all.size())));
        }
        recomCursor = all.isEmpty() ? 0 : (recomCursor + 4) % all.size();
        return obj("list", list, "replace", replace);
    }

    private JsonArray categories(String type) {
        JsonArray src = data.getAsJsonObject("categories").getAsJsonArray(String.valueOf(type));
        JsonArray out = new JsonArray();
        for (int i = 0; src != null && i < src.size(); i++) {
            JsonObject c = src.get(i).getAsJsonObject();
            JsonObject o = new JsonObject();
            for (String k : new String[] {"title", "img", "content"}) o.addProperty(k, str(c, k));
            o.add("isShow", c.get("isShow").deepCopy());
            o.addProperty("webView", web(str(c, "webView")));
            o.add("list", cards(c.getAsJsonArray("products")));
            out.add(o);
        }
        return out;
    }

    /** type 1: today's hours from now on (keys &lt;= 24) and num; type 3: tomorrow's hours; type 2: recent. */
    private JsonObject newCuts(String type) {
        JsonObject sched = data.getAsJsonObject("new_products");
        JsonObject out = new JsonObject();
        if ("2".equals(type)) {
            out.add("list", cards(sched.getAsJsonArray("recent")));
        } else if ("1".equals(type) || "3".equals(type)) {
            boolean today = "1".equals(type);
            int nowHour = LocalTime.now().getHour();
            int total = 0;
            int surplus = 0;
            for (JsonElement e : sched.getAsJsonArray(today ? "today" : "tomorrow")) {
                JsonObject slot = e.getAsJsonObject();
                int hour = today ? nowHour + slot.get("offset").getAsInt() : slot.get("hour").getAsInt();
                if (hour < 0 || hour > 24) continue;
                String key = String.valueOf(hour);
                JsonArray items = out.has(key) ? out.getAsJsonArray(key) : new JsonArray();
                JsonArray add = cards(slot.getAsJsonArray("products"));
                items.addAll(add);
                out.add(key, items);
                total += add.size();
                surplus += hour > nowHour ? add.size() : 0;
            }
            if (today) out.add("num", obj("total", total, "surplus", surplus));
        }
        return out;
    }

    /** A page of all products, and the tags: each distinct describe content, with id == name. */
    private JsonObject lists(int page) {
        List<JsonObject> all = new ArrayList<>(products.values());
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * LIST_PAGE; i < all.size() && i < page * LIST_PAGE; i++) list.add(card(all.get(i)));
        Set<String> labels = new LinkedHashSet<>();
        for (JsonObject p : all) {
            for (JsonElement d : p.getAsJsonArray("describe")) labels.add(str(d.getAsJsonObject(), "content"));
        }
        JsonArray tags = new JsonArray();
        for (String label : labels) tags.add(obj("id", label, "name", label));
        return obj("list", list, "tags", tags);
    }

    private JsonArray applyHistory(String phone) {
        List<Application> apps = appsOf(phone);
        JsonArray out = new JsonArray();
        for (int i = apps.size() - 1; i >= 0; i--) {   // newest first
            Application app = apps.get(i);
            JsonObject p = products.get(app.pid);
            if (p == null) continue;
            JsonObject o = card(p);
            o.addProperty("rid", app.rid);
            addDownload(o, p, app);
            out.add(o);
        }
        return out;
    }

    private JsonObject collect(String phone, String id) {
        JsonObject p = id == null ? null : products.get(id);
        if (p == null) return reply(1, "产品不存在", new JsonObject());
        Application app = findApp(phone, id);
        if (app == null) {
            app = new Application(String.valueOf(nextRid++), id);
            appsOf(phone).add(app);
        }
        JsonObject o = obj("id", id);
        addDownload(o, p, app);
        return reply(0, "ok", o);
    }

    private List<Application> appsOf(String phone) { return applications.computeIfAbsent(phone, k -> new ArrayList<>()); }

    private Application findApp(String phone, String pid) {
        for (Application app : appsOf(phone)) {
            if (app.pid.equals(pid)) return app;
        }
        return null;
    }

    /** The product fields of list replies (no and_*, finish_url or tags). */
    private JsonObject card(JsonObject p) {
        JsonObject o = new JsonObject();
        if (p == null) return o;
        for (String k : CARD_KEYS) {
            if (p.has(k)) o.add(k, p.get(k).deepCopy());
        }
        o.addProperty("url", web(str(p, "url")));
        return o;
    }

    private JsonArray cards(JsonArray ids) {
        JsonArray out = new JsonArray();
        for (int i = 0; ids != null && i < ids.size(); i++) {
            JsonObject p = products.get(ids.get(i).getAsString());
            if (p != null) out.add(card(p));
        }
        return out;
    }

    private JsonArray banners(JsonArray src) {
        JsonArray out = new JsonArray();
        for (JsonElement e : src) {
            JsonObject p = products.get(str(e.getAsJsonObject(), "id"));
            if (p == null) continue;
            JsonObject o = card(p);
            o.addProperty("img", str(e.getAsJsonObject(), "img"));
            out.add(o);
        }
        return out;
    }

    /** Only in Loan/applyHistory and Loan/collect: finish_url would replace the product page url in lists. */
    private void addDownload(JsonObject o, JsonObject p, Application app) {
        String apk = str(p, "apk");
        o.addProperty("and_down", apkUrl(apk));
        o.addProperty("and_size", apkSize(apk));
        o.addProperty("and_root", app.pkg.isEmpty() ? str(p, "package") : app.pkg);
        o.addProperty("finish_url", base + "/web/finish/" + str(p, "id"));
    }

    private String web(String path) {
        if (path.isEmpty() || path.startsWith("http")) return path;
        return base + "/web/" + (path.startsWith("/") ? path.substring(1) : path);
    }

    private String apkUrl(String name) { return name.isEmpty() ? "" : base + "/apk/" + name; }

    private static String apkSize(String name) {
        File f = new File(apkDir(), name);
        if (name.isEmpty() || !f.isFile()) return "";
        double k = f.length() / 1024.0;
        return k < 1024 ? String.format(Locale.ROOT, "%.1fK", k) : String.format(Locale.ROOT, "%.1fM", k / 1024);
    }

    private static int page(Map<String, String> p) {
        try {
            return Math.max(1, Integer.parseInt(p.get("page").trim()));
        } catch (RuntimeException e) {
            return 1;
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static JsonObject expired() { return reply(-1, "登录已失效", new JsonObject()); }

    /** code is a number, or a string where the app compares it as text (Login/sendMsg). */
    private static JsonObject reply(Object code, String msg, JsonElement data) {
        return obj("code", code, "msg", msg, "data", data);
    }

    /** A JSON object from key, value pairs; values are JsonElements, Numbers or Strings. */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v
                    : v instanceof Number ? new JsonPrimitive((Number) v) : new JsonPrimitive(String.valueOf(v)));
        }
        return o;
    }

    private static String md5(String s) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }
}
