/*
 * Sends the current client and the id from Gcm.get().getRegistrationId() to the backend's "__push"
 * section. Run builds a Query that ignores args, posts it as JSON to the "__push=1" URL
 * asynchronously, and returns null. On a reply, onLogin gets the login block first, then onError
 * or onSuccess gets the outcome. Network, parse and setup failures go to App, not to the handler.
 */
package org.jalravio.profiles.api;

import com.cyrotec.tools.gapps.Gcm;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.jalravio.profiles.App;
import org.jalravio.profiles.BklConnection;
import org.jalravio.profiles.objects.BklClient;
import org.jalravio.profiles.objects.BklLogin;

public class EpiPush {

    /**
     * Request class.
     */
    public static class Query {

        public BklClient client;
        public String push_id;
        public int __push_register = 1;

        /**
         * args is not read, so any array or null works. Both values are fetched when the Query is
         * built, and Gson omits either one if it is null.
         */
        public Query(Object args[]) {
            client = BklClient.getCurrentClient();
            push_id = Gcm.get().getRegistrationId();
        }
    }

    /**
     * Response data class.
     */
    public static class Data {

        /**
         * Data holds only the status fields, so onSuccess receives no payload besides error and
         * errmsg.
         */
        @SerializedName("__push_register_error")
        public int error = 0;
        @SerializedName("__push_register_errmsg")
        public String errmsg;
    }

    /**
     * Response class.
     */
    public static class Result {

        /**
         * A literal copy of section, since annotation values must be compile-time constants.
         */
        @SerializedName("__push")
        public Data data;

        public int error;
        public String errmsg;
        public BklLogin login;
    }

    /**
     * Placeholder to find API section with.
     */
    public static String section = "__push";

    public static Void Run(final Object args[], final EpiHandler handler) {
        try {
            final AsyncHttpClient http_client = new AsyncHttpClient();

            // A 10000 ms timeout; setMaxRetriesAndTimeout then allows three retries with a 10000
            // ms pause between them.
            http_client.setTimeout(10000);
            http_client.setMaxRetriesAndTimeout(3, 10000);

            final Query query = new Query(args);
            final StringEntity query_entity = new StringEntity(new Gson().toJson(query), "UTF-8");

            http_client.post(null, BklConnection.get().apiUrl(EpiPush.section + "=1"), query_entity, "application/json", new TextHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, String result) {
                    try {
                        final Result result_data = new Gson().fromJson(result, Result.class);
                        if (result_data == null)
                            throw new JsonSyntaxException("respuesta vacía");
                        handler.onLogin(result_data.login);

                        // Only a missing section or a positive code is an error.
                        if (result_data.data == null) {
                            handler.onError(result_data.error, result_data.errmsg);
                        } else if (result_data.data.error > 0) {
                            handler.onError(result_data.data.error, result_data.data.errmsg);
                        } else {
                            handler.onSuccess(result_data.data);
                        }
                    } catch (final JsonSyntaxException json_ex) {
                        // Appends the raw body between markers so the logged text shows what
                        // failed to parse, including an empty reply.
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
