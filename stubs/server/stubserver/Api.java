// Stand-in for the API server's api.php: one request, carried out flag by flag (gaps/api_contract.md §1-§9).
// Each body flag "__x" of a requested section runs its method; errors go back as "__x_error" / "__x_errmsg".
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class Api {

    static class Fail extends RuntimeException {
        final int code;
        Fail(int code, String msg) { super(msg); this.code = code; }
    }

    static final int PAGE = 20, NEAR = 100000, RECENT = 30 * 86400;   // users a page, metres, seconds
    static final SecureRandom RANDOM = new SecureRandom();
    static final String[] KINDS = {"location_new", "visits", "geo_online_recent", "location_online_recent", "nick",
            "favorites", "favorites_online"};
    /** Body flag -> the section (URL parameter and reply key) it belongs to. */
    static final Map<String, String> SECTION = new HashMap<>();

    static {
        section("__init", "__client", "__i18n", "__session");
        section("__adverts", "__cascade", "__homepage");
        section("__home", "__login", "__logout", "__register", "__activate", "__remind", "__contact");
        section("__my", "__profile_fields", "__profile_update", "__images_list", "__images_add", "__images_save",
                "__membership", "__redeem", "__locations_geo");
        section("__messaging", "__threads", "__messages_load", "__message_send", "__message_attachments");
        section("__profile", "__profile", "__relations_set");
        section("__profiles", "__search");
        section("__admin", "__imglevel");
        section("__offers", "__owner_offers", "__offer_user");
        section("__push", "__push_register");
    }

    static void section(String section, String... flags) {
        for (String f : flags) SECTION.put(f, section);
    }

    final StubServer server;
    final Store st;
    final JsonObject body;
    Store.Session session;
    Store.User me;

    Api(StubServer server, Store st, String token, JsonObject body) {
        this.server = server;
        this.st = st;
        this.body = body;
        session = token == null ? null : st.sessions.get(token);
        me = session == null ? null : st.users.get(session.userId);
        if (me != null) me.lastSeen = Store.now();
    }

    JsonObject run(List<String> sections) {
        JsonObject reply = Json.obj("error", 0, "errmsg", "");
        for (String section : sections) {
            JsonObject out = new JsonObject();
            for (Map.Entry<String, JsonElement> e : body.entrySet()) {
                String flag = e.getKey();
                Integer on = Json.num(body, flag);
                if (!section.equals(SECTION.get(flag)) || on == null || on == 0) continue;
                out.addProperty(flag + "_error", 0);
                out.addProperty(flag + "_errmsg", "");
                try {
                    action(flag, out);
                } catch (Fail f) {
                    out.addProperty(flag + "_error", f.code);
                    out.addProperty(flag + "_errmsg", f.getMessage());
                }
            }
            reply.add(section, out);
        }
        reply.add("login", me == null ? Json.obj("authlevel", 0)
                : Json.obj("session", session.token, "authlevel", st.admin(me) ? 2 : 1, "user", st.userJson(me, me, false)));
        return reply;
    }

    void action(String flag, JsonObject out) {
        switch (flag) {
            case "__client": client(out); break;
            case "__i18n": i18n(out); break;
            case "__session": if (me != null) out.add("logged_user", st.userJson(me, me, false)); break;
            case "__cascade": out.add("cascade", Data.adverts.get("cascade")); break;
            case "__homepage": out.add("homepages", Data.adverts.get("homepages")); break;
            case "__login": login(out); break;
            case "__logout": logout(); break;
            case "__register": register(out); break;
            case "__activate": activate(out); break;
            case "__remind": remind(); break;
            case "__contact": contact(); break;
            case "__profile_fields": profileFields(out); break;
            case "__profile_update": profileUpdate(out); break;
            case "__images_list": imagesList(out); break;
            case "__images_add": imagesAdd(out); break;
            case "__images_save": imagesSave(); break;
            case "__membership": membership(out); break;
            case "__redeem": redeem(); break;
            case "__locations_geo": locationsGeo(); break;
            case "__threads": threads(out); break;
            case "__messages_load": messagesLoad(out); break;
            case "__message_send": messageSend(out); break;
            case "__message_attachments": attachments(out); break;
            case "__profile": profile(out); break;
            case "__relations_set": relationsSet(out); break;
            case "__search": search(out); break;
            case "__imglevel": imglevel(out); break;
            case "__owner_offers": ownerOffers(out); break;
            case "__offer_user": offerUser(out); break;
            case "__push_register": pushRegister(); break;
        }
    }

    // --- helpers

    String str(String key) { return Json.str(body, key); }

    static boolean empty(String s) { return s == null || s.trim().isEmpty(); }

    static boolean email(String s) { return s != null && s.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"); }

    /** Years since a "yyyy-MM-dd" date, or null when it is not one. */
    static Integer age(String date) {
        try {
            return Period.between(LocalDate.parse(date), LocalDate.now()).getYears();
        } catch (Exception e) {
            return null;
        }
    }

    void need() {
        if (me == null) throw new Fail(1, "Debes iniciar sesión");
    }

    Store.User user(String id) {
        Store.User u = id == null ? null : st.users.get(id);
        if (u == null || u.code != null) throw new Fail(2, "Usuario desconocido");
        return u;
    }

    boolean noxxx() { return session != null && session.noxxx == 1; }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i].replaceAll("\\D", "0")) : 0,
                    i < y.length ? Integer.parseInt(y[i].replaceAll("\\D", "0")) : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    <T> List<T> page(List<T> list) {
        if ("true".equals(str("all"))) return list;
        int p = Json.num(body, "page") == null ? 0 : Json.num(body, "page");
        return list.subList(Math.min(list.size(), p * PAGE), Math.min(list.size(), (p + 1) * PAGE));
    }

    Store.Image myImage(String idx) {
        Store.Image i = idx == null ? null : st.images.get(idx);
        if (i == null || !i.owner.equals(me.id)) throw new Fail(2, "Foto desconocida: " + idx);
        return i;
    }

    // --- __init, __adverts

    /** The latest client, only when it is newer than the one the app says it runs. */
    void client(JsonObject out) {
        JsonObject sent = Json.object(body, "client");
        String current = sent == null ? null : Json.str(sent, "version");
        if (current != null && compareVersions(st.clientVersion, current) <= 0) return;
        out.add("client", Json.obj("version", st.clientVersion, "force_update", st.forceUpdate,
                "url", server.absUrl(Json.str(Data.client, "url"))));
    }

    /** All the translations, or none when the app's cache already holds this code and version. */
    void i18n(JsonObject out) {
        boolean cached = Data.I18N_CODE.equals(str("i18n_cached_code")) && Data.I18N_VERSION.equals(str("i18n_cached_version"));
        out.add("i18n", Json.GSON.toJsonTree(cached ? new TreeMap<String, String>() : Data.i18n));
        out.addProperty("i18n_code", Data.I18N_CODE);
        out.addProperty("i18n_version", Data.I18N_VERSION);
    }

    // --- __home

    void login(JsonObject out) {
        String nick = str("nick"), password = str("password");
        if (empty(nick) || empty(password)) throw new Fail(1, "Escribe tu nick y tu contraseña");
        Store.User u = st.byNick(nick.trim());
        if (u == null) throw new Fail(2, "No existe ningún usuario con ese nick");
        if (!u.password.equals(password)) throw new Fail(3, "La contraseña no es correcta");
        if (u.code != null) throw new Fail(4, "Tu cuenta aún no está activada: revisa tu correo");
        if (u.banned) throw new Fail(5, "Tu cuenta está bloqueada");
        session = new Store.Session();
        session.token = String.format("%032x", new java.math.BigInteger(128, RANDOM));
        session.userId = u.id;
        session.noxxx = Json.num(body, "noxxx") == null ? 0 : Json.num(body, "noxxx");
        st.sessions.put(session.token, session);
        me = u;
        me.lastSeen = Store.now();
        out.add("logged_user", st.userJson(me, me, false));
    }

    void logout() {
        if (session != null) st.sessions.remove(session.token);
        session = null;
        me = null;
    }

    void register(JsonObject out) {
        JsonObject r = Json.object(body, "register_user");
        String nick = Json.str(r, "nick"), password = Json.str(r, "password1"), email = Json.str(r, "email"),
                birth = Json.str(r, "birth_date");
        if (empty(nick) || empty(password) || empty(email) || empty(birth)) throw new Fail(1, "Rellena todos los campos");
        nick = nick.trim();
        email = email.trim();
        if (!nick.matches("[A-Za-z0-9_.-]{3,20}")) throw new Fail(2, "El nick debe tener de 3 a 20 letras, números, '.', '_' o '-'");
        if (st.byNick(nick) != null) throw new Fail(3, "Ese nick ya está en uso");
        if (!email(email)) throw new Fail(4, "El correo electrónico no es válido");
        if (st.byEmail(email) != null) throw new Fail(5, "Ese correo electrónico ya está registrado");
        if (password.length() < 4) throw new Fail(6, "La contraseña debe tener al menos 4 caracteres");
        Integer age = age(birth);
        if (age == null) throw new Fail(7, "La fecha de nacimiento no es válida");
        if (age < 18) throw new Fail(8, "Debes ser mayor de 18 años");
        Store.User u = st.newUser(nick, password, email, birth, Json.coords(r, "location_coord"));
        u.code = String.format("%04d", RANDOM.nextInt(10000));
        st.mail(email, "Activa tu cuenta", "Hola " + nick + ", tu código de activación es " + u.code + ": "
                + server.url() + "activate.php?nick=" + nick + "&code=" + u.code);
        out.add("registered_user", st.userJson(u, u, false));
    }

    void activate(JsonObject out) {
        JsonObject a = Json.object(body, "activate_user");
        String nick = Json.str(a, "nick"), code = Json.str(a, "code");
        if (empty(nick) || empty(code)) throw new Fail(1, "Escribe tu nick y el código de activación");
        Store.User u = st.byNick(nick.trim());
        if (u == null) throw new Fail(2, "No existe ningún usuario con ese nick");
        if (u.code == null) throw new Fail(3, "Tu cuenta ya está activada");
        if (!u.code.equals(code.trim())) throw new Fail(4, "El código de activación no es correcto");
        u.code = null;
        out.add("activated_user", st.userJson(u, u, false));
    }

    void remind() {
        JsonObject r = Json.object(body, "remind_user");
        String email = Json.str(r, "email"), id = Json.str(r, "id");
        if (empty(email) && empty(id)) throw new Fail(1, "Escribe tu correo electrónico");
        Store.User u = empty(id) ? st.byEmail(email.trim()) : st.users.get(id);
        if (u == null) throw new Fail(2, "No existe ninguna cuenta con ese correo electrónico");
        st.mail(u.email, "Tu contraseña", "Hola " + u.nick + ", tu contraseña es: " + u.password);
    }

    void contact() {
        String nick = str("nick"), email = str("email"), text = str("text");
        if (empty(text)) throw new Fail(1, "Escribe tu mensaje");
        if (!email(email)) throw new Fail(2, "Escribe un correo electrónico válido");
        st.mail("soporte@localhost", "Contacto de " + nick, "De " + nick + " <" + email.trim() + ">: " + text);
    }

    // --- __my

    void profileFields(JsonObject out) {
        need();
        JsonArray sections = new JsonArray();
        for (JsonElement s : Data.sections) {
            JsonArray fields = new JsonArray();
            for (JsonElement f : s.getAsJsonObject().getAsJsonArray("fields")) {
                String name = Json.str(f.getAsJsonObject(), "name"), type = Json.str(f.getAsJsonObject(), "type");
                if (type.equals("LOCATION")) continue;   // computed, not editable
                String value = type.equals("TEXT_EMAIL_USER") ? Json.GSON.toJson(me.email) : me.fields.get(name);
                if (value == null && type.startsWith("TEXT")) value = "\"\"";
                if (value == null && type.startsWith("SELECT_MULTIPLE")) value = "[]";
                fields.add(Json.obj("type", type, "name", name, "value", value));
            }
            sections.add(Json.obj("name", Json.str(s.getAsJsonObject(), "name"), "fields", fields));
        }
        out.add("sections", sections);
    }

    /** Checks every field first, then saves them all. Values are JSON text, stored in canonical form. */
    void profileUpdate(JsonObject out) {
        need();
        Map<String, JsonElement> values = new LinkedHashMap<>();
        JsonElement list = Json.get(body, "fields");
        for (JsonElement f : list != null && list.isJsonArray() ? list.getAsJsonArray() : new JsonArray()) {
            String name = Json.str(f.getAsJsonObject(), "name");
            JsonObject def = name == null ? null : Data.field(name);
            if (def == null || Json.str(def, "type").equals("LOCATION")) throw new Fail(2, "Campo desconocido: " + name);
            JsonElement value;
            try {
                value = Json.GSON.fromJson(Json.str(f.getAsJsonObject(), "value"), JsonElement.class);
            } catch (Exception e) {
                value = null;
            }
            if (!valid(def, value)) throw new Fail(3, "Valor no válido para «" + Json.str(def, "label") + "»");
            if (name.equals("email") && st.byEmail(value.getAsString()) != null && st.byEmail(value.getAsString()) != me)
                throw new Fail(4, "Ese correo electrónico ya está registrado");
            values.put(name, value);
        }
        JsonArray saved = new JsonArray();
        for (Map.Entry<String, JsonElement> v : values.entrySet()) {
            if (v.getKey().equals("email")) me.email = v.getValue().getAsString().trim();
            else me.fields.put(v.getKey(), Json.GSON.toJson(v.getValue()));
            saved.add(Json.obj("type", Json.str(Data.field(v.getKey()), "type"), "name", v.getKey(), "value", Json.GSON.toJson(v.getValue())));
        }
        out.add("fields", saved);
    }

    static boolean valid(JsonObject def, JsonElement v) {
        if (v == null) return false;
        String type = Json.str(def, "type");
        JsonObject options = Json.object(def, "options");
        switch (type) {
            case "TEXT":
            case "TEXT_LONG":
                return v.isJsonPrimitive() && v.getAsJsonPrimitive().isString();
            case "TEXT_EMAIL_USER":
                return v.isJsonPrimitive() && email(v.getAsString());
            case "DATE_MYSQL":
                Integer age = v.isJsonPrimitive() ? age(v.getAsString()) : null;
                return age != null && (!Json.str(def, "name").equals("birth_date") || age >= 18);
            case "SELECT_SINGLE_INT":
            case "SELECT_SINGLE_STR":
                return v.isJsonPrimitive() && options.has(v.getAsString());
            case "SELECT_MULTIPLE_INT":
            case "SELECT_MULTIPLE_STR":
                if (!v.isJsonArray()) return false;
                for (JsonElement o : v.getAsJsonArray()) if (!o.isJsonPrimitive() || !options.has(o.getAsString())) return false;
                return true;
        }
        return false;
    }

    void imagesList(JsonObject out) {
        need();
        JsonArray list = new JsonArray();
        for (Store.Image i : st.imagesOf(me)) list.add(st.imageJson(i));
        out.add("images", list);
        String[][] specials = {{"image_thumb", me.thumb}, {"image_background", me.background}, {"image_noxxx", me.noxxx}};
        for (String[] s : specials) {
            Store.Image i = st.special(me, s[1], s[0].equals("image_noxxx"));
            out.add(s[0], i != null ? st.imageJson(i) : Json.obj("idx", s[1], "album", 0, "icon", Store.icon(null, null)));
        }
    }

    void imagesAdd(JsonObject out) {
        need();
        JsonObject image = Json.object(body, "image");
        String base64 = Json.str(image, "base64");
        Integer album = Json.num(image, "album");
        if (empty(base64)) throw new Fail(2, "No se ha recibido ninguna foto");
        if (album != null && (album < 0 || album > 2)) throw new Fail(5, "Álbum no válido");
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            bytes = new byte[0];
        }
        boolean jpeg = bytes.length > 2 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8;
        boolean png = bytes.length > 4 && (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
        if (!jpeg && !png) throw new Fail(3, "El archivo no es una foto JPEG o PNG");
        if (bytes.length > 5 * 1024 * 1024) throw new Fail(4, "La foto es demasiado grande (máximo 5 MB)");
        Store.Image i = new Store.Image();
        i.idx = st.nextId();
        i.owner = me.id;
        i.album = album == null ? 0 : album;
        i.type = jpeg ? "jpg" : "png";
        i.bytes = bytes;
        st.images.put(i.idx, i);
        out.add("image", st.imageJson(i));
    }

    /** Either the three special picks (an idx, "none" or "auto") or edits of album/members/deleted by idx. */
    void imagesSave() {
        need();
        JsonElement list = Json.get(body, "images");
        JsonArray images = list != null && list.isJsonArray() ? list.getAsJsonArray() : new JsonArray();
        for (JsonElement e : images) {
            myImage(Json.str(e.getAsJsonObject(), "idx"));
            Integer album = Json.num(e.getAsJsonObject(), "album");
            if (album != null && (album < 0 || album > 2)) throw new Fail(3, "Álbum no válido");
        }
        String thumb = str("image_thumb_idx"), background = str("image_background_idx"), noxxx = str("image_noxxx_idx");
        for (String pick : new String[]{thumb, background, noxxx})
            if (pick != null && !pick.equals("none") && !pick.equals("auto")) myImage(pick);
        if (noxxx != null && st.images.containsKey(noxxx) && st.images.get(noxxx).level == 0)
            throw new Fail(4, "La foto sin contenido adulto debe ser «soft»");
        for (JsonElement e : images) {
            JsonObject o = e.getAsJsonObject();
            Store.Image i = st.images.get(Json.str(o, "idx"));
            if (Integer.valueOf(1).equals(Json.num(o, "deleted"))) {
                st.images.remove(i.idx);
                if (i.idx.equals(me.thumb)) me.thumb = "auto";
                if (i.idx.equals(me.background)) me.background = "auto";
                if (i.idx.equals(me.noxxx)) me.noxxx = "auto";
                continue;
            }
            if (Json.num(o, "album") != null) i.album = Json.num(o, "album");
            if (Json.num(o, "members") != null) i.members = Json.num(o, "members") == 1 ? 1 : 0;
        }
        if (thumb != null) me.thumb = thumb;
        if (background != null) me.background = background;
        if (noxxx != null) me.noxxx = noxxx;
    }

    /** Membership is a paid tier: here only what the Java API set, 0 (free) otherwise or once expired. */
    void membership(JsonObject out) {
        need();
        boolean member = st.member(me);
        out.add("membership", Json.obj("level", member ? me.level : 0, "expire", member ? me.expire : 0));
    }

    void redeem() {
        need();
        if (empty(str("code"))) throw new Fail(2, "Escribe un código");
        throw new Fail(3, "El código no es válido");
    }

    /** Always succeeds (the app waits for this reply); stores the position of a logged user. */
    void locationsGeo() {
        Double[] c = Json.coords(body, "coords");
        if (me != null && c != null) {
            me.lat = c[0];
            me.lng = c[1];
        }
    }

    // --- __messaging

    List<Store.Message> conversation(Store.User other) {
        List<Store.Message> list = new ArrayList<>();
        for (Store.Message m : st.messages)
            if ((m.from.equals(me.id) && m.to.equals(other.id)) || (m.from.equals(other.id) && m.to.equals(me.id))) list.add(m);
        return list;
    }

    boolean blocked(Store.User a, Store.User b) { return st.smiley(a, b) == 0 || st.smiley(b, a) == 0; }

    /** One thread per partner, latest first; unread 1 keeps only threads with messages not yet read. */
    void threads(JsonObject out) {
        need();
        final Map<Store.User, Store.Message> last = new HashMap<>();
        Map<Store.User, Integer> unreads = new HashMap<>();
        for (Store.Message m : st.messages) {
            if (!m.from.equals(me.id) && !m.to.equals(me.id)) continue;
            Store.User other = st.users.get(m.from.equals(me.id) ? m.to : m.from);
            if (blocked(me, other)) continue;
            last.put(other, m);
            int n = unreads.containsKey(other) ? unreads.get(other) : 0;
            unreads.put(other, n + (m.to.equals(me.id) && !m.read ? 1 : 0));
        }
        List<Store.User> users = new ArrayList<>(last.keySet());
        if (Integer.valueOf(1).equals(Json.num(body, "unread")))
            for (Store.User u : new ArrayList<>(users)) if (unreads.get(u) == 0) users.remove(u);
        Collections.sort(users, new Comparator<Store.User>() {
            @Override public int compare(Store.User a, Store.User b) { return Long.compare(last.get(b).id, last.get(a).id); }
        });
        JsonArray threads = new JsonArray();
        for (Store.User u : page(users))
            threads.add(Json.obj("user", st.userJson(me, u, noxxx()), "unreads", unreads.get(u), "last", last.get(u).sent));
        out.add("threads", threads);
    }

    /** Page 0 holds the latest messages; loading marks the partner's messages as read. */
    void messagesLoad(JsonObject out) {
        need();
        Store.User other = user(str("user_id"));
        List<Store.Message> all = conversation(other);
        int page = Json.num(body, "page") == null ? 0 : Json.num(body, "page");
        int to = Math.max(0, all.size() - page * PAGE), from = Math.max(0, to - PAGE);
        JsonArray messages = new JsonArray();
        for (Store.Message m : all.subList(from, to)) messages.add(st.messageJson(m));
        for (Store.Message m : all) if (m.to.equals(me.id)) m.read = true;
        out.add("messages", messages);
        out.addProperty("user_id", other.id);
        out.addProperty("has_more", from > 0 ? 1 : 0);
        out.addProperty("page", page);
    }

    void messageSend(JsonObject out) {
        need();
        Store.User other = user(str("user_id"));
        if (other == me || blocked(me, other)) throw new Fail(3, "No puedes escribir a este usuario");
        String text = empty(str("text")) ? null : str("text").trim();
        List<String> images = new ArrayList<>();
        JsonElement list = Json.get(body, "images");
        if (list != null && list.isJsonArray()) for (JsonElement e : list.getAsJsonArray()) images.add(e.getAsString());
        if (text == null && images.isEmpty()) throw new Fail(4, "Escribe un mensaje o adjunta una foto");
        for (String idx : images)
            if (!st.images.containsKey(idx) || !st.images.get(idx).owner.equals(me.id)) throw new Fail(6, "Foto desconocida: " + idx);
        int maximum = st.member(me) ? st.quotaMember : st.quotaFree, used = 0;
        long today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
        for (Store.Message m : st.messages) if (m.from.equals(me.id) && m.sent >= today) used++;
        if (used >= maximum) {
            out.add("messages_quota", Json.obj("maximum", maximum, "remaining", 0));
            throw new Fail(5, "Has llegado al máximo de " + maximum + " mensajes por día");
        }
        Store.Message m = new Store.Message();
        m.id = Long.parseLong(st.nextId());
        m.sent = Store.now();
        m.from = me.id;
        m.to = other.id;
        m.text = text;
        m.images = images;
        st.messages.add(m);
        if (other.pushId != null) st.push(other, st.messageJson(m));
        out.add("messages_quota", Json.obj("maximum", maximum, "remaining", maximum - used - 1));
    }

    void attachments(JsonObject out) {
        need();
        JsonArray images = new JsonArray();
        for (Store.Image i : st.imagesOf(me)) if (i.vdisp != 2) images.add(st.imageJson(i));
        out.add("images", images);
    }

    // --- __profile

    /** Shows a profile and records the visit. Album 0 is public, album 1 only for the owner's favourites,
     *  album 2 for the owner alone; members-only photos need a membership; without the adult plugin hard ones come without their picture. */
    void profile(JsonObject out) {
        need();
        String id = str("user_id");
        Store.User u = id != null ? st.users.get(id) : (str("nick") == null ? null : st.byNick(str("nick")));
        if (u == null || u.code != null) throw new Fail(2, "Usuario desconocido");
        if (u != me && st.smiley(u, me) == 0) throw new Fail(3, "Este usuario te ha bloqueado");
        if (u != me) st.visits.put(me.id + ">" + u.id, Store.now());
        JsonArray images = new JsonArray();
        for (Store.Image i : st.imagesOf(u)) {
            boolean show = u == me || (i.vdisp != 2 && (i.album == 0 || (i.album == 1 && st.smiley(u, me) == 4))
                    && (i.members == 0 || st.member(me)));
            JsonObject o = st.imageJson(i);
            if (i.level == 0 && noxxx() && u != me)   // the app shows its warning on a hard photo, not the photo
                for (String size : new String[]{"ldef", "hdef"}) o.getAsJsonObject("icon").addProperty(size, "img/none.png");
            if (show) images.add(o);
        }
        JsonArray acis = new JsonArray();
        if (st.admin(me)) acis.add("admin_valid");
        out.add("user", st.userJson(me, u, noxxx()));
        out.add("profile", profileSections(u));
        out.add("images", images);
        out.add("acis", acis);
    }

    /** The sections with the fields that hold a value (a null value would crash the app's view). */
    JsonArray profileSections(Store.User u) {
        JsonArray sections = new JsonArray();
        for (JsonElement s : Data.sections) {
            JsonArray fields = new JsonArray();
            for (JsonElement f : s.getAsJsonObject().getAsJsonArray("fields")) {
                String name = Json.str(f.getAsJsonObject(), "name"), type = Json.str(f.getAsJsonObject(), "type");
                String value = u.fields.get(name);
                if (type.equals("LOCATION")) {
                    String city = u.fields.get("city") == null ? "" : Json.GSON.fromJson(u.fields.get("city"), String.class);
                    Integer d = st.distance(me, u);
                    value = Json.obj("name", city, "distance", d == null ? null : d.doubleValue(), "status", u.lat != null ? 1 : 0).toString();
                }
                if (type.equals("TEXT_EMAIL_USER") || value == null || value.equals("\"\"") || value.equals("[]")) continue;
                fields.add(Json.obj("type", type, "name", name, "value", value));
            }
            if (fields.size() > 0) sections.add(Json.obj("name", Json.str(s.getAsJsonObject(), "name"), "fields", fields));
        }
        return sections;
    }

    /** smiley: 4 favourite, 3 neutral (also un-favourite, un-block), 2 untracked (hidden from my lists), 0 blocked. */
    void relationsSet(JsonObject out) {
        need();
        Store.User u = user(str("user_id"));
        if (u == me) throw new Fail(3, "No puedes hacerlo con tu propio perfil");
        Integer smiley = Json.num(body, "smiley");
        if (smiley == null || !(smiley == 0 || smiley == 2 || smiley == 3 || smiley == 4)) throw new Fail(4, "Relación no válida");
        st.relations.put(me.id + ">" + u.id, smiley);
        out.add("relation", st.userJson(me, u, noxxx()));
    }

    // --- __profiles

    void search(JsonObject out) {
        need();
        String kind = str("search");
        JsonObject filters = Json.object(body, "filters");
        String nick = Json.str(filters, "nick");
        final long now = Store.now();
        if (!java.util.Arrays.asList(KINDS).contains(kind)) throw new Fail(2, "Lista desconocida: " + kind);
        if ("nick".equals(kind) && empty(nick)) throw new Fail(3, "Escribe un nick");
        List<Store.User> list = new ArrayList<>();
        for (Store.User u : st.users.values()) {
            if (u == me || u.code != null || u.banned || st.smiley(me, u) == 0 || st.smiley(me, u) == 2 || st.smiley(u, me) == 0) continue;
            if (!empty(nick) && !u.nick.toLowerCase().contains(nick.trim().toLowerCase())) continue;
            boolean near = me.lat == null || (st.distance(me, u) != null && st.distance(me, u) <= NEAR);
            boolean recent = now - u.lastSeen < RECENT;
            switch (kind) {
                case "location_new": if (near) list.add(u); break;
                case "visits": if (st.visits.containsKey(u.id + ">" + me.id)) list.add(u); break;
                case "geo_online_recent": if (recent) list.add(u); break;
                case "location_online_recent": if (recent && near) list.add(u); break;
                case "nick": list.add(u); break;
                case "favorites": if (st.smiley(me, u) == 4) list.add(u); break;
                case "favorites_online": if (st.smiley(me, u) == 4 && st.online(u)) list.add(u); break;
            }
        }
        final String k = kind;
        Collections.sort(list, new Comparator<Store.User>() {
            @Override public int compare(Store.User a, Store.User b) {
                switch (k) {
                    case "location_new": return Long.compare(b.registered, a.registered);
                    case "visits": return Long.compare(st.visits.get(b.id + ">" + me.id), st.visits.get(a.id + ">" + me.id));
                    case "geo_online_recent":   // nearest first, users without a position last
                        Integer da = st.distance(me, a), db = st.distance(me, b);
                        if (da != null || db != null) return da == null ? 1 : db == null ? -1 : Integer.compare(da, db);
                        return Long.compare(b.lastSeen, a.lastSeen);
                    case "location_online_recent": return Long.compare(b.lastSeen, a.lastSeen);
                    default: return a.nick.compareToIgnoreCase(b.nick);
                }
            }
        });
        out.add("search_results", st.usersJson(me, page(list), noxxx()));
    }

    // --- __admin

    void imglevel(JsonObject out) {
        need();
        if (!st.admin(me)) throw new Fail(2, "No tienes permiso para hacer esto");
        Store.User u = st.users.get(str("user_id") == null ? "" : str("user_id"));
        if (u == null) throw new Fail(3, "Usuario desconocido");
        JsonElement list = Json.get(body, "images");
        JsonArray images = list != null && list.isJsonArray() ? list.getAsJsonArray() : new JsonArray();
        for (JsonElement e : images) {
            Store.Image i = st.images.get(Json.str(e.getAsJsonObject(), "idx") == null ? "" : Json.str(e.getAsJsonObject(), "idx"));
            if (i == null || !i.owner.equals(u.id)) throw new Fail(4, "Foto desconocida");
            Integer level = Json.num(e.getAsJsonObject(), "level");
            if (level == null || (level != 0 && level != 1)) throw new Fail(5, "Nivel no válido");
        }
        JsonArray done = new JsonArray();
        for (JsonElement e : images) {
            Store.Image i = st.images.get(Json.str(e.getAsJsonObject(), "idx"));
            i.level = Json.num(e.getAsJsonObject(), "level");
            done.add(st.imageJson(i));
        }
        out.add("images", done);
    }

    // --- __offers (owners named in offers.json)

    static JsonObject offerJson(JsonObject o) {
        return Json.obj("_id", Json.str(o, "_id"), "image", Json.str(o, "image"), "title", Json.str(o, "title"), "details", Json.str(o, "details"));
    }

    void ownerOffers(JsonObject out) {
        need();
        JsonArray offers = new JsonArray();
        for (JsonElement o : Data.offers)
            if (me.nick.equalsIgnoreCase(Json.str(o.getAsJsonObject(), "owner"))) offers.add(offerJson(o.getAsJsonObject()));
        if (offers.size() == 0) throw new Fail(2, "No tienes ofertas");
        out.add("owner_offers", offers);
    }

    /** Loads an offer for a user; used 1 redeems it (now), used 0 cancels the redemption. */
    void offerUser(JsonObject out) {
        need();
        String offerId = str("offer_id");
        JsonObject offer = offerId == null ? null : Data.offer(offerId);
        if (offer == null) throw new Fail(2, "Oferta desconocida");
        if (!me.nick.equalsIgnoreCase(Json.str(offer, "owner"))) throw new Fail(3, "Esta oferta no es tuya");
        Store.User u = st.users.get(str("user_id") == null ? "" : str("user_id"));
        if (u == null) throw new Fail(4, "Usuario desconocido");
        String key = offerId + ">" + u.id;
        Integer used = Json.num(body, "used");
        if (Integer.valueOf(1).equals(used)) {
            if (st.offersUsed.containsKey(key)) throw new Fail(5, "Esta oferta ya se canjeó");
            st.offersUsed.put(key, Store.now());
        }
        if (Integer.valueOf(0).equals(used)) st.offersUsed.remove(key);
        out.add("offer_user", Json.obj("offer_id", offerId, "offer", offerJson(offer), "user", st.userJson(me, u, noxxx()),
                "used", st.offersUsed.containsKey(key) ? st.offersUsed.get(key) : 0L));
    }

    // --- __push

    void pushRegister() {
        need();
        if (empty(str("push_id"))) throw new Fail(2, "Falta el identificador de notificaciones");
        me.pushId = str("push_id");
    }
}
