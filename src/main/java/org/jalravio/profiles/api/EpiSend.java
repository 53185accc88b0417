/*
 * Sends a message to the backend's "__messaging" section and reports the result to an EpiHandler.
 * Run builds a Query from four positional args, posts it as JSON without waiting, and returns
 * null. The reply's login reaches onLogin before onError or onSuccess is chosen. Network failures,
 * unparseable replies and errors while building the request go to App and not to the handler.
 */
package org.jalravio.profiles.api;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.jalravio.profiles.App;
import org.jalravio.profiles.BklConnection;
import org.jalravio.profiles.objects.BklLogin;

public class EpiSend {

     public static class Query {

        public int __message_send = 1;
        public String user_id;
        public String text;
        public ArrayList<String> images;
        public ArrayList<Double> coord;

        /**
         * Needs an array of at least four entries even when images and coord are absent: user_id,
         * text, then an ArrayList of Strings and an ArrayList of Doubles, each of which may be
         * null. The list casts are unchecked, so wrong element types are not caught here. Null
         * fields are left out of the JSON.
         */
        public Query(Object args[]) {
            this.user_id = (String) args[0];
            this.text = (String) args[1];

            if (args[2] != null) {
                this.images = (ArrayList<String>) args[2];
            }
            if (args[3] != null) {
                this.coord = (ArrayList<Double>) args[3];
            }
        }
    }

    /**
     * Response data class.
     */
    public static class Data {

        /**
         * An absent key leaves 0, so the reply counts as success.
         */
        @SerializedName("__message_send_error")
        public int error = 0;
        @SerializedName("__message_send_errmsg")
        public String errmsg;

        /**
         * Null when the reply has no messages_quota object, even on success.
         */
        public BKLMessagesQuota messages_quota;
        
        public class BKLMessagesQuota {
            public int maximum;
            public int remaining;
        }
    }

    /**
     * Response class.
     */
    public static class Result {

        /**
         * A literal copy of section, since annotation values must be compile-time constants.
         */
        @SerializedName("__messaging")
        public Data data;
        public int error;
        public String errmsg;
        public BklLogin login;
    }
    /**
     * Used to build the URL argument "__messaging=1".
     */
    public static String section = "__messaging";

    public static Void Run(final Object args[], final EpiHandler handler) {
        try {
            final AsyncHttpClient http_client = new AsyncHttpClient();

            // Timeouts are in milliseconds; the next line allows three retries 10000 ms apart.
            http_client.setTimeout(10000);
            http_client.setMaxRetriesAndTimeout(3, 10000);

            final Query query = new Query(args);
            final StringEntity query_entity = new StringEntity(new Gson().toJson(query), "UTF-8");

            http_client.post(null, BklConnection.get().apiUrl(EpiSend.section + "=1"), query_entity, "application/json", new TextHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, String result) {
                    try {
                        final Result result_data = new Gson().fromJson(result, Result.class);
                        if (result_data == null)
                            throw new JsonSyntaxException("respuesta vacía");
                        handler.onLogin(result_data.login);

                        // Only a missing section or a positive code is an error. On success the
                        // quota is passed along within Data.
                        if (result_data.data == null) {
                            handler.onError(result_data.error, result_data.errmsg);
                        } else if (result_data.data.error > 0) {
                            handler.onError(result_data.data.error, result_data.data.errmsg);
                        } else {
                            handler.onSuccess(result_data.data);
                        }
                    } catch (final JsonSyntaxException json_ex) {
                        // Logs the parse error with the raw body between =>> and <<=, so an empty
                        // reply shows up as =>><<=.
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
