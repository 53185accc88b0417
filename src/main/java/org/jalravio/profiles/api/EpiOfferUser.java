/*
 * Posts one offer-user request and routes the reply to an EpiHandler. Run turns the positional
 * args into a Query, serializes it with Gson and posts it asynchronously to the URL built from
 * section, returning null before any reply arrives. A parsed reply goes first to onLogin, then to
 * onError or onSuccess. Network failures, bad JSON and errors while building the request are
 * reported to App and not to the handler.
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
import org.jalravio.profiles.objects.BklOfferUser;

public class EpiOfferUser {

    /**
     * Request class.
     */
    public static class Query {
         public int __offer_user = 1;
        public String offer_id;
        public String user_id;
        public Integer used;

        /**
         * Needs at least three args, in the order String, String, Integer. A shorter array or a
         * wrong type throws, and Run reports it through applicationError. Gson leaves a null used
         * out of the JSON.
         */
        public Query(Object args[]) {
            this.offer_id = (String) args[0];
            this.user_id = (String) args[1];
            this.used = (Integer) args[2];
        }
    }

    /**
     * Response data class.
     */
    public static class Data {
        /**
         * Stays 0 when the reply omits this key, since Gson keeps field initializers, so a missing
         * code counts as success.
         */
        @SerializedName("__offer_user_error")
        public int error = 0;
        @SerializedName("__offer_user_errmsg")
        public String errmsg;
        
        public BklOfferUser offer_user;
    }

    /**
     * Response class.
     */
    public static class Result {
        /**
         * A literal copy of section, because annotation values must be compile-time constants and
         * section is not final.
         */
        @SerializedName("__offers")
        public Data data;

        public int error;
        public String errmsg;
        public BklLogin login;
    }

    /**
     * Placeholder to find API section with.
     */
    public static String section = "__offers";

    public static Void Run(final Object args[], final EpiHandler handler) {
        try {
            final AsyncHttpClient http_client = new AsyncHttpClient();

            // Timeouts are in milliseconds; the next call allows up to three retries.
            http_client.setTimeout(10000);
            http_client.setMaxRetriesAndTimeout(3, 10000);

            final Query query = new Query(args);
            final StringEntity query_entity = new StringEntity(new Gson().toJson(query), "UTF-8");

            http_client.post(null, BklConnection.get().apiUrl(EpiOfferUser.section + "=1"), query_entity, "application/json", new TextHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, String result) {
                    try {
                        // Gson returns null for an empty body, and this check sends that case down
                        // the same JSON error path as malformed text.
                        final Result result_data = new Gson().fromJson(result, Result.class);
                        if (result_data == null)
                            throw new JsonSyntaxException("respuesta vacía");
                        handler.onLogin(result_data.login);

                        // Only a positive data.error is a failure; zero or a negative value goes
                        // to onSuccess. The top-level error and errmsg are reported only when
                        // the section is missing.
                        if (result_data.data == null) {
                            handler.onError(result_data.error, result_data.errmsg);
                        } else if (result_data.data.error > 0) {
                            handler.onError(result_data.data.error, result_data.data.errmsg);
                        } else {
                            handler.onSuccess(result_data.data);
                        }
                    } catch (final JsonSyntaxException json_ex) {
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
