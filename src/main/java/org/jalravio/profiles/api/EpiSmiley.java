/*
 * Sends a relation update for one user to the backend's "__profile" section and reports the
 * outcome to an EpiHandler. Run builds the Query from args, posts it as JSON to the same URL that
 * EpiProfile uses, returns null at once, and handles the reply later. A parsed reply goes first to
 * onLogin, then to onError, or to onSuccess with the relation user in Data. Setup errors, network
 * failures and bad JSON are reported to App only.
 */
package org.jalravio.profiles.api;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.jalravio.profiles.App;
import org.jalravio.profiles.BklConnection;
import org.jalravio.profiles.objects.BklLogin;
import org.jalravio.profiles.objects.BklUser;

public class EpiSmiley {

    /**
     * Request class.
     */
    public static class Query {

        public int __relations_set = 1;
        public int format = 1;
        public String user_id;
        public Integer smiley;
        public Integer known;
        public Integer known_reject;

        /**
         * Needs four args: a String and three Integers, each of which may be null. Gson leaves
         * null Integers out, so for {"5", 1, null, null} the body holds only __relations_set,
         * format, user_id and smiley.
         */
        public Query(Object args[]) {
            this.user_id = (String) args[0];
            this.smiley = (Integer) args[1];
            this.known = (Integer) args[2];
            this.known_reject = (Integer) args[3];
        }
    }

    /**
     * Response data class.
     */
    public static class Data {

        /**
         * Stays 0 when the key is absent, which routes the reply to onSuccess.
         */
        @SerializedName("__relations_set_error")
        public int error = 0;
        @SerializedName("__relations_set_errmsg")
        public String errmsg;

        public BklUser relation;
    }

    /**
     * Response class.
     */
    public static class Result {

        /**
         * The same literal as section and the same key as EpiProfile, repeated because annotation
         * values must be compile-time constants.
         */
        @SerializedName("__profile")
        public Data data;

        public int error;
        public String errmsg;
        public BklLogin login;
    }

    /**
     * Placeholder to find API section with.
     */
    public static String section = "__profile";

    public static Void Run(final Object args[], final EpiHandler handler) {
        try {
            final AsyncHttpClient http_client = new AsyncHttpClient();

            http_client.setTimeout(10000);
            http_client.setMaxRetriesAndTimeout(3, 10000);

            final Query query = new Query(args);
            final StringEntity query_entity = new StringEntity(new Gson().toJson(query), "UTF-8");

            http_client.post(null, BklConnection.get().apiUrl(EpiSmiley.section + "=1"), query_entity, "application/json", new TextHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, String result) {
                    try {
                        final Result result_data = new Gson().fromJson(result, Result.class);
                        if (result_data == null)
                            throw new JsonSyntaxException("respuesta vacía");
                        handler.onLogin(result_data.login);

                        // Example: a reply with no "__profile" object calls onError with the
                        // top-level error and errmsg, while an error of 0 calls onSuccess with the
                        // relation.
                        if (result_data.data == null) {
                            handler.onError(result_data.error, result_data.errmsg);
                        } else if (result_data.data.error > 0) {
                            handler.onError(result_data.data.error, result_data.data.errmsg);
                        } else {
                            handler.onSuccess(result_data.data);
                        }
                    } catch (final JsonSyntaxException json_ex) {
                        // The logged text wraps the raw body in =>> and <<= markers.
                        App.get().jsonError(json_ex.toString() + " =>>" + result + "<<=");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String result, Throwable error) {
                    error.printStackTrace();
                    App.get().networkError(error.toString());
                }
            });
        } catch (final Exception ex) {
            ex.printStackTrace();
            App.get().applicationError(ex.toString());
        }
        return null;
    }
}
