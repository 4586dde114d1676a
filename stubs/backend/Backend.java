// State and endpoints of the backend stand-in (see BackendServer); all in memory, seeded from data.json.
package backend;

import backend.BackendServer.Reply;
import backend.BackendServer.Req;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Backend {

    static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static final Pattern TAGS = Pattern.compile("tag:\\(([^)]*)\\)");
    private static final Pattern CARD = Pattern.compile("creditcard:(\\S+)");

    private final String base;
    private final JSONObject startup;
    private final String terms;
    private final long orderMinutes, giftDays;
    private final SecureRandom random = new SecureRandom();
    private long seq = 5000;

    private final Map<Long, JSONObject> brands = new LinkedHashMap<>();
    private final Map<Long, JSONObject> stores = new LinkedHashMap<>();
    private final Map<Long, JSONObject> rewards = new LinkedHashMap<>();
    private final Map<Long, JSONArray> menus = new HashMap<>();
    private final Map<String, JSONObject> stations = new LinkedHashMap<>();
    private final Map<String, JSONObject> queues = new LinkedHashMap<>();
    private final Map<Long, JSONObject> members = new LinkedHashMap<>();
    private final List<JSONObject> memberships = new ArrayList<>();
    private final List<JSONObject> activities = new ArrayList<>();
    private final List<JSONObject> messages = new ArrayList<>();
    private final List<JSONObject> cards = new ArrayList<>();
    private final List<JSONObject> reports = new ArrayList<>();
    private final Map<String, JSONObject> offers = new LinkedHashMap<>();
    private final Map<String, JSONObject> orders = new LinkedHashMap<>();
    private final Map<String, JSONObject> tickets = new LinkedHashMap<>();
    private final Map<String, JSONObject> codes = new HashMap<>();
    private final Map<String, JSONObject> sessions = new HashMap<>();
    private final Map<String, JSONObject> devices = new HashMap<>();
    private final Map<String, String> pins = new HashMap<>();
    private final Map<String, String> googleCookies = new HashMap<>();
    private final Map<String, List<String>> channels = new HashMap<>();
    private final Set<String> usedCodes = new HashSet<>();

    Backend(Path data, String base) throws IOException, JSONException {
        this.base = base;
        JSONObject d = new JSONObject(Files.readString(data).replace("{base}", base));
        startup = d.getJSONObject("startup");
        terms = d.optString("terms");
        orderMinutes = d.optLong("orderValidMinutes", 120);
        giftDays = d.optLong("giftValidDays", 30);
        JSONArray bs = d.getJSONArray("brands");
        for (int i = 0; i < bs.length(); i++) {
            JSONObject b = bs.getJSONObject(i);
            long bid = b.getLong("id");
            brands.put(bid, b);
            for (JSONObject r : list(b.remove("rewards"))) rewards.put(r.getLong("id"), r.put("brandId", bid));
            for (JSONObject s : list(b.remove("stores"))) {
                long sid = s.getLong("id");
                stores.put(sid, s.put("brandId", bid));
                for (JSONObject st : list(s.remove("stations")))
                    stations.put(st.getString("deviceId"), st.put("brandId", bid).put("storeId", sid));
                for (JSONObject q : list(s.remove("queues"))) queues.put(q.getString("id"), q.put("storeId", sid));
                Object menu = s.remove("categories");
                if (menu != null) menus.put(sid, (JSONArray) menu);
            }
        }
        for (JSONObject v : list(d.opt("vendors"))) {
            JSONObject m = newMember().put("verified", true);
            for (Iterator<String> k = v.keys(); k.hasNext(); ) {
                String key = k.next();
                m.put(key, v.get(key));
            }
            m.put("email", lower(v.getString("email")));
        }
        for (JSONObject c : list(d.opt("promoCodes"))) codes.put(lower(c.getString("code")), c.put("kind", "promo"));
    }

    String lastPin(String username) {
        return pins.get(lower(username));
    }

    Object route(Req r) throws Exception {
        String m = r.method, p = r.path;
        switch (m + " " + p) {
            case "POST /api/v1/reward/member.json": return register(r);
            case "POST /api/v1/reward/login.json": return login(r);
            case "POST /api/v1/reward/sms.json": return sms(r);
            case "POST /api/v1/reward/flogin.json": return facebookLogin(r);
            case "POST /api/v1/reward/mlogin.json": return merchantLogin(r);
            case "POST /api/v1/reward/logout.json": return logout(r);
            case "POST /api/v1/reward/password.json": return password(r);
            case "GET /api/v1/reward/member/me.json": return data(profileJson(member(r)));
            case "POST /api/v1/reward/member/me.json": return updateProfile(r);
            case "GET /api/v1/reward/startup.json": return data(startup);
            case "GET /api/v1/reward/brand.json": return brandList(r);
            case "GET /api/v1/reward/store.json": return storeList(r);
            case "GET /api/v1/reward/station.json": return stationList();
            case "GET /api/v1/reward/membership.json": return membershipList(r);
            case "GET /api/v1/reward/offer.json": return offerList(r);
            case "GET /api/v1/reward/activity.json": return history(r);
            case "POST /api/v1/reward/activity.json": return activity(r);
            case "GET /api/v1/reward/message.json": return inbox(r);
            case "POST /api/v1/pay/token.json": return cardToken(r);
            case "GET /api/v1/queue/queue.json": return queueList(r);
            case "GET /api/v1/queue/ticket.json": return myTickets(r);
            case "POST /api/v1/queue/ticket.json": return takeTicket(r);
            case "GET /api/v1/menu/order.json": return orderList(r);
            case "POST /api/v1/menu/order.json": return placeOrder(r, null);
            case "POST /api/push/register": return pushRegister(r);
            case "POST /api/status": return status(r);
            case "GET /api/channel": return channel(r);
            case "GET /_ah/login": return googleCookie(r);
            case "POST /api/v2/login": return googleLogin(r);
            case "GET /terms.html": return termsPage();
            case "GET /stamp.html": return stampPage(r);
            default: break;
        }
        Matcher x;
        if (m.equals("GET") && (x = match("/api/v1/reward/brand/(\\d+)\\.json", p)) != null)
            return data(brandJson(brand(Long.parseLong(x.group(1))), optMember(r)));
        if (m.equals("GET") && (x = match("/api/v1/reward/reward/(\\d+)\\.json", p)) != null)
            return rewardDetail(r, Long.parseLong(x.group(1)));
        if (m.equals("GET") && (x = match("/api/v1/reward/offer/([^/]+)\\.json", p)) != null)
            return data(offerJson(myOffer(member(r), x.group(1))));
        if (m.equals("GET") && (x = match("/api/v1/menu/store/(\\d+)\\.json", p)) != null)
            return menu(r, Long.parseLong(x.group(1)));
        if (m.equals("POST") && (x = match("/api/v1/menu/order/([^/]+)\\.json", p)) != null)
            return placeOrder(r, x.group(1));
        if (m.equals("DELETE") && (x = match("/api/v1/menu/order/([^/]+)\\.json", p)) != null)
            return deleteOrder(r, x.group(1));
        if (m.equals("PUT") && (x = match("/api/v1/queue/ticket/([^/]+)\\.json", p)) != null)
            return updateTicket(r, x.group(1));
        if (m.equals("GET") && (x = match("/img/([\\w-]+)\\.png", p)) != null)
            return image(x.group(1));
        if (m.equals("GET") && (x = match("/gift/(\\w+)", p)) != null)
            return giftPage(x.group(1));
        throw new Fail(404, "no such endpoint: " + m + " " + p);
    }

    // --- accounts and sessions -----------------------------------------------------------

    private Object register(Req r) throws JSONException {
        String email = lower(r.s("email")), password = r.s("password");
        if (email.isEmpty() || password == null || password.isEmpty()) throw new Fail(400, "email and password are required");
        if (byEmail(email) != null) throw new Fail(409, "email is already registered");
        JSONObject m = newMember().put("email", email).put("password", password).put("phone", r.s("phone", ""))
                .put("verified", !r.b("sms"));
        if (r.b("sms")) sendPin(m);
        addActivity(m, "register", null, null, 0);
        return data(profileJson(m));
    }

    private Object login(Req r) throws JSONException {
        JSONObject m = byEmail(lower(r.s("username")));
        if (m == null || !m.optString("password").equals(r.s("password"))) throw new Fail(401, "invalid username or password");
        if (!m.optBoolean("verified")) {
            String sms = r.s("sms");
            if (sms == null) throw new Fail(460, "sms verification required");
            if (!sms.equals(pins.get(m.getString("email")))) throw new Fail(460, "invalid sms code");
            m.put("verified", true);
        }
        return login(m);
    }

    private JSONObject login(JSONObject m) throws JSONException {
        return account(o("sessionId", newSession(m, null), "memberId", m.getLong("pId")), m);
    }

    /** Adds the account type, and a staff account's brand and store. */
    private JSONObject account(JSONObject out, JSONObject m) throws JSONException {
        out.put("type", m.has("vendor") ? "vendor" : "member");
        if (m.has("vendor")) {
            JSONObject v = m.getJSONObject("vendor");
            out.put("brand", brandJson(brand(v.getLong("brandId")), null)).put("store", copy(store(v.getLong("storeId"))));
        }
        return out;
    }

    private Object sms(Req r) throws JSONException {
        if (!"resend".equals(r.s("action"))) throw new Fail(400, "unknown action");
        JSONObject m = byEmail(lower(r.s("email")));
        if (m == null) throw new Fail(404, "unknown user");
        if (m.optBoolean("verified")) throw new Fail(409, "phone is already verified");
        sendPin(m);
        return data(o("email", m.getString("email")));
    }

    private Object facebookLogin(Req r) throws JSONException {
        String fb = r.s("facebookId");
        if (fb == null || fb.isEmpty() || r.s("token", "").isEmpty()) throw new Fail(400, "facebookId and token are required");
        JSONObject owner = null;
        for (JSONObject m : members.values()) if (fb.equals(m.optString("facebookId"))) owner = m;
        if (r.has("sid")) {
            JSONObject me = member(r);
            if (owner == null) owner = me.put("facebookId", fb);
            return o("memberId", owner.getLong("pId"));
        }
        if (owner == null) {
            owner = newMember().put("facebookId", fb).put("verified", true);
            addActivity(owner, "register", null, null, 0);
        }
        return login(owner);
    }

    private Object merchantLogin(Req r) throws JSONException {
        JSONObject v = byEmail(lower(r.s("username")));
        if (v == null || !v.has("vendor") || !v.optString("password").equals(r.s("password")))
            throw new Fail(403, "invalid staff account");
        String ref = r.s("customer", "").trim();
        JSONObject c = byEmail(lower(ref));
        if (c == null && ref.matches("\\d+")) c = members.get(Long.parseLong(ref));
        if (c == null || c.has("vendor")) throw new Fail(404, "unknown customer");
        return account(o("sessionId", newSession(c, v.getLong("pId")), "memberId", c.getLong("pId")), v);
    }

    private Object logout(Req r) throws JSONException {
        JSONObject s = sessions.remove(r.s("sid", ""));
        return data(o("loggedOut", s != null));
    }

    private Object password(Req r) throws JSONException {
        if (!"request".equals(r.s("action"))) throw new Fail(400, "unknown action");
        JSONObject m = byEmail(lower(r.s("email")));
        if (m == null) throw new Fail(404, "no account with this email");
        String token = token();
        m.put("resetToken", token).put("resetRequested", now());
        System.out.println("EMAIL to " + m.getString("email") + ": your password reset code is " + token);
        return data(o("email", m.getString("email")));
    }

    private Object updateProfile(Req r) throws JSONException {
        JSONObject m = member(r);
        for (String k : new String[] {"firstName", "lastName", "phone", "gender", "language"})
            if (r.has(k)) m.put(k, r.s(k));
        // the profile screen sends "" for a gender never chosen
        if ("".equals(r.s("gender"))) m.remove("gender");
        if (r.has("birthdate")) {
            long t = r.l("birthdate");
            if (t == 0) m.remove("birthdate"); else m.put("birthdate", t);
        }
        if (r.has("regions")) m.put("regions", new JSONArray(List.of(r.s("regions").split(",", -1))));
        return data(profileJson(m));
    }

    private JSONObject newMember() throws JSONException {
        JSONObject m = o("pId", nextId(), "email", "", "firstName", "", "lastName", "", "phone", "",
                "language", "en", "regions", new JSONArray(List.of("", "", "")), "create", now());
        members.put(m.getLong("pId"), m);
        return m;
    }

    private void sendPin(JSONObject m) throws JSONException {
        String pin = String.format("%06d", random.nextInt(1_000_000));
        pins.put(m.getString("email"), pin);
        System.out.println("SMS to " + m.optString("phone") + " (" + m.getString("email") + "): your PIN is " + pin);
    }

    private String newSession(JSONObject m, Long staffId) throws JSONException {
        String sid = token() + (staffId == null ? "" : "|" + m.getLong("pId"));
        sessions.put(sid, o("memberId", m.getLong("pId"), "staffId", staffId, "create", now()));
        return sid;
    }

    private JSONObject member(Req r) throws JSONException {
        JSONObject s = sessions.get(r.s("sid", ""));
        if (s == null) throw new Fail(401, "session expired");
        return members.get(s.getLong("memberId"));
    }

    private JSONObject optMember(Req r) throws JSONException {
        return r.has("sid") ? member(r) : null;
    }

    private JSONObject byEmail(String email) throws JSONException {
        if (email.isEmpty()) return null;
        for (JSONObject m : members.values()) if (email.equals(m.optString("email"))) return m;
        return null;
    }

    // --- catalogue -----------------------------------------------------------------------

    private Object brandList(Req r) throws JSONException {
        Double lat = r.d("latitude"), lng = r.d("longitude");
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject b : brands.values()) {
            if (!inGroup(b, r) || !matches(r.s("q"), b, null)) continue;
            JSONObject j = brandJson(b, null);
            if (lat != null && lng != null) {
                long best = Long.MAX_VALUE;
                for (JSONObject s : storesOf(b)) best = Math.min(best, distance(s, lat, lng));
                j.put("distance", best);
            }
            out.add(j);
        }
        if (lat != null && lng != null) out.sort(Comparator.comparingLong(j -> j.optLong("distance")));
        return data(new JSONArray(out));
    }

    private Object storeList(Req r) throws JSONException {
        JSONObject me = optMember(r);
        Double lat = r.d("latitude"), lng = r.d("longitude");
        Set<String> regions = r.has("region") ? new HashSet<>(List.of(r.s("region").split(","))) : null;
        // a parent region's code stands for all of its sub-regions
        for (JSONObject g : list(startup.opt("geo")))
            if (regions != null && regions.contains(g.optString("admin1")))
                for (JSONObject sub : list(g.opt("subs"))) regions.add(sub.getString("admin1"));
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject s : stores.values()) {
            JSONObject b = brand(s.getLong("brandId"));
            if (!inGroup(b, r) || !matches(r.s("q"), b, s)) continue;
            if (regions != null && !regions.contains(s.getJSONObject("location").optString("admin1"))) continue;
            JSONObject j = copy(s).put("brand", brandJson(b, me));
            if (lat != null && lng != null) j.put("distance", distance(s, lat, lng));
            out.add(j);
        }
        if (lat != null && lng != null) out.sort(Comparator.comparingLong(j -> j.optLong("distance")));
        return data(new JSONArray(out));
    }

    private Object stationList() throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject st : stations.values()) {
            JSONObject s = store(st.getLong("storeId"));
            out.put(copy(st).put("location", s.getJSONObject("location")).put("brand", brandJson(brand(st.getLong("brandId")), null)));
        }
        return data(out);
    }

    private Object rewardDetail(Req r, long id) throws JSONException {
        JSONObject rw = rewards.get(id);
        if (rw == null) throw new Fail(404, "no such reward");
        return data(copy(rw).put("brand", brandJson(brand(rw.getLong("brandId")), optMember(r))));
    }

    private Object menu(Req r, long storeId) throws JSONException {
        JSONObject s = store(storeId);
        JSONArray cats = new JSONArray();
        for (JSONObject c : list(menus.get(storeId))) {
            if (r.b("available") && !c.optBoolean("published", true)) continue;
            JSONObject cat = copy(c).put("published", c.optBoolean("published", true));
            JSONArray groups = new JSONArray();
            for (JSONObject g : list(c.opt("groups"))) {
                JSONArray items = new JSONArray();
                for (JSONObject it : list(g.opt("items")))
                    if (!r.b("available") || it.optBoolean("published", true)) items.put(itemJson(it));
                groups.put(copy(g).put("items", items));
            }
            boolean main = false;
            for (JSONObject it : list(groups.length() > 0 ? groups.getJSONObject(0).get("items") : null))
                main |= it.optBoolean("published", true) && !it.getBoolean("soldOut");
            cats.put(cat.put("groups", groups).put("mainItemAvailable", main));
        }
        return data(copy(s).put("categories", cats).put("brand", brandJson(brand(s.getLong("brandId")), null)));
    }

    private boolean inGroup(JSONObject b, Req r) throws JSONException {
        String g = r.s("groupId", r.s("groudId"));
        if (g == null) return true;
        return contains(b.optJSONArray("groupIds"), g);
    }

    /** The search terms the app builds: words, a feature name, "tag:(a OR b)" and "creditcard:x". */
    private static boolean matches(String q, JSONObject b, JSONObject s) throws JSONException {
        if (q == null || q.isBlank()) return true;
        Matcher t = TAGS.matcher(q);
        if (t.find()) {
            boolean any = false;
            for (String tag : t.group(1).split(" OR ")) any |= contains(b.optJSONArray("tags"), tag.trim());
            if (!any) return false;
            q = t.replaceAll(" ");
        }
        Matcher c = CARD.matcher(q);
        if (c.find()) {
            if (!contains(b.optJSONArray("creditcards"), c.group(1))) return false;
            q = c.replaceAll(" ");
        }
        String hay = (b.optString("name") + " " + b.optString("subtitle") + " " + b.opt("tags") + " " + b.opt("features")
                + (s == null ? "" : " " + s.optString("name") + " " + s.opt("features") + " " + s.optJSONObject("location")))
                .toLowerCase(Locale.ENGLISH);
        for (String w : q.trim().split("\\s+")) if (!w.isEmpty() && !hay.contains(w.toLowerCase(Locale.ENGLISH))) return false;
        return true;
    }

    private static boolean contains(JSONArray a, String v) {
        for (int i = 0; a != null && i < a.length(); i++) if (a.optString(i).equalsIgnoreCase(v)) return true;
        return false;
    }

    private static long distance(JSONObject store, double lat, double lng) throws JSONException {
        JSONObject l = store.getJSONObject("location");
        double p1 = Math.toRadians(lat), p2 = Math.toRadians(l.getDouble("latitude"));
        double dp = p2 - p1, dl = Math.toRadians(l.getDouble("longitude") - lng);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return Math.round(6_371_000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
    }

    // --- loyalty -------------------------------------------------------------------------

    private Object membershipList(Req r) throws JSONException {
        JSONObject m = member(r);
        JSONArray out = new JSONArray();
        for (JSONObject ms : memberships) if (ms.getLong("memberId") == m.getLong("pId")) out.put(membershipJson(ms));
        return data(out);
    }

    private Object offerList(Req r) throws JSONException {
        JSONObject m = member(r);
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : offers.values()) if (mine(o, m) && active(o)) out.add(0, offerJson(o));
        return data(new JSONArray(out));
    }

    private Object history(Req r) throws JSONException {
        JSONObject m = member(r);
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject a : activities) if (mine(a, m)) out.add(0, activityJson(a));
        return data(new JSONArray(out));
    }

    private Object inbox(Req r) throws JSONException {
        JSONObject m = member(r);
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject msg : messages) {
            if (!mine(msg, m)) continue;
            JSONObject j = copy(msg).put("brand", copy(brand(msg.getLong("brandId"))));
            if (msg.has("offerId")) j.put("offer", offerJson(offers.get(msg.getString("offerId"))));
            out.add(0, j);
        }
        return data(new JSONArray(out));
    }

    private Object activity(Req r) throws JSONException {
        JSONObject m = member(r);
        switch (r.s("type", "")) {
            case "join": return join(r, m);
            case "checkin": return checkin(r, m);
            case "like": return like(r, m);
            case "refer": return refer(r, m);
            case "gift": return gift(r, m);
            case "redeem": return redeem(r, m);
            case "code": return code(r, m);
            default: throw new Fail(400, "unknown activity type");
        }
    }

    private Object join(Req r, JSONObject m) throws JSONException {
        JSONObject b = brand(r.l("brandId"));
        JSONObject ms = membership(m, b);
        if (ms == null) ms = createMembership(m, b, r.b("marketing"));
        return o("membership", membershipJson(ms));
    }

    private JSONObject createMembership(JSONObject m, JSONObject b, boolean marketing) throws JSONException {
        JSONObject ms = o("id", nextId(), "memberId", m.getLong("pId"), "brandId", b.getLong("id"), "points", 0, "checkins", 0,
                "create", now(), "liked", false, "surveyed", false, "surveyUrl", b.opt("surveyUrl"), "marketing", marketing);
        memberships.add(ms);
        addActivity(m, "join", b, null, 0);
        for (JSONObject c : list(b.opt("campaigns"))) {
            if (!"welcome".equals(c.optString("type"))) continue;
            JSONObject offer = newOffer(m, rewards.get(c.getLong("rewardId")), "welcome", c.optLong("expireDays"));
            addMessage(m, b, offer, "Welcome to " + b.getString("name"), "Your welcome gift is waiting: " + rewards.get(c.getLong("rewardId")).getString("name"));
        }
        return ms;
    }

    private Object checkin(Req r, JSONObject m) throws JSONException {
        JSONObject st = stations.get(r.s("deviceId", ""));
        if (st == null) throw new Fail(404, "unknown station");
        JSONObject b = brand(st.getLong("brandId"));
        JSONObject ms = membership(m, b);
        if (ms == null) ms = createMembership(m, b, r.b("marketing"));
        long points = st.optLong("points", b.optLong("checkinPoints"));
        ms.put("points", ms.getLong("points") + points).put("checkins", ms.getLong("checkins") + 1);
        JSONObject a = addActivity(m, "checkin", b, store(st.getLong("storeId")), points)
                .put("deviceId", st.getString("deviceId")).put("deviceType", r.s("deviceType", ""));
        return o("data", activityJson(a), "membership", membershipJson(ms));
    }

    private Object like(Req r, JSONObject m) throws JSONException {
        JSONObject b = brand(r.l("brandId"));
        JSONObject ms = membership(m, b);
        if (ms == null) throw new Fail(403, "not a member of this brand");
        if (ms.optBoolean("liked")) throw new Fail(403, "already liked");
        long points = b.optLong("likePoints");
        ms.put("liked", true).put("points", ms.getLong("points") + points);
        return data(activityJson(addActivity(m, "like", b, null, points).put("fbId", r.s("fbId", ""))));
    }

    private Object refer(Req r, JSONObject m) throws JSONException {
        JSONObject b = brand(r.l("brandId"));
        String code = null;
        for (Map.Entry<String, JSONObject> e : codes.entrySet())
            if ("refer".equals(e.getValue().optString("kind")) && mine(e.getValue(), m) && e.getValue().getLong("brandId") == b.getLong("id"))
                code = e.getKey();
        if (code == null) {
            code = shortCode();
            codes.put(code, o("kind", "refer", "memberId", m.getLong("pId"), "brandId", b.getLong("id")));
        }
        return data(o("link", base + "/gift/" + code, "code", code, "brandId", b.getLong("id")));
    }

    private Object gift(Req r, JSONObject m) throws JSONException {
        JSONObject rw;
        long points = 0;
        if (r.has("offerId")) {
            JSONObject o = myOffer(m, r.s("offerId"));
            if (!active(o)) throw new Fail(403, "offer is used or expired");
            o.put("used", true).put("gifted", true);
            rw = rewards.get(o.getLong("rewardId"));
        } else {
            rw = rewards.get(r.l("rewardId"));
            if (rw == null) throw new Fail(404, "no such reward");
            points = take(m, rw);
        }
        JSONObject b = brand(rw.getLong("brandId"));
        String code = shortCode();
        codes.put(code, o("kind", "gift", "memberId", m.getLong("pId"), "brandId", b.getLong("id"), "rewardId", rw.getLong("id"),
                "expireDays", giftDays));
        addActivity(m, "gift", b, null, -points).put("rewardId", rw.getLong("id")).put("code", code);
        return data(o("link", base + "/gift/" + code, "code", code, "brandId", b.getLong("id"), "rewardId", rw.getLong("id")));
    }

    private Object redeem(Req r, JSONObject m) throws JSONException {
        JSONObject rw, offer = null;
        long points = 0;
        if (r.has("offerId")) {
            offer = myOffer(m, r.s("offerId"));
            if (!active(offer)) throw new Fail(403, "offer is used or expired");
            rw = rewards.get(offer.getLong("rewardId"));
        } else {
            rw = rewards.get(r.l("rewardId"));
            if (rw == null) throw new Fail(404, "no such reward");
        }
        if (rw.optLong("quota") > 0 && rw.optLong("redemptions") >= rw.optLong("quota")) throw new Fail(403, "reward is fully redeemed");
        if (offer != null) offer.put("used", true);
        else points = take(m, rw);
        rw.put("redemptions", rw.optLong("redemptions") + 1);
        JSONObject st = stations.get(r.s("deviceId", ""));
        JSONObject store = r.has("storeId") ? stores.get(r.l("storeId")) : st == null ? null : stores.get(st.getLong("storeId"));
        JSONObject a = addActivity(m, "redeem", brand(rw.getLong("brandId")), store, -points)
                .put("rewardId", rw.getLong("id")).put("code", shortCode().toUpperCase(Locale.ENGLISH));
        if (offer != null) a.put("offerId", offer.getString("id"));
        if (st != null) a.put("deviceId", st.getString("deviceId"));
        return data(activityJson(a));
    }

    /** Takes the reward's cost from the member's points at its brand; 403 when they can't pay. */
    private long take(JSONObject m, JSONObject rw) throws JSONException {
        JSONObject ms = membership(m, brand(rw.getLong("brandId")));
        long cost = rw.optLong("cost");
        if (ms == null) throw new Fail(403, "not a member of this brand");
        if (ms.getLong("points") < cost) throw new Fail(403, "not enough points");
        ms.put("points", ms.getLong("points") - cost);
        return cost;
    }

    private Object code(Req r, JSONObject m) throws JSONException {
        String key = lower(r.s("code"));
        JSONObject c = codes.get(key);
        if (c == null) throw new Fail(404, "invalid code");
        String kind = c.getString("kind");
        if (mine(c, m)) throw new Fail(403, "this is your own code");
        if (!usedCodes.add("gift".equals(kind) ? key : key + "|" + m.getLong("pId"))) throw new Fail(403, "code already used");
        JSONObject b = brand(c.getLong("brandId"));
        JSONObject ms = membership(m, b);
        if (ms == null) ms = createMembership(m, b, false);
        ms.put("points", ms.getLong("points") + c.optLong("points"));
        JSONObject out = o("brandId", b.getLong("id"), "rewardId", c.optLong("rewardId"));
        JSONObject a = addActivity(m, "code", b, null, c.optLong("points")).put("code", key);
        if (c.has("rewardId")) {
            JSONObject rw = rewards.get(c.getLong("rewardId"));
            JSONObject offer = newOffer(m, rw, kind, c.optLong("expireDays"));
            a.put("rewardId", rw.getLong("id"));
            out.put("offerId", offer.getString("id"));
            addMessage(m, b, offer, b.getString("name"), "Unlocked: " + rw.getString("name"));
        }
        return data(out);
    }

    private JSONObject membership(JSONObject m, JSONObject b) throws JSONException {
        for (JSONObject ms : memberships)
            if (ms.getLong("memberId") == m.getLong("pId") && ms.getLong("brandId") == b.getLong("id")) return ms;
        return null;
    }

    private JSONObject newOffer(JSONObject m, JSONObject rw, String type, long expireDays) throws JSONException {
        String id = String.valueOf(nextId());
        JSONObject o = o("id", id, "type", type, "memberId", m.getLong("pId"), "brandId", rw.getLong("brandId"),
                "rewardId", rw.getLong("id"), "used", false, "create", now());
        if (expireDays > 0) o.put("expire", now() + expireDays * 86_400_000L);
        offers.put(id, o);
        return o;
    }

    private JSONObject myOffer(JSONObject m, String id) throws JSONException {
        JSONObject o = offers.get(id);
        if (o == null || !mine(o, m)) throw new Fail(404, "no such offer");
        return o;
    }

    private static boolean active(JSONObject o) throws JSONException {
        return !o.optBoolean("used") && (!o.has("expire") || o.getLong("expire") > now());
    }

    private JSONObject addActivity(JSONObject m, String type, JSONObject b, JSONObject store, long points) throws JSONException {
        JSONObject a = o("id", nextId(), "type", type, "memberId", m.getLong("pId"), "points", points, "create", now());
        if (b != null) a.put("brandId", b.getLong("id"));
        if (store != null) a.put("storeId", store.getLong("id"));
        activities.add(a);
        return a;
    }

    private void addMessage(JSONObject m, JSONObject b, JSONObject offer, String title, String text) throws JSONException {
        messages.add(o("id", nextId(), "memberId", m.getLong("pId"), "brandId", b.getLong("id"), "offerId", offer.getString("id"),
                "title", title, "body", text, "mime", "text/plain", "create", now(), "deliveryDate", now(),
                "action", o("action", "offer", "url", "offer/" + offer.getString("id"), "msg", text)));
    }

    private Object cardToken(Req r) throws JSONException {
        JSONObject m = member(r);
        String token = r.s("token", "");
        if (token.isEmpty()) throw new Fail(400, "token is required");
        for (JSONObject c : cards) if (mine(c, m) && token.equals(c.getString("token"))) return data(c);
        JSONObject c = o("id", nextId(), "memberId", m.getLong("pId"), "token", token, "type", r.s("type", ""),
                "groupId", r.s("groupId", ""), "create", now());
        cards.add(c);
        return data(c);
    }

    // --- queues --------------------------------------------------------------------------

    private Object queueList(Req r) throws JSONException {
        long storeId = store(r.l("storeId")).getLong("id");
        JSONArray out = new JSONArray();
        for (JSONObject q : queues.values()) if (q.getLong("storeId") == storeId) out.put(queueJson(q));
        return data(out);
    }

    private Object myTickets(Req r) throws JSONException {
        JSONObject m = member(r);
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject t : new ArrayList<>(tickets.values())) {
            advance(queues.get(t.getString("queueId")));
            if (mine(t, m) && waiting(t)) out.add(0, ticketJson(t, r.s("fields", "")));
        }
        return data(new JSONArray(out));
    }

    private Object takeTicket(Req r) throws JSONException {
        JSONObject m = member(r);
        JSONObject s = store(r.l("storeId"));
        long seats = r.l("seats");
        JSONObject q = null;
        for (JSONObject c : queues.values())
            if (c.getLong("storeId") == s.getLong("id") && c.optBoolean("active") && c.optBoolean("onlineService")
                    && seats >= c.getLong("min") && seats <= c.getLong("max")) q = c;
        if (q == null) throw new Fail(403, "no open queue for " + seats + " seats");
        advance(q);
        for (JSONObject t : tickets.values())
            if (mine(t, m) && waiting(t) && t.getString("queueId").equals(q.getString("id"))) return data(ticketJson(t, "brand,store"));
        long n = q.optLong("last", q.getLong("current")) + 1;
        long due = Math.max(now(), q.optLong("lastDue")) + q.getLong("callEvery");
        q.put("last", n).put("lastDue", due);
        String id = "T" + nextId();
        String number = q.getString("prefix") + (n % q.getLong("range"));
        JSONObject t = o("id", id, "queueId", q.getString("id"), "storeId", s.getLong("id"), "memberId", m.getLong("pId"),
                "seq", n, "number", number, "display", number, "seat", seats, "status", "waiting", "create", now(), "update", now(), "due", due);
        tickets.put(id, t);
        return data(ticketJson(t, "brand,store"));
    }

    private Object updateTicket(Req r, String id) throws JSONException {
        JSONObject m = member(r);
        JSONObject t = tickets.get(id);
        if (t == null || !mine(t, m)) throw new Fail(404, "no such ticket");
        if (!"cancel".equals(r.s("action"))) throw new Fail(400, "unknown action");
        advance(queues.get(t.getString("queueId")));
        if (!waiting(t)) throw new Fail(409, "ticket is " + t.getString("status"));
        t.put("status", "cancelled").put("update", now());
        return data(ticketJson(t, ""));
    }

    /** Calls the queue: each ticket is called when its turn comes (one per callEvery ms), and leaves one turn later. */
    private void advance(JSONObject q) throws JSONException {
        long now = now(), every = q.getLong("callEvery");
        for (JSONObject t : tickets.values()) {
            if (!t.getString("queueId").equals(q.getString("id")) || !waiting(t)) continue;
            long due = t.getLong("due");
            if (due + every <= now) t.put("status", "done").put("update", due + every);
            else if (due <= now && "waiting".equals(t.getString("status"))) t.put("status", "calling").put("update", due);
            if (due <= now) q.put("current", Math.max(q.getLong("current"), t.getLong("seq")));
        }
    }

    private JSONObject queueJson(JSONObject q) throws JSONException {
        advance(q);
        JSONObject j = copy(q);
        j.remove("callEvery");
        j.remove("lastDue");
        JSONArray ts = new JSONArray();
        for (JSONObject t : tickets.values())
            if (t.getString("queueId").equals(q.getString("id")) && waiting(t)) ts.put(ticketJson(t, ""));
        return j.put("tickets", ts);
    }

    private JSONObject ticketJson(JSONObject t, String fields) throws JSONException {
        JSONObject q = queues.get(t.getString("queueId"));
        long waiting = 0;
        for (JSONObject o : tickets.values())
            if (o.getString("queueId").equals(q.getString("id")) && "waiting".equals(o.getString("status"))) waiting++;
        JSONObject j = copy(t);
        j.remove("due");
        j.put("meta", o("id", q.getString("id"), "queueId", q.getString("id"), "queuePrefix", q.getString("prefix"),
                "queueCurrent", q.getLong("current"), "queueLast", q.optLong("last", q.getLong("current")), "queueTickets", waiting));
        JSONObject s = store(t.getLong("storeId")), b = brand(s.getLong("brandId"));
        JSONObject ms = membership(members.get(t.getLong("memberId")), b);
        if (fields.contains("brand")) j.put("brand", copy(b));
        if (fields.contains("store")) j.put("store", copy(s));
        if (fields.contains("member") && ms != null) j.put("member", copy(ms));
        return j;
    }

    private static boolean waiting(JSONObject t) throws JSONException {
        String s = t.getString("status");
        return s.equals("waiting") || s.equals("calling");
    }

    // --- orders --------------------------------------------------------------------------

    private Object orderList(Req r) throws JSONException {
        JSONObject m = member(r);
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : orders.values()) if (mine(o, m) && !o.optBoolean("deleted")) out.add(0, orderJson(o));
        return data(new JSONArray(out));
    }

    private Object placeOrder(Req r, String id) throws JSONException {
        JSONObject m = member(r);
        JSONObject order = id == null ? null : orders.get(id);
        if (id != null && (order == null || !mine(order, m) || order.optBoolean("deleted"))) throw new Fail(404, "no such order");
        if (r.json == null) throw new Fail(400, "a JSON body is expected");
        JSONObject s = store(r.json.optLong("storeId"));
        if (!contains(s.optJSONArray("features"), "preorder")) throw new Fail(403, "this store takes no orders");
        JSONArray lines = new JSONArray();
        double total = 0;
        boolean takeout = false;
        for (JSONObject e : list(r.json.opt("items"))) {
            JSONObject line = orderLine(s.getLong("id"), e);
            total += line.getDouble("total");
            takeout |= line.getBoolean("takeout");
            lines.put(line);
        }
        if (lines.length() == 0) throw new Fail(400, "the order has no items");
        if (order == null) {
            order = o("id", String.valueOf(nextId()), "memberId", m.getLong("pId"), "create", now(),
                    "expire", now() + orderMinutes * 60_000L, "status", "pending");
            orders.put(order.getString("id"), order);
        }
        order.put("storeId", s.getLong("id")).put("brandId", s.getLong("brandId")).put("orderItems", lines)
                .put("total", total).put("grandTotal", String.format(Locale.ENGLISH, "%.2f", total)).put("takeout", takeout)
                .put("update", now()).put("qrcodeUrl", base + "/img/qr-" + order.getString("id") + ".png");
        return data(orderJson(order));
    }

    /** Prices one cart line from the store's menu; "no need" entries (no id) are skipped. */
    private JSONObject orderLine(long storeId, JSONObject e) throws JSONException {
        List<String> ids = new ArrayList<>(), groupIds = new ArrayList<>();
        for (int i = 0; e.optJSONArray("itemIds") != null && i < e.getJSONArray("itemIds").length(); i++) ids.add(e.getJSONArray("itemIds").optString(i));
        if (ids.isEmpty()) for (JSONObject it : list(e.opt("items"))) ids.add(it.optBoolean("noNeedItem") ? "" : it.optString("id"));
        JSONArray items = new JSONArray(), groups = new JSONArray();
        double total = 0;
        boolean takeout = e.optBoolean("takeout");
        for (String itemId : ids) {
            if (itemId.isEmpty() || itemId.equals("null")) continue;
            JSONObject[] found = findItem(storeId, itemId);
            if (found == null) throw new Fail(400, "unknown item " + itemId);
            JSONObject item = itemJson(found[1]);
            if (item.getBoolean("soldOut")) throw new Fail(409, item.getString("name") + " is sold out");
            total += item.optDouble("price", 0);
            takeout |= item.optBoolean("takeout");
            items.put(item);
            JSONObject g = copy(found[0]);
            g.remove("items");
            groups.put(g);
            groupIds.add(g.getString("id"));
        }
        return o("categoryId", e.optString("categoryId"), "items", items, "groups", groups, "itemIds", new JSONArray(ids),
                "groupIds", new JSONArray(groupIds), "discount", 0, "total", total, "takeout", takeout);
    }

    private JSONObject[] findItem(long storeId, String itemId) throws JSONException {
        for (JSONObject c : list(menus.get(storeId)))
            for (JSONObject g : list(c.opt("groups")))
                for (JSONObject it : list(g.opt("items"))) if (itemId.equals(it.getString("id"))) return new JSONObject[] {g, it};
        return null;
    }

    private Object deleteOrder(Req r, String id) throws JSONException {
        JSONObject m = member(r);
        JSONObject order = orders.get(id);
        if (order == null || !mine(order, m) || order.optBoolean("deleted")) throw new Fail(404, "no such order");
        order.put("deleted", true).put("status", "cancelled").put("update", now());
        return data(orderJson(order));
    }

    private JSONObject orderJson(JSONObject order) throws JSONException {
        JSONObject j = copy(order);
        j.remove("deleted");
        return j.put("store", copy(store(order.getLong("storeId"))));
    }

    private static JSONObject itemJson(JSONObject it) throws JSONException {
        return copy(it).put("soldOut", it.optLong("inventory", -1) == 0).put("published", it.optBoolean("published", true));
    }

    // --- push, status, Google login, terms -------------------------------------------------

    private Object pushRegister(Req r) throws JSONException {
        String device = r.s("deviceId", "");
        if (device.isEmpty()) throw new Fail(400, "deviceId is required");
        String method = r.s("method", "gcm");
        JSONObject d = o("deviceId", device, "app", r.s("app", ""), "method", method, "user", r.s("user", ""),
                "group", r.s("group", ""), "token", "channel".equals(method) ? token() : r.s("token", ""), "update", now());
        JSONObject old = devices.put(device + "|" + method, d);
        if (!"channel".equals(method)) return data(d);
        if (old != null) channels.remove(old.getString("token"));
        channels.put(d.getString("token"), new ArrayList<>());
        notifyAll();
        return o("token", d.getString("token"), "data", d);
    }

    /** Long poll of a channel: 200 with the next message, 204 when none came in time, 410 once replaced. */
    private Object channel(Req r) {
        String token = r.s("token", "");
        long end = now() + 20_000;
        while (channels.containsKey(token) && channels.get(token).isEmpty() && now() < end) {
            try {
                wait(end - now());
            } catch (InterruptedException e) {
                break;
            }
        }
        List<String> q = channels.get(token);
        if (q == null) return new Reply(410, "");
        if (q.isEmpty()) return new Reply(204, "");
        Reply reply = new Reply(200, q.remove(0));
        reply.type = "text/plain; charset=utf-8";
        return reply;
    }

    /** Queues a message on the open channels of a device group; returns how many it reached. */
    int push(String group, String message) throws JSONException {
        int n = 0;
        for (JSONObject d : devices.values()) {
            if ("channel".equals(d.getString("method")) && group.equals(d.getString("group"))) {
                channels.get(d.getString("token")).add(message);
                n++;
            }
        }
        notifyAll();
        return n;
    }

    String lastReport(String deviceId) throws JSONException {
        String out = null;
        for (JSONObject s : reports) if (s.getString("deviceId").equals(deviceId)) out = s.getString("exception");
        return out;
    }

    private Object status(Req r) throws JSONException {
        JSONObject s = o("id", nextId(), "deviceId", r.s("deviceId", ""), "status", r.s("status", ""),
                "exception", r.s("exception", ""), "create", now());
        reports.add(s);
        System.out.println("STATUS from " + s.getString("deviceId") + ": " + s.getString("status") + " "
                + s.getString("exception").split("\n")[0]);
        return data(o("id", s.getLong("id")));
    }

    private Object googleCookie(Req r) throws JSONException {
        String auth = r.s("auth", "");
        if (auth.isEmpty()) throw new Fail(401, "auth token is required");
        String cookie = token();
        googleCookies.put(cookie, auth);
        Reply reply = new Reply(302, "");
        reply.headers.put("Location", r.s("continue", "/"));
        reply.headers.put("Set-Cookie", "SACSID=" + cookie + "; Path=/; HttpOnly");
        return reply;
    }

    private Object googleLogin(Req r) throws JSONException {
        String auth = googleCookies.get(r.cookies.getOrDefault("SACSID", r.cookies.getOrDefault("ACSID", "")));
        if (auth == null || !"google".equals(r.s("type"))) throw new Fail(401, "not signed in with Google");
        JSONObject m = null;
        for (JSONObject c : members.values()) if (auth.equals(c.optString("googleAuth"))) m = c;
        if (m == null) m = newMember().put("googleAuth", auth).put("verified", true);
        return o("sessionId", newSession(m, null), "memberId", m.getLong("pId"), "admin", m.has("vendor"));
    }

    /** The stamp card page: a member at a store of a brand with stamp points gets one stamp per stampWindow (ms); it links back to the brand. */
    private Object stampPage(Req r) throws JSONException {
        JSONObject m = member(r);
        String body = "<p>Check in at a store to collect a stamp.</p>";
        if (r.has("store")) {
            JSONObject s = store(r.l("store")), b = brand(s.getLong("brandId")), ms = membership(m, b);
            long last = Long.MIN_VALUE / 2, points = b.optLong("stampPoints");
            for (JSONObject a : activities)
                if (mine(a, m) && "stamp".equals(a.getString("type")) && a.getLong("brandId") == b.getLong("id")) last = a.getLong("create");
            if (ms == null || points < 1) body = "<p>No stamp card here.</p>";
            else if (now() - last < b.optLong("stampWindow")) body = "<p>Already stamped, come back later.</p>";
            else {
                ms.put("points", ms.getLong("points") + points);
                JSONObject a = addActivity(m, "stamp", b, s, points).put("code", shortCode().toUpperCase(Locale.ENGLISH));
                body = "<p>Stamp " + a.getString("code") + ": +" + points + " points</p>";
            }
            body += "<p><a href=\"" + base + "/brand/" + b.getLong("id") + "\">Back</a></p>";
        }
        Reply reply = new Reply(200, "<html><body><h1>Stamp card</h1>" + body + "</body></html>");
        reply.type = "text/html; charset=utf-8";
        return reply;
    }

    /** The page behind a shared gift or referral link: the code the friend enters in the app. */
    private Object giftPage(String code) throws JSONException {
        JSONObject c = codes.get(lower(code));
        if (c == null || "promo".equals(c.getString("kind"))) throw new Fail(404, "no such gift");
        String what = c.has("rewardId") ? "get " + rewards.get(c.getLong("rewardId")).getString("name") + " at " : "join ";
        Reply reply = new Reply(200, "<html><body><h1>A gift for you</h1><p>Enter the code <b>" + lower(code)
                + "</b> in the app to " + what + brand(c.getLong("brandId")).getString("name") + ".</p></body></html>");
        reply.type = "text/html; charset=utf-8";
        return reply;
    }

    /** A placeholder PNG of one colour per name; qr-<orderId> is a QR code of the order's id. */
    private Object image(String name) throws Exception {
        BitMatrix qr = null;
        if (name.startsWith("qr-")) {
            if (!orders.containsKey(name.substring(3))) throw new Fail(404, "no such order");
            qr = new QRCodeWriter().encode(name.substring(3), BarcodeFormat.QR_CODE, 240, 240);
        }
        int size = qr == null ? 64 : qr.getWidth(), colour = Color.HSBtoRGB((name.hashCode() & 0xffff) / 65536f, 0.6f, 0.9f);
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < size; x++)
            for (int y = 0; y < size; y++) img.setRGB(x, y, qr == null ? colour : qr.get(x, y) ? 0 : 0xffffff);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        Reply reply = new Reply(200, png.toByteArray());
        reply.type = "image/png";
        return reply;
    }

    private Object termsPage() throws JSONException {
        Reply reply = new Reply(200, "<html><body><h1>Terms and Conditions</h1><p>"
                + terms.replace("&", "&amp;").replace("<", "&lt;") + "</p></body></html>");
        reply.type = "text/html; charset=utf-8";
        return reply;
    }

    // --- JSON shapes the app's data classes read ------------------------------------------

    private JSONObject profileJson(JSONObject m) throws JSONException {
        JSONObject j = copy(m);
        for (String k : new String[] {"password", "verified", "vendor", "resetToken", "resetRequested", "googleAuth"}) j.remove(k);
        JSONArray ms = new JSONArray();
        for (JSONObject x : memberships) if (x.getLong("memberId") == m.getLong("pId")) ms.put(membershipJson(x));
        // the latest membership (whose brand's ads head the member's store list)
        if (ms.length() > 0) j.put("membership", ms.getJSONObject(ms.length() - 1));
        return j.put("name", (m.optString("firstName") + " " + m.optString("lastName")).trim()).put("memberships", ms);
    }

    private JSONObject membershipJson(JSONObject ms) throws JSONException {
        JSONObject m = members.get(ms.getLong("memberId"));
        JSONObject b = brand(ms.getLong("brandId"));
        return copy(ms).put("brand", brandJson(b, m)).put("offers", offersOf(b, m));
    }

    /**
     * A brand with its stores and rewards; its offers are the member's open offers there, then its
     * public rewards as offers without an id (bought with points, valid until the reward ends).
     */
    private JSONObject brandJson(JSONObject b, JSONObject m) throws JSONException {
        JSONObject j = copy(b);
        j.remove("likePoints");
        j.remove("groupIds");
        JSONArray st = new JSONArray(), rw = new JSONArray(), of = offersOf(b, m);
        for (JSONObject s : storesOf(b)) st.put(copy(s));
        for (JSONObject r : rewards.values()) {
            if (r.getLong("brandId") != b.getLong("id")) continue;
            rw.put(copy(r));
            if ("public".equals(r.optString("type")) && r.optBoolean("published", true))
                of.put(o("type", "public", "brandId", b.getLong("id"), "rewardId", r.getLong("id"), "used", false,
                        "expire", r.opt("end"), "reward", copy(r)));
        }
        return j.put("stores", st).put("rewards", rw).put("offers", of);
    }

    /** The member's open offers at a brand (none without a member). */
    private JSONArray offersOf(JSONObject b, JSONObject m) throws JSONException {
        JSONArray of = new JSONArray();
        if (m != null)
            for (JSONObject o : offers.values()) if (mine(o, m) && active(o) && o.getLong("brandId") == b.getLong("id")) of.put(offerJson(o));
        return of;
    }

    private JSONObject offerJson(JSONObject o) throws JSONException {
        JSONObject rw = rewards.get(o.getLong("rewardId"));
        return copy(o).put("reward", copy(rw)).put("brand", brandJson(brand(o.getLong("brandId")), null));
    }

    private JSONObject activityJson(JSONObject a) throws JSONException {
        JSONObject j = copy(a);
        if (a.has("brandId")) j.put("brand", copy(brand(a.getLong("brandId"))));
        if (a.has("rewardId")) j.put("reward", copy(rewards.get(a.getLong("rewardId"))));
        if (a.has("storeId")) j.put("location", store(a.getLong("storeId")).getJSONObject("location"));
        return j;
    }

    // --- helpers ---------------------------------------------------------------------------

    private JSONObject brand(long id) throws JSONException {
        JSONObject b = brands.get(id);
        if (b == null) throw new Fail(404, "no such brand");
        return b;
    }

    private JSONObject store(long id) throws JSONException {
        JSONObject s = stores.get(id);
        if (s == null) throw new Fail(404, "no such store");
        return s;
    }

    private List<JSONObject> storesOf(JSONObject b) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject s : stores.values()) if (s.getLong("brandId") == b.getLong("id")) out.add(s);
        return out;
    }

    private static boolean mine(JSONObject record, JSONObject m) throws JSONException {
        return record.optLong("memberId") == m.getLong("pId");
    }

    private static Matcher match(String regex, String path) {
        Matcher x = Pattern.compile(regex).matcher(path);
        return x.matches() ? x : null;
    }

    private static List<JSONObject> list(Object array) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        if (array instanceof JSONArray) for (int i = 0; i < ((JSONArray) array).length(); i++) out.add(((JSONArray) array).getJSONObject(i));
        return out;
    }

    private static JSONObject data(Object value) throws JSONException {
        return o("data", value);
    }

    static JSONObject o(Object... kv) throws JSONException {
        JSONObject j = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1]);
        return j;
    }

    private static JSONObject copy(JSONObject j) throws JSONException {
        return new JSONObject(j.toString());
    }

    private static String lower(String s) {
        return s == null ? "" : s.trim().toLowerCase(Locale.ENGLISH);
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private long nextId() {
        return ++seq;
    }

    private String token() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; i++) sb.append(Character.forDigit(random.nextInt(16), 16));
        return sb.toString();
    }

    private String shortCode() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) sb.append("abcdefghjkmnpqrstuvwxyz23456789".charAt(random.nextInt(31)));
        return sb.toString();
    }
}
