// Stand-in server helper: the data files beside the stand-in API server (translations, profile fields, adverts,
// client version, admins, offers, seed users), read once from the class path.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

class Data {

    static final String I18N_CODE = "es", I18N_VERSION = "1";
    static final TreeMap<String, String> i18n = new TreeMap<>();
    static final JsonArray sections = Json.resource("fields.json").getAsJsonArray();
    static final JsonObject adverts = Json.resource("adverts.json").getAsJsonObject();
    static final JsonObject client = Json.resource("client.json").getAsJsonObject();
    static final JsonArray offers = Json.resource("offers.json").getAsJsonArray();
    static final JsonArray users = Json.resource("users.json").getAsJsonArray();
    static final Set<String> admins = new HashSet<>();
    /** Placeholder images handed out by name (users without a photo, adverts, offers): drawn on request. */
    static final Set<String> placeholders = new HashSet<>();

    static {
        for (Map.Entry<String, JsonElement> e : Json.resource("i18n_es.json").getAsJsonObject().entrySet())
            i18n.put(e.getKey(), e.getValue().getAsString());
        // Section titles, field labels and options come from fields.json.
        for (JsonElement s : sections) {
            String name = Json.str(s.getAsJsonObject(), "name"), title = Json.str(s.getAsJsonObject(), "title");
            i18n.put("profile__section_" + name, title);
            i18n.put("my__title_" + name, title);
            for (JsonElement f : s.getAsJsonObject().getAsJsonArray("fields")) {
                JsonObject field = f.getAsJsonObject();
                i18n.put("profile__" + Json.str(field, "name") + "_label", Json.str(field, "label"));
                JsonObject options = Json.object(field, "options");
                if (options != null)
                    for (Map.Entry<String, JsonElement> o : options.entrySet())
                        i18n.put("profile__" + Json.str(field, "name") + "##" + o.getKey(), o.getValue().getAsString());
            }
        }
        for (JsonElement a : Json.resource("admins.json").getAsJsonArray()) admins.add(a.getAsString());
        placeholders.add("img/none.png");
        for (String list : new String[]{"cascade", "homepages"})
            for (JsonElement a : adverts.getAsJsonArray(list)) placeholders.add(Json.str(a.getAsJsonObject(), "image"));
        for (JsonElement o : offers) placeholders.add(Json.str(o.getAsJsonObject(), "image"));
    }

    /** The field definition {name, type, label, options} of fields.json, or null. */
    static JsonObject field(String name) {
        for (JsonElement s : sections)
            for (JsonElement f : s.getAsJsonObject().getAsJsonArray("fields"))
                if (Json.str(f.getAsJsonObject(), "name").equals(name)) return f.getAsJsonObject();
        return null;
    }

    static JsonObject offer(String id) {
        for (JsonElement o : offers) if (Json.str(o.getAsJsonObject(), "_id").equals(id)) return o.getAsJsonObject();
        return null;
    }

    static JsonObject advert(String id) {
        for (String list : new String[]{"cascade", "homepages"})
            for (JsonElement a : adverts.getAsJsonArray(list))
                if (Json.str(a.getAsJsonObject(), "id").equals(id)) return a.getAsJsonObject();
        return null;
    }
}
