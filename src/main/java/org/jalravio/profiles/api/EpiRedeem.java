/*
 * Submits a code to the backend's "__my" section and reports the outcome to an EpiHandler. Run
 * wraps args in a Query, posts the JSON asynchronously to the URL made from section, and returns
 * null without waiting. A parsed reply calls onLogin first. It then calls onError for a missing
 * section or a positive code, and otherwise calls onSuccess with a Data that has only the status
 * fields. Transport failures, bad JSON and errors raised while building the request go to App
 * alone.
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

public class EpiRedeem {

    /**
     * Request class.
     */
    public static class Query {

        public String code;
        public int __redeem = 1;

        /**
         * args[0] must be a String or null. A null code is left out of the body, and an empty
         * array throws and is reported through applicationError.
         */
        public Query(Object args[]) {
            code = (String) args[0];
        }
    }

    /**
     * Response data class.
     */
    public static class Data {

        /**
         * Defaults to 0 when the key is absent, which routes the reply to onSuccess.
         */
        @SerializedName("__redeem_error")
        public int error = 0;
        @SerializedName("__redeem_errmsg")
        public String errmsg;
    }

    /**
     * Response class.
     */
    public static class Result {

        /**
         * Repeats section as a literal, since annotation values must be compile-time constants.
         */
        @SerializedName("__my")
        public Data data;

        public int error;
        public String errmsg;
        public BklLogin login;
    }

    /**
     * Placeholder to find API section with.
     */
    public static String section = "__my";

    public static Void Run(final Object args[], final EpiHandler handler) {
        try {
            final AsyncHttpClient http_client = new AsyncHttpClient();

            http_client.setTimeout(10000);
            http_client.setMaxRetriesAndTimeout(3, 10000);

            final Query query = new Query(args);
            final StringEntity query_entity = new StringEntity(new Gson().toJson(query), "UTF-8");

            http_client.post(null, BklConnection.get().apiUrl(EpiRedeem.section + "=1"), query_entity, "application/json", new TextHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, String result) {
                    try {
                        final Result result_data = new Gson().fromJson(result, Result.class);
                        if (result_data == null)
                            throw new JsonSyntaxException("respuesta vacía");
                        handler.onLogin(result_data.login);

                        // Example: a reply without "__my" calls onError with the top-level error
                        // and errmsg, while a reply whose "__my" has error 4 calls onError(4,
                        // errmsg).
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
