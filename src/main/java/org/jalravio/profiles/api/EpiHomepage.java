/*
 * Fetches the homepage adverts with a JSON POST and hands the parsed "__adverts" section to an
 * EpiHandler. The Query carries only a flag. The reply fills Result, and its nested Data holds a
 * section error code, a message and the list of adverts. After onLogin, a missing section yields
 * the top-level error, a positive section error yields that error, and otherwise Data goes to
 * onSuccess. Parse, network and setup failures are reported through App.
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
import org.jalravio.profiles.objects.BklAdvert;
import org.jalravio.profiles.objects.BklLogin;

public class EpiHomepage {
    /**
     * Appended with "=1" to form the request URL, and also the literal JSON key that Result.data
     * is read from.
     */
    public static String section = "__adverts";

    public static class Query {
        public int __homepage = 1;
        /**
         * The params array is ignored, so the body is always {"__homepage":1}.
         */
        public Query(Object[] params) {

        }
    }

    public static class Result {
        public int error;
        public String errmsg;
        @SerializedName("__adverts") public Data data;
        public BklLogin login;
    }

    public static class Data {
        @SerializedName("__homepage_errmsg") public String errmsg;
        /**
         * Defaults to 0 when the key is absent, which sends the reply down the success path.
         */
        @SerializedName("__homepage_error") public int error = 0;
        /**
         * Stays null if the reply has no "homepages" key; onSuccess still receives the Data.
         */
        public ArrayList<BklAdvert> homepages;
    }

    public static Void Run(Object[] params, final EpiHandler handler) 
    {
        try {
            AsyncHttpClient http_client = new AsyncHttpClient();
            http_client.setTimeout(10000);
            http_client.setMaxRetriesAndTimeout(3, 10000);
            final Query query = new Query(params);
            StringEntity entity = new StringEntity(new Gson().toJson(query), "UTF-8");
            http_client.post(null, BklConnection.get().apiUrl(section+"=1"), entity, "application/json", new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String response) {
                    try {
                        Result obj = new Gson().fromJson(response, Result.class);
                        // An empty body makes fromJson return null, and this sends it to the same
                        // jsonError report as malformed JSON.
                        if(obj == null)
                            throw new JsonSyntaxException("respuesta vacía");

                        handler.onLogin(obj.login);
                        // No "__adverts" object means the section was not answered, so the
                        // top-level error and errmsg are used instead.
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
                    // Only the throwable's text reaches App; the status code and body are dropped,
                    // and the handler is not told.
                    App.get().networkError(throwable.toString());
                }
            });
        }
        catch(Exception e) {
            e.printStackTrace();
            App.get().applicationError(e.toString());
        }
        // The result arrives only through the handler or App callbacks; Run itself always returns
        // null.
        return null;
    }

}
