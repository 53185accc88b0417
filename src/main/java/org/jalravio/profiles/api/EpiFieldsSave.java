/*
 * Sends a list of profile fields to the server as a JSON POST and reports the reply through an
 * EpiHandler. Run builds a Query from params and serializes it with Gson. It posts the body to the
 * URL for the "__my" section, then reads the reply into Result, whose "__my" object becomes Data.
 * The handler gets onLogin first, then one of onError or onSuccess. An empty or malformed reply, a
 * network failure or an exception while building the request goes to App instead, and the handler
 * is not called.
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
import org.jalravio.profiles.objects.BklField;
import org.jalravio.profiles.objects.BklLogin;

public class EpiFieldsSave {

    public static String section = "__my";

    public static class Query {
        public int __profile_update = 1;
        public ArrayList<BklField> fields;
        public Query(Object[] params) {
            // Unchecked cast: if params is empty or params[0] is not an ArrayList, this throws
            // inside Run's try, the error goes to App.applicationError, and no request is sent.
            this.fields = (ArrayList<BklField>) params[0];
        }
    }

    public static class Result {
        public int error;
        public String errmsg;
        @SerializedName("__my") public Data data;
        public BklLogin login;
    }

    public static class Data {
        @SerializedName("__profile_update_errmsg") public String errmsg;
        /**
         * Starts at 0, so a "__my" object that lacks this key counts as success.
         */
        @SerializedName("__profile_update_error") public int error = 0;
        public ArrayList<BklField> fields;

    }

    public static Void Run(Object[] params, final EpiHandler handler) 
    {
        try {
            AsyncHttpClient http_client = new AsyncHttpClient();
            // Connection and socket timeout of 10000 ms, that is 10 seconds.
            http_client.setTimeout(10000);
            // Allows up to three retries, with a 10000 ms pause between them.
            http_client.setMaxRetriesAndTimeout(3, 10000);
            final Query query = new Query(params);
            // Gson writes the public fields and leaves out null ones, so the body looks like
            // {"__profile_update":1,"fields":[...]}, or just {"__profile_update":1} when the list
            // is null.
            StringEntity entity = new StringEntity(new Gson().toJson(query), "UTF-8");
            http_client.post(null, BklConnection.get().apiUrl(section+"=1"), entity, "application/json", new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String response) {
                    try {
                        Result obj = new Gson().fromJson(response, Result.class);
                        // Gson returns null for an empty body, so this turns an empty reply into a
                        // parse error that is reported with the raw response.
                        if(obj == null)
                            throw new JsonSyntaxException("respuesta vacía");

                        // Runs before any error check, so the login state is passed on even when
                        // the save fails, and it may be null.
                        handler.onLogin(obj.login);
                        if(obj.data == null)
                            handler.onError(obj.error, obj.errmsg);
                        else if(obj.data.error > 0)
                            handler.onError(obj.data.error, obj.data.errmsg);
                        else
                            handler.onSuccess(obj.data);
                    }
                    catch(JsonSyntaxException e) {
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
            App.get().applicationError(e.toString());
        }
        return null;
    }

}
