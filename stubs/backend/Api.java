// Replacement for the app's server: the surveyanalytics.welnebex.* methods, answered from the state held in memory.
package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The API methods. Every call runs under the lock of this object; {@link #state} is seed.json plus what the calls stored. */
final class Api {
    static final String PREFIX = "surveyanalytics.welnebex.";
    /** Kept in state, never sent: server-side keys stripped from panels and badges. */
    private static final String[] HIDDEN = {"public", "primary", "invitationCode", "surveys"};
    final JSONObject state;

    Api(String seed) throws JSONException {
        state = new JSONObject(seed);
        for (String k : new String[] {"answers", "partials", "starts", "invites", "usage", "pushIds", "redemptions"})
            state.put(k, new JSONArray());
        state.put("calls", new JSONObject());
        for (JSONObject s : list(state, "surveys"))
            for (JSONObject sec : list(s, "sections"))
                for (JSONObject q : list(sec, "questions")) numberAnswers(q);
        for (JSONObject p : list(state, "profileQuestions")) numberAnswers(p);
    }

    /** Plain-string answers in the seed become {id: ownerID*100+n, text}. */
    private static void numberAnswers(JSONObject q) throws JSONException {
        JSONArray a = q.optJSONArray("answers");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) a.put(i, o = new JSONObject().put("text", a.getString(i)));
            if (!o.has("id")) o.put("id", q.getLong("id") * 100 + i + 1);
        }
    }

    /** Refusal carrying the status code and the message the app shows. */
    static final class Refusal extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;
        Refusal(int code, String message) { super(message); this.code = code; }
    }

    private static Refusal no(String message) { return new Refusal(500, message); }

    /** Answers one POST to /a/api/&lt;method&gt; with the {status, response} envelope. */
    synchronized String call(String method, String body) throws JSONException {
        JSONObject b;
        try { b = body == null || body.trim().isEmpty() ? new JSONObject() : new JSONObject(body); }
        catch (JSONException e) { b = new JSONObject().put("unparsed", body); }
        JSONArray log = state.getJSONObject("calls").optJSONArray(method);
        if (log == null) state.getJSONObject("calls").put(method, log = new JSONArray());
        log.put(b);
        int code = 200;
        String message = "OK";
        JSONObject response;
        try {
            response = dispatch(method.startsWith(PREFIX) ? method.substring(PREFIX.length()) : method, b);
        } catch (Refusal r) {
            code = r.code;
            message = r.getMessage();
            response = new JSONObject();
        }
        return new JSONObject().put("status", new JSONObject().put("code", code).put("method", method).put("message", message))
                .put("response", response).toString();
    }

    private JSONObject dispatch(String m, JSONObject b) throws JSONException, Refusal {
        if (m.equals("login")) return login(b);
        if (m.equals("register")) return register(b);
        // the licence server's stand-in: it refuses every panel, so the app keeps its built-in modules
        if (m.equals("licenseInfo")) throw new Refusal(403, "No module licence is held for this panel.");
        JSONObject me = find(list(state, "members"), "id", b.opt("panelMemberID"));
        if (me == null) throw no("Unknown panel member.");
        JSONObject r = new JSONObject();
        switch (m) {
            case "surveys": r.put("surveys", available(me, null)).put("history", history(me)); break;
            case "surveysNear":
                if (!b.has("latitude") || !b.has("longitude")) throw no("Your location is needed for surveys near you.");
                r.put("surveys", available(me, b)).put("history", history(me)); break;
            case "start": survey(b); record("starts", me, b); break;
            case "submitPartial": survey(b); record("partials", me, b); break;
            case "submit": submit(me, b); break;
            case "chartsForSurvey": r.put("charts", charts(survey(b))); break;
            case "getPrimaryPanels": r.put("panels", panels(me, "primary")); break;
            case "panels": r.put("panels", panels(me, null)); break;
            case "getPublicPanels": r.put("panels", panels(me, "public")); break;
            case "joinPanel": joinPanel(me, b); break;
            case "getProfile": r.put("profile", profile(me)); break;
            case "postProfile": postProfile(me, b, r); break;
            case "updateMemberDetails":
                if (!b.has("defaultLanguage")) throw no("No language was given.");
                me.put("defaultLanguage", b.getInt("defaultLanguage"));
                r.put("defaultLanguage", me.getInt("defaultLanguage")); break;
            case "rewards": r.put("rewards", state.getJSONArray("rewards")); break;
            case "redeemReward": redeem(me, b); break;
            case "gameLinks": r.put("gameLinks", state.getJSONArray("gameLinks")); break;
            case "rss": {
                JSONObject rss = state.getJSONObject("rss");
                r.put("rssFeed", rss.getJSONArray("items")).put("rss", pick(rss, "title", "subtitle", "imageURL", "url")); break;
            }
            case "book": r.put("book", pick(state.getJSONObject("book"), "title", "subtitle", "imageURL", "url")); break;
            case "inviteFriends": {
                JSONArray to = b.optJSONArray("emailAddressValues");
                if (to == null || to.length() == 0) throw no("Nobody to invite.");
                record("invites", me, b);
                r.put("invited", to.length()); break;
            }
            case "getDiaryFeed": r.put("diaryFeeds", diary(me)); break;
            case "postDiaryFeed": postDiary(me, b); r.put("diaryFeeds", diary(me)); break;
            case "postDiaryFeedComment": {
                JSONObject note = find(list(state, "diary"), "id", b.opt("topicID"));
                if (note == null) throw no("This diary note no longer exists.");
                r.put("comments", comments(addComment(note, me, b))); break;
            }
            case "getComments": r.put("comments", comments(topicOrNote(b))); break;
            case "postComment": {
                JSONObject topic = find(list(state, "topics"), "id", b.opt("topicID"));
                if (topic == null) throw no("This topic no longer exists.");
                r.put("comments", comments(addComment(topic, me, b))); break;
            }
            case "getTopics": {
                JSONArray out = new JSONArray();
                for (JSONObject t : list(state, "topics"))
                    out.put(pick(t, "id", "discussionID", "title", "subtitle", "text", "creationDate")
                            .put("author", name(t.opt("authorID"))).put("comments", comments(t)));
                r.put("topics", out); break;
            }
            case "getDiscussions": {
                JSONArray out = new JSONArray();
                for (JSONObject d : list(state, "discussions")) {
                    int n = 0;
                    for (JSONObject t : list(state, "topics")) if (same(t.opt("discussionID"), d.opt("id"))) n++;
                    out.put(pick(d, "id", "name", "description", "creationDate").put("topicCount", n));
                }
                r.put("discussionsJSON", out); break;
            }
            case "userDefinedLocationSurvey": {
                JSONArray out = new JSONArray();
                for (JSONObject l : list(state, "locations")) if (!completed(me, l.opt("surveyID"))) out.put(l);
                r.put("locations", out); break;
            }
            case "startUserDefinedLocationSurvey": {
                JSONObject loc = null;
                for (JSONObject l : list(state, "locations"))
                    if (same(l.getJSONObject("place").opt("id"), b.opt("placeID")) && same(l.opt("locationSurveyID"), b.opt("locationSurveyID"))) loc = l;
                if (loc == null) throw no("Unknown location survey.");
                if (!contains(arr(me, "locationSurveys"), loc.opt("surveyID"))) arr(me, "locationSurveys").put(loc.get("surveyID"));
                r.put("surveyID", loc.get("surveyID")); break;
            }
            case "submitInternetUsage":
            case "submitAppUsage": record("usage", me, new JSONObject(b.toString()).put("method", PREFIX + m)); break;
            default: throw new Refusal(404, "Unknown method " + m);
        }
        // the member's points travel with every answer, so the app's header follows them
        return r.put("qPointValue", me.getInt("qPointValue"));
    }

    // ---- members

    private JSONObject login(JSONObject b) throws JSONException, Refusal {
        JSONObject me = byEmail(b.optString("emailAddress"));
        if (me == null || !me.getString("password").equals(b.optString("password")))
            throw no("The e-mail address or the password is not right.");
        return user(me);
    }

    /** A new member is stored; registering again with the same e-mail and password (the app's auto-login) returns that member. */
    private JSONObject register(JSONObject b) throws JSONException, Refusal {
        String email = b.optString("emailAddress").trim(), password = b.optString("password");
        if (email.isEmpty() || password.isEmpty()) throw no("An e-mail address and a password are needed.");
        JSONObject me = byEmail(email);
        if (me != null) {
            if (me.getString("password").equals(password)) return user(me);
            throw no("This e-mail address is already registered.");
        }
        long id = 0;
        for (JSONObject m : list(state, "members")) id = Math.max(id, m.getLong("id"));
        JSONArray panels = new JSONArray();
        for (JSONObject p : list(state, "panels")) if (p.optBoolean("primary")) panels.put(p.get("id"));
        JSONObject settings = state.getJSONObject("settings");
        me = new JSONObject().put("id", id + 1).put("firstname", b.optString("firstname")).put("lastname", b.optString("lastname"))
                .put("emailAddress", email).put("password", password).put("termsOfService", b.optInt("termsOfService"))
                .put("qPointValue", 0).put("needsProfileUpdate", true)
                .put("IdeaScaleTokenUrl", settings.getString("ideaScaleUrl") + Long.toHexString(Double.doubleToLongBits(Math.random())))
                .put("PassiveUpdateFrequency", settings.getInt("passiveUpdateFrequency")).put("panels", panels)
                .put("badges", new JSONArray()).put("locationSurveys", new JSONArray()).put("completed", new JSONArray())
                .put("profile", new JSONObject());
        state.getJSONArray("members").put(me);
        return user(me);
    }

    private static JSONObject user(JSONObject me) throws JSONException {
        JSONObject u = pick(me, "id", "firstname", "lastname", "emailAddress", "qPointValue", "needsProfileUpdate",
                "IdeaScaleTokenUrl", "PassiveUpdateFrequency", "defaultLanguage");
        return u.put("PASSIVE_UPDATE_FREQUENCY", me.getInt("PassiveUpdateFrequency"));
    }

    JSONObject byEmail(String email) throws JSONException {
        for (JSONObject m : list(state, "members")) if (m.getString("emailAddress").equalsIgnoreCase(email.trim())) return m;
        return null;
    }

    String name(Object memberId) throws JSONException {
        JSONObject m = find(list(state, "members"), "id", memberId);
        return m == null ? "A member" : m.getString("firstname") + " " + m.getString("lastname");
    }

    // ---- surveys

    private JSONObject survey(JSONObject b) throws JSONException, Refusal {
        JSONObject s = find(list(state, "surveys"), "id", b.opt("surveyID"));
        if (s == null) throw no("This survey is no longer available.");
        return s;
    }

    private static boolean completed(JSONObject me, Object surveyId) throws JSONException {
        for (JSONObject c : list(me, "completed")) if (same(c.opt("surveyID"), surveyId)) return true;
        return false;
    }

    /** Surveys the member has not finished; a location survey only once started there; near a point, only those with a place around it. */
    private JSONArray available(JSONObject me, JSONObject near) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject s : list(state, "surveys")) {
            Object id = s.get("id");
            if (completed(me, id)) continue;
            boolean atPlace = false;
            for (JSONObject l : list(state, "locations")) atPlace |= same(l.opt("surveyID"), id);
            if (atPlace && !contains(arr(me, "locationSurveys"), id)) continue;
            if (near != null) {
                boolean close = false;
                for (JSONObject n : list(state, "nearby"))
                    close |= same(n.opt("surveyID"), id) && metres(n.getDouble("latitude"), n.getDouble("longitude"),
                            near.getDouble("latitude"), near.getDouble("longitude")) <= n.getDouble("radius");
                if (!close) continue;
            }
            out.put(s);
        }
        return out;
    }

    private static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private JSONArray history(JSONObject me) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject c : list(me, "completed")) {
            JSONObject s = find(list(state, "surveys"), "id", c.opt("surveyID"));
            if (s != null) out.put(new JSONObject(s.toString()).put("completeTimestamp", c.getString("completeTimestamp")));
        }
        return out;
    }

    private void submit(JSONObject me, JSONObject b) throws JSONException, Refusal {
        JSONObject s = survey(b);
        if (completed(me, s.get("id"))) throw no("You have already completed this survey.");
        if (b.optJSONArray("responses") == null) throw no("The survey response has no answers.");
        record("answers", me, b);
        SimpleDateFormat f = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT-8")); // the app reads completion times as GMT-8
        arr(me, "completed").put(new JSONObject().put("surveyID", s.get("id")).put("completeTimestamp", f.format(new Date())));
        me.put("qPointValue", me.getInt("qPointValue") + s.optInt("qPointValue"));
    }

    /** One chart per question: how often each answer was chosen in the stored responses of the survey. */
    private JSONArray charts(JSONObject s) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject sec : list(s, "sections")) {
            if ("QTCELP".contains(sec.getString("type"))) continue;
            for (JSONObject q : list(sec, "questions")) {
                JSONArray bars = new JSONArray();
                int total = 0;
                for (JSONObject a : list(q, "answers")) {
                    int n = 0;
                    for (JSONObject ans : list(state, "answers"))
                        if (same(ans.opt("surveyID"), s.get("id")))
                            for (JSONObject r : list(ans, "responses"))
                                if (same(r.opt("questionID"), q.get("id")) && same(r.opt("answerID"), a.get("id"))) n++;
                    total += n;
                    bars.put(new JSONObject().put("answerID", a.get("id")).put("text", a.optString("text")).put("count", n));
                }
                out.put(new JSONObject().put("questionID", q.get("id")).put("title", q.optString("text")).put("total", total).put("answers", bars));
            }
        }
        return out;
    }

    // ---- panels, profile, rewards

    /** The member's panels (filter null or "primary"), or the public ones the member has not joined. */
    private JSONArray panels(JSONObject me, String filter) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject p : list(state, "panels")) {
            boolean mine = contains(arr(me, "panels"), p.get("id"));
            if ("public".equals(filter) ? p.optBoolean("public") && !mine : mine && (filter == null || p.optBoolean(filter)))
                out.put(strip(p));
        }
        return out;
    }

    private void joinPanel(JSONObject me, JSONObject b) throws JSONException, Refusal {
        String code = b.optString("rewardCode").trim();
        JSONObject p = null;
        if (b.has("panelID")) {
            p = find(list(state, "panels"), "id", b.opt("panelID"));
            if (p == null) throw no("This community no longer exists.");
            if (!p.optBoolean("public") && !code.equalsIgnoreCase(p.optString("invitationCode", "\0")))
                throw no("This community is open by invitation only.");
        } else {
            for (JSONObject q : list(state, "panels")) if (!code.isEmpty() && code.equalsIgnoreCase(q.optString("invitationCode"))) p = q;
            if (p == null) throw no("The invitation code is not valid.");
        }
        if (contains(arr(me, "panels"), p.get("id"))) throw no("You are already a member of " + p.getString("title") + ".");
        arr(me, "panels").put(p.get("id"));
    }

    private JSONArray profile(JSONObject me) throws JSONException {
        JSONArray out = new JSONArray();
        JSONObject values = me.getJSONObject("profile");
        for (JSONObject q : list(state, "profileQuestions")) {
            JSONObject p = pick(q, "id", "title", "type").put("answers", q.optJSONArray("answers") == null ? new JSONArray() : q.getJSONArray("answers"));
            if (values.has(q.getString("id"))) p.put("value", values.getString(q.getString("id")));
            out.put(p);
        }
        return out;
    }

    /** Stores the values (choices as their texts joined by ';', dates as yyyy-MM-dd); ids -1..-3 are the name and e-mail. */
    private void postProfile(JSONObject me, JSONObject b, JSONObject r) throws JSONException, Refusal {
        JSONArray rs = b.optJSONArray("responses");
        if (rs == null) throw no("No profile answers were sent.");
        for (int i = 0; i < rs.length(); i++) {
            JSONObject a = rs.getJSONObject(i);
            long id = a.getLong("profileID");
            String text = a.optString("text");
            if (id == -3 && !text.equalsIgnoreCase(me.getString("emailAddress")) && byEmail(text) != null)
                throw no("This e-mail address is already registered.");
            if (id < 0 && id >= -3) {
                me.put(new String[] {"firstname", "lastname", "emailAddress"}[(int) -id - 1], text);
                continue;
            }
            JSONObject q = find(list(state, "profileQuestions"), "id", id);
            if (q == null) throw no("Unknown profile question " + id + ".");
            if (a.has("answerID")) {
                JSONArray ids = a.optJSONArray("answerID");
                if (ids == null) ids = new JSONArray().put(a.get("answerID"));
                StringBuilder v = new StringBuilder();
                for (int k = 0; k < ids.length(); k++) {
                    JSONObject ans = find(list(q, "answers"), "id", ids.get(k));
                    if (ans != null) v.append(v.length() > 0 ? ";" : "").append(ans.getString("text"));
                }
                text = v.toString();
            } else if (q.getInt("type") == 30 && text.matches("\\d\\d-\\d\\d-\\d{4}")) {
                text = text.substring(6) + "-" + text.substring(0, 5); // MM-dd-yyyy to yyyy-MM-dd
            }
            me.getJSONObject("profile").put(String.valueOf(id), text);
        }
        me.put("needsProfileUpdate", false);
        r.put("needsProfileUpdate", false).put("firstname", me.get("firstname")).put("lastname", me.get("lastname"))
                .put("emailAddress", me.get("emailAddress"));
    }

    private void redeem(JSONObject me, JSONObject b) throws JSONException, Refusal {
        JSONObject reward = find(list(state, "rewards"), "id", b.optString("rewardID"));
        if (reward == null) throw no("This reward is no longer offered.");
        if (reward.getInt("itemCount") <= 0) throw no("This reward is out of stock.");
        int cost = reward.getInt("qPointValue"), points = me.getInt("qPointValue");
        if (points < cost) throw no("You need " + cost + " points for this reward; you have " + points + ".");
        me.put("qPointValue", points - cost);
        reward.put("itemCount", reward.getInt("itemCount") - 1);
        record("redemptions", me, b);
    }

    // ---- diary and forum

    private JSONArray diary(JSONObject me) throws JSONException {
        List<JSONObject> notes = list(state, "diary");
        JSONArray out = new JSONArray();
        for (int i = notes.size() - 1; i >= 0; i--) {
            JSONObject n = notes.get(i);
            if (!same(n.opt("authorID"), me.get("id"))) continue;
            String when = n.getString("creationDate");
            out.put(pick(n, "id", "title", "text").put("author", name(n.get("authorID"))).put("commentCount", arr(n, "comments").length())
                    .put("creationDate", when.substring(0, 10)).put("timePosted", when.substring(11, 16)).put("comments", comments(n)));
        }
        return out;
    }

    private void postDiary(JSONObject me, JSONObject b) throws JSONException, Refusal {
        String text = b.optString("feedContent").trim();
        if (text.isEmpty()) throw no("Please write something for your diary.");
        JSONObject note = pick(b, "title", "deviceID", "countryCode", "location", "latitude", "longitude", "accuracy")
                .put("id", nextId(list(state, "diary"))).put("authorID", me.get("id")).put("text", text)
                .put("creationDate", now()).put("comments", new JSONArray());
        state.getJSONArray("diary").put(note);
    }

    private JSONObject topicOrNote(JSONObject b) throws JSONException, Refusal {
        // forum topics and diary notes share this method and the key topicID; their ids do not overlap
        JSONObject t = find(list(state, "topics"), "id", b.opt("topicID"));
        if (t == null) t = find(list(state, "diary"), "id", b.opt("topicID"));
        if (t == null) throw no("This topic no longer exists.");
        return t;
    }

    private JSONObject addComment(JSONObject owner, JSONObject me, JSONObject b) throws JSONException, Refusal {
        String text = b.optString("text").trim();
        if (text.isEmpty()) throw no("Please enter a comment.");
        List<JSONObject> all = new ArrayList<>();
        for (JSONObject o : list(state, owner.has("discussionID") ? "topics" : "diary")) all.addAll(list(o, "comments"));
        JSONObject c = pick(b, "countryCode", "location", "latitude", "longitude", "accuracy")
                .put("id", nextId(all)).put("text", text).put("sourceID", me.get("id")).put("creationDate", now());
        arr(owner, "comments").put(c);
        return owner;
    }

    private JSONArray comments(JSONObject owner) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject c : list(owner, "comments"))
            out.put(pick(c, "id", "text", "sourceID", "creationDate").put("sourceName", name(c.opt("sourceID"))));
        return out;
    }

    // ---- helpers

    private void record(String key, JSONObject me, JSONObject b) throws JSONException {
        state.getJSONArray(key).put(new JSONObject(b.toString()).put("panelMemberID", me.get("id")).put("received", now()));
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss'.0'", Locale.US).format(new Date());
    }

    private static int nextId(List<JSONObject> items) {
        int max = 0;
        for (JSONObject o : items) max = Math.max(max, o.optInt("id"));
        return max + 1;
    }

    static List<JSONObject> list(JSONObject o, String key) {
        List<JSONObject> l = new ArrayList<>();
        JSONArray a = o.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) if (a.optJSONObject(i) != null) l.add(a.optJSONObject(i));
        return l;
    }

    static JSONArray arr(JSONObject o, String key) throws JSONException {
        if (o.optJSONArray(key) == null) o.put(key, new JSONArray());
        return o.getJSONArray(key);
    }

    static JSONObject find(List<JSONObject> l, String key, Object value) {
        for (JSONObject o : l) if (same(o.opt(key), value)) return o;
        return null;
    }

    private static boolean contains(JSONArray a, Object value) {
        for (int i = 0; i < a.length(); i++) if (same(a.opt(i), value)) return true;
        return false;
    }

    /** Ids compare by value: numbers as numbers (the app may send them as strings), else as text. */
    static boolean same(Object a, Object b) {
        if (a == null || b == null) return false;
        try { return Double.parseDouble(a.toString()) == Double.parseDouble(b.toString()); }
        catch (NumberFormatException e) { return a.toString().equals(b.toString()); }
    }

    static JSONObject pick(JSONObject o, String... keys) throws JSONException {
        JSONObject p = new JSONObject();
        for (String k : keys) if (o.has(k)) p.put(k, o.get(k));
        return p;
    }

    private static JSONObject strip(JSONObject o) throws JSONException {
        JSONObject p = new JSONObject(o.toString());
        for (String k : HIDDEN) p.remove(k);
        return p;
    }

    /** The member's badges: those given and those earned by the number of completed surveys. */
    JSONArray badges(JSONObject me) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject bd : list(state, "badges"))
            if (contains(arr(me, "badges"), bd.get("id")) || bd.has("surveys") && arr(me, "completed").length() >= bd.getInt("surveys"))
                out.put(strip(bd));
        return out;
    }
}
