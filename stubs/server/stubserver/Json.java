// Stand-in server helper: small JSON builders and readers over Gson's tree (the stand-in API server's JSON layer).
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

class Json {

    static final Gson GSON = new Gson();

    /** An object from key/value pairs; null values are left out. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2)
            if (kv[i + 1] != null) o.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    static JsonElement get(JsonObject o, String key) {
        JsonElement e = (o == null) ? null : o.get(key);
        return (e == null || e.isJsonNull()) ? null : e;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = get(o, key);
        return (e == null || !e.isJsonPrimitive()) ? null : e.getAsString();
    }

    /** A number (or numeric string); null when absent or not a number. */
    static Integer num(JsonObject o, String key) {
        try {
            String s = str(o, key);
            return s == null ? null : (int) Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static JsonObject object(JsonObject o, String key) {
        JsonElement e = get(o, key);
        return (e != null && e.isJsonObject()) ? e.getAsJsonObject() : null;
    }

    /** [lat,lng] from a JSON array; null when absent or 0,0 (the client's "no fix"). */
    static Double[] coords(JsonObject o, String key) {
        JsonElement e = get(o, key);
        if (e == null || !e.isJsonArray() || e.getAsJsonArray().size() < 2) return null;
        double lat = e.getAsJsonArray().get(0).getAsDouble(), lng = e.getAsJsonArray().get(1).getAsDouble();
        return (lat == 0 && lng == 0) ? null : new Double[]{lat, lng};
    }

    static JsonElement resource(String name) {
        try (InputStreamReader r = new InputStreamReader(StubServer.class.getResourceAsStream(name), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r);   // lenient: the data files start with a // comment
        } catch (Exception e) {
            throw new RuntimeException("stubserver: cannot read " + name, e);
        }
    }
}
