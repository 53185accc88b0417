/*
 * Posts a user id together with a list of images to the "__admin" section and reports the reply
 * through an EpiHandler. Query takes both values from params by position. Gson sends them as JSON
 * and maps the reply's "__admin" object to Data, which echoes an image list and carries a section
 * error. The handler sees onLogin, then onError or onSuccess. Empty or malformed JSON, transport
 * failures and exceptions while building the request are reported only to App.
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

public class EpiImglevel {

    public static String section = "__admin";

    public static class Query {
        public int __imglevel = 1;
        public String user_id;
        public ArrayList<BklImage> images;
        public Query(Object[] params) {
            // params[0] must be a String and params[1] an ArrayList; a wrong type or a short array
            // throws here and ends in App.applicationError.
            this.user_id = (String)params[0];
            this.images = (ArrayList<BklImage>) params[1];
        }
    }

    public static class Result {
        public int error;
        public String errmsg;
        @SerializedName("__admin") public Data data;
        public BklLogin login;
    }

    public static class Data {
        @SerializedName("__imglevel_errmsg") public String errmsg;
        /**
         * Missing from the reply means 0, and 0 means success.
         */
        @SerializedName("__imglevel_error") public int error = 0;
        /**
         * The images list as returned in the reply, separate from the list that was sent.
         */
        public ArrayList<BklImage> images;
    }

    public static Void Run(Object[] params, final EpiHandler handler) 
    {
        try {
            AsyncHttpClient http_client = new AsyncHttpClient();
            http_client.setTimeout(10000);
            http_client.setMaxRetriesAndTimeout(3, 10000);
            final Query query = new Query(params);
            // For example {"__imglevel":1,"user_id":"42","images":[...]}; a null user_id or images
            // is left out of the body.
            StringEntity entity = new StringEntity(new Gson().toJson(query), "UTF-8");
            http_client.post(null, BklConnection.get().apiUrl(section+"=1"), entity, "application/json", new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String response) {
                    try {
                        Result obj = new Gson().fromJson(response, Result.class);
                        if(obj == null)
                            throw new JsonSyntaxException("respuesta vacía");

                        handler.onLogin(obj.login);
                        // Checks run in this order: no "__admin" object gives onError(error,
                        // errmsg) from the top level; a section error of, say, 3 gives onError(3,
                        // errmsg); otherwise Data goes to onSuccess.
                        if(obj.data == null)
                            handler.onError(obj.error, obj.errmsg);
                        else if(obj.data.error > 0)
                            handler.onError(obj.data.error, obj.data.errmsg);
                        else
                            handler.onSuccess(obj.data);
                    }
                    catch(JsonSyntaxException e) {
                        // The exception text and the full raw response, wrapped in =>> and <<=,
                        // are logged together.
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
            // Catches setup failures such as bad params; the handler is never called for these.
            e.printStackTrace();
            App.get().applicationError(e.toString());
        }
        return null;
    }

}
