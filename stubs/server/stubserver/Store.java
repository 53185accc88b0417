// Stand-in for the API server's database: the in-memory state of the stand-in server (users, sessions,
// relations, visits, images, messages, redeemed offers, the mail log) and how users and images are shown.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Store {

    public static class User {
        public String id, nick, password, email;
        public String code;                     // activation code; null once activated
        public boolean banned;
        public Double lat, lng;
        public long registered, lastSeen;       // unix seconds
        public int level;                       // membership level, 0 = free
        public long expire;                     // membership end, unix seconds
        public String pushId;
        public Map<String, String> fields = new HashMap<>();   // field name -> value as JSON text
        public String thumb = "auto", background = "auto", noxxx = "auto";   // image idx, "auto" or "none"
    }

    public static class Image {
        public String idx, owner, type;         // type: "jpg" or "png"
        public int album, level = 1, vdisp, members;
        public byte[] bytes;
    }

    public static class Message {
        public long id, sent;
        public String from, to, text;
        public List<String> images = new ArrayList<>();
        public boolean read;
    }

    public static class Session {
        public String token, userId;
        public int noxxx;
    }

    /** An e-mail (or a push) the server "sent": printed on stdout and kept here. */
    public static class Mail {
        public final String to, subject, body;
        Mail(String to, String subject, String body) { this.to = to; this.subject = subject; this.body = body; }
        @Override public String toString() { return "[" + subject + "] to " + to + ": " + body; }
    }

    public static final int ONLINE = 15 * 60;   // seconds since the last request to count as online

    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, Session> sessions = new HashMap<>();
    public final Map<String, Integer> relations = new HashMap<>();   // "from>to" -> smiley
    public final Map<String, Long> visits = new HashMap<>();         // "visitor>visited" -> unix time
    public final Map<String, Image> images = new LinkedHashMap<>();
    public final List<Message> messages = new ArrayList<>();
    public final Map<String, Long> offersUsed = new HashMap<>();     // "offer>user" -> unix time
    public final List<Mail> mails = new ArrayList<>();
    public final List<Mail> pushes = new ArrayList<>();
    public String clientVersion;
    public int forceUpdate;
    public int quotaFree = 50, quotaMember = 500;                    // messages a day
    long seq;

    static long now() { return System.currentTimeMillis() / 1000; }

    String nextId() { return String.valueOf(++seq); }

    User byNick(String nick) {
        for (User u : users.values()) if (u.nick.equalsIgnoreCase(nick)) return u;
        return null;
    }

    User byEmail(String email) {
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    void mail(String to, String subject, String body) {
        Mail m = new Mail(to, subject, body);
        mails.add(m);
        System.out.println("[stubserver mail] " + m);
    }

    User newUser(String nick, String password, String email, String birthDate, Double[] coords) {
        User u = new User();
        u.id = nextId();
        u.nick = nick;
        u.password = password;
        u.email = email;
        u.fields.put("birth_date", Json.GSON.toJson(birthDate));
        if (coords != null) {
            u.lat = coords[0];
            u.lng = coords[1];
        }
        u.registered = u.lastSeen = now();
        users.put(u.id, u);
        return u;
    }

    /** What a push to the user's device would carry (the extras login_id and message); kept and printed. */
    void push(User to, JsonElement message) {
        Mail m = new Mail(to.pushId, "push", Json.obj("login_id", to.id, "message", message.toString()).toString());
        pushes.add(m);
        System.out.println("[stubserver push] " + m);
    }

    int smiley(User from, User to) {
        Integer s = (from == null || to == null) ? null : relations.get(from.id + ">" + to.id);
        return s == null ? 3 : s;
    }

    boolean online(User u) { return now() - u.lastSeen < ONLINE; }

    boolean member(User u) { return u.level > 0 && u.expire > now(); }

    boolean admin(User u) { return u != null && Data.admins.contains(u.nick); }

    /** Metres between two users by the haversine formula, null when one has no position. */
    Integer distance(User a, User b) {
        if (a == null || b == null || a.lat == null || b.lat == null) return null;
        double dlat = Math.toRadians(b.lat - a.lat), dlng = Math.toRadians(b.lng - a.lng);
        double h = Math.sin(dlat / 2) * Math.sin(dlat / 2)
                + Math.cos(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(b.lat)) * Math.sin(dlng / 2) * Math.sin(dlng / 2);
        return (int) Math.round(2 * 6371000 * Math.asin(Math.sqrt(h)));
    }

    List<Image> imagesOf(User u) {
        List<Image> list = new ArrayList<>();
        for (Image i : images.values()) if (i.owner.equals(u.id)) list.add(i);
        return list;
    }

    /** The image picked as thumb, background or noxxx: an idx, "none", or "auto" (the first valid public one). */
    Image special(User u, String pick, boolean softOnly) {
        if ("none".equals(pick)) return null;
        Image i = images.get(pick);
        if (i != null && i.owner.equals(u.id) && (!softOnly || i.level == 1)) return i;
        for (Image a : imagesOf(u))
            if (a.album == 0 && a.vdisp != 2 && (!softOnly || a.level == 1)) return a;
        return null;
    }

    /** The thumb a viewer sees: without the adult plugin (noxxx) a hard thumb gives way to the noxxx image. */
    Image thumbFor(User u, boolean noxxx) {
        Image i = special(u, u.thumb, false);
        return (noxxx && i != null && i.level == 0) ? special(u, u.noxxx, true) : i;
    }

    static JsonObject icon(Image i, String info) {
        String url = (i == null) ? "img/none.png" : "img/u" + i.idx + "." + i.type;
        return Json.obj("ldef", url, "hdef", url, "info", i == null ? "Sin foto" : info);
    }

    JsonObject imageJson(Image i) {
        User u = users.get(i.owner);
        return Json.obj("idx", i.idx, "album", i.album, "level", i.level, "vdisp", i.vdisp, "members", i.members,
                "deleted", 0, "thumb", i.idx.equals(u.thumb) ? 1 : 0, "background", i.idx.equals(u.background) ? 1 : 0,
                "noxxx", i.idx.equals(u.noxxx) ? 1 : 0, "icon", icon(i, "Foto de " + u.nick));
    }

    /** A BklUser as the viewer sees it (viewer null: nobody logged in). Only the user himself sees his e-mail. */
    JsonObject userJson(User viewer, User u, boolean noxxx) {
        JsonObject o = Json.obj("id", u.id, "nick", u.nick, "thumb", icon(thumbFor(u, noxxx), "Foto de " + u.nick),
                "smiley_to", smiley(viewer, u), "distance", viewer == u ? null : distance(viewer, u), "online", online(u) ? 1 : 0);
        if (viewer == u) o.addProperty("email", u.email);
        return o;
    }

    JsonArray usersJson(User viewer, List<User> list, boolean noxxx) {
        JsonArray a = new JsonArray();
        for (User u : list) a.add(userJson(viewer, u, noxxx));
        return a;
    }

    JsonElement messageJson(Message m) {
        JsonArray imgs = new JsonArray();
        for (String idx : m.images) {
            Image i = images.get(idx);
            imgs.add(icon(i, "Foto adjunta"));
        }
        String html = m.text == null ? null
                : m.text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
        return Json.obj("id", m.id, "from", m.from, "to", m.to, "sent", m.sent, "html", html,
                "images", m.images.isEmpty() ? null : imgs);
    }
}
