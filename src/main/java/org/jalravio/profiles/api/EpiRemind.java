/*
 * Sends a BklUser to the backend's "__home" section under the __remind flag and reports the
 * outcome to an EpiHandler. Run builds the Query, posts it as UTF-8 JSON asynchronously, and
 * returns null at once. Each parsed reply goes to onLogin first. It then goes to onError when the
 * "__home" object is missing or its code is positive, and otherwise to onSuccess with a
 * status-only Data. Network, parsing and setup failures are reported to App instead.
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

public class EpiRemind {

    /**
     * Request class.
     */
    public static class Query {

        public int __remind = 1;
        public BklUser remind_user;

        /**
         * args[0] must be a BklUser or null. A null is omitted from the JSON, and an empty array
         * throws inside Run's try block.
         */
        public Query(Object args[]) {
            this.remind_user = (BklUser) args[0];
        }
    }

    /**
     * Response data class.
     */
    public static class Data {

        /**
         * Stays 0 unless the reply sets it, so an absent key means success.
         */
        @SerializedName("__remind_error")
        public int error = 0;
        @SerializedName("__remind_errmsg")
        public String errmsg;
    }

    /**
     * Response class.
     */
    public static class Result {

        /**
         * Same key and URL as EpiRegister; annotation values must be constants, so section cannot
         * be used here.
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

            http_client.setTimeout(10000);
            http_client.setMaxRetriesAndTimeout(3, 10000);

            final Query query = new Query(args);
            final StringEntity query_entity = new StringEntity(new Gson().toJson(query), "UTF-8");

            http_client.post(null, BklConnection.get().apiUrl(EpiRemind.section + "=1"), query_entity, "application/json", new TextHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, String result) {
                    try {
                        // Gson gives null for an empty body, which the next check turns into a
                        // JsonSyntaxException.
                        final Result result_data = new Gson().fromJson(result, Result.class);
                        if (result_data == null)
                            throw new JsonSyntaxException("respuesta vacía");
                        handler.onLogin(result_data.login);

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
                    // The handler gets no callback on a network failure.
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
