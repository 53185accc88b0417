/*
 * Asks the "__my" section for the current membership and reports the reply through an EpiHandler.
 * Query has only a flag; Gson posts it and maps the reply's "__my" object to Data. Data holds the
 * membership and a section error. After onLogin, a missing section or a positive error goes to
 * onError, and otherwise Data goes to onSuccess. Other failures are reported through App.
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
import org.jalravio.profiles.objects.BklMembership;

public class EpiMembership {

    /**
     * Appended with "=1" for the URL, and it matches the literal key on Result.data.
     */
    public static String section = "__my";

    public static class Query {
        public int __membership = 1;
        /**
         * Ignores params; the body is always {"__membership":1}.
         */
        public Query(Object[] params) {

        }
    }

    public static class Result {
        public int error;
        public String errmsg;
        @SerializedName("__my") public Data data;
        public BklLogin login;
    }

    public static class Data {
        @SerializedName("__membership_errmsg") public String errmsg;
        /**
         * 0 unless the reply sets it, and only values above 0 count as errors.
         */
        @SerializedName("__membership_error") public int error = 0;
        /**
         * Null when the reply lacks "membership"; onSuccess is still called.
         */
        public BklMembership membership;
    }

    public static Void Run(Object[] params, final EpiHandler handler) 
    {
        try {
            AsyncHttpClient http_client = new AsyncHttpClient();
            http_client.setTimeout(10000);
            http_client.setMaxRetriesAndTimeout(3, 10000);
            final Query query = new Query(params);
            // The JSON is UTF-8 encoded and sent with the application/json content type.
            StringEntity entity = new StringEntity(new Gson().toJson(query), "UTF-8");
            http_client.post(null, BklConnection.get().apiUrl(section+"=1"), entity, "application/json", new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String response) {
                    try {
                        Result obj = new Gson().fromJson(response, Result.class);
                        if(obj == null)
                            throw new JsonSyntaxException("respuesta vacía");

                        // Always comes first, with a null login if the reply has none.
                        handler.onLogin(obj.login);
                        // Without a "__my" object, the top-level error and errmsg are reported.
                        if(obj.data == null)
                            handler.onError(obj.error, obj.errmsg);
                        else if(obj.data.error > 0)
                            handler.onError(obj.data.error, obj.data.errmsg);
                        else
                            handler.onSuccess(obj.data);
                    }
                    catch(JsonSyntaxException e) {
                        // Empty and malformed replies both end here, and the raw text is included
                        // for diagnosis.
                        App.get().jsonError(e.toString()+" =>>"+response+"<<=");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    throwable.printStackTrace();
                    App.get().networkError(throwable.toString());
                }
            });
        }
        catch(Exception e) {
            e.printStackTrace();
            // No handler callback happens when building the request fails.
            App.get().applicationError(e.toString());
        }
        return null;
    }

}
