/*
 * Fetches a profile and passes it to an EpiHandler. Run builds a Query from args, posts it as
 * UTF-8 JSON to the URL for "__profile=1" without waiting, and returns null. The reply is parsed
 * into Result and onLogin sees its login field first. Then onError receives either the top-level
 * error or the section error, or onSuccess receives Data with the user, sections, images and acis.
 * Failures that happen before parsing are reported to App, and the handler hears nothing.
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
import org.jalravio.profiles.objects.BklImage;
import org.jalravio.profiles.objects.BklLogin;
import org.jalravio.profiles.objects.BklSection;
import org.jalravio.profiles.objects.BklUser;

public class EpiProfile {

    /**
     * Request class.
     */
    public static class Query {

        public int __profile = 1;
        public String user_id;
        public String nick;

        /**
         * Requires two String args, user_id then nick. Either may be null, in which case Gson
         * omits it from the body.
         */
        public Query(Object args[]) {
            this.user_id = (String) args[0];
            this.nick = (String) args[1];
        }
    }

    /**
     * Response data class.
     */
    public static class Data {

        @SerializedName("__profile_error")
        public int error = 0;
        @SerializedName("__profile_errmsg")
        public String errmsg;

        /**
         * Each of these is null when its key is missing from the reply; the lists are not replaced
         * by empty ones.
         */
        public BklUser user;
        public ArrayList<BklSection> profile;
        public ArrayList<BklImage> images;
        public ArrayList<String> acis;
    }

    /**
     * Response class.
     */
    public static class Result {

        /**
         * Same key as section, repeated as a literal because annotation values must be
         * compile-time constants.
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

            http_client.post(null, BklConnection.get().apiUrl(EpiProfile.section + "=1"), query_entity, "application/json", new TextHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, String result) {
                    try {
                        // An empty body parses to null and is rethrown as JsonSyntaxException, so
                        // it reaches jsonError with the raw text.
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
                        // The body is logged between =>> and <<= so that leading or trailing
                        // whitespace and an empty reply stay visible.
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
