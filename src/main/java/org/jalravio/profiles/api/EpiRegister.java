/*
 * Sends a new registration to the backend and passes the registered_user from the reply to an
 * EpiHandler. Run takes a BklRegister from args, posts it as JSON to the "__home=1" URL without
 * waiting for the reply, and returns null. The reply's login goes to onLogin before the outcome is
 * routed to onError or onSuccess. Anything that fails before parsing, or fails to parse, is
 * reported to App, and no handler method runs.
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
import org.jalravio.profiles.objects.BklRegister;
import org.jalravio.profiles.objects.BklUser;

public class EpiRegister {

    /**
     * Request class.
     */
    public static class Query {

        public int __register = 1;
        /**
         * The constructor replaces this initial object with args[0], so a null args[0] leaves the
         * field null and Gson omits it.
         */
        public BklRegister register_user = new BklRegister();

        /**
         * args[0] must be a BklRegister. Any other type throws ClassCastException, which is caught
         * in Run and reported via applicationError.
         */
        public Query(Object args[]) {
            this.register_user = (BklRegister) args[0];
        }
    }

    /**
     * Response data class.
     */
    public static class Data {

        @SerializedName("__register_error")
        public int error = 0;
        @SerializedName("__register_errmsg")
        public String errmsg;

        /**
         * Null if the reply omits registered_user, even when error is 0.
         */
        public BklUser registered_user;
    }

    /**
     * Response class.
     */
    public static class Result {

        /**
         * Shares the "__home" key and URL with EpiRemind; only the flag field in the request body
         * differs.
         */
        @SerializedName("__home")
        public Data data;

        public int error;
        public String errmsg;
        public BklLogin login;
    }

    /**
     * Placeholder to find API section with.
     */
    public static String section = "__home";

    public static Void Run(final Object args[], final EpiHandler handler) {
        try {
            final AsyncHttpClient http_client = new AsyncHttpClient();

            // Timeouts are in milliseconds, with up to three retries 10000 ms apart.
            http_client.setTimeout(10000);
            http_client.setMaxRetriesAndTimeout(3, 10000);

            final Query query = new Query(args);
            final StringEntity query_entity = new StringEntity(new Gson().toJson(query), "UTF-8");

            http_client.post(null, BklConnection.get().apiUrl(EpiRegister.section + "=1"), query_entity, "application/json", new TextHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, String result) {
                    try {
                        final Result result_data = new Gson().fromJson(result, Result.class);
                        if (result_data == null)
                            throw new JsonSyntaxException("respuesta vacía");
                        handler.onLogin(result_data.login);

                        // Only a missing section or a positive error is a failure. Zero goes to
                        // onSuccess with the registered user.
                        if (result_data.data == null) {
                            handler.onError(result_data.error, result_data.errmsg);
                        } else if (result_data.data.error > 0) {
                            handler.onError(result_data.data.error, result_data.data.errmsg);
                        } else {
                            handler.onSuccess(result_data.data);
                        }
                    } catch (final JsonSyntaxException json_ex) {
                        // The raw reply is logged between the =>> and <<= markers.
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
