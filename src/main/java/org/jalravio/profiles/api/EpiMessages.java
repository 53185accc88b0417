/*
 * Loads one page of messages for a user from the "__messaging" section and reports it through an
 * EpiHandler. Query takes the user id and page number from params. The reply's "__messaging"
 * object fills Data with the messages, the echoed user id and page, and a has_more flag. The
 * handler gets onLogin, then onError or onSuccess with Data. Failures in parsing, transport or
 * setup go to App.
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
import org.jalravio.profiles.objects.BklMessage;

public class EpiMessages {

    /**
     * Appended with "=1" to build the URL; the same literal key names Result.data.
     */
    public static String section = "__messaging";

    public static class Query {
        public int __messages_load = 1;
        public String user_id;
        public Integer page;
        public Query(Object[] params) {
            // params[0] must be a String and params[1] an Integer or null; other types throw and
            // are caught in Run.
            this.user_id = (String)params[0];
            // An Integer, so a null page is left out of the body rather than sent as 0.
            this.page = (Integer)params[1];
        }
    }

    public static class Result {
        public int error;
        public String errmsg;
        @SerializedName("__messaging") public Data data;
        public BklLogin login;
    }

    public static class Data {
        @SerializedName("__messages_load_errmsg") public String errmsg;
        @SerializedName("__messages_load_error") public int error = 0;
        public ArrayList<BklMessage> messages;
        /**
         * Echoed back, so a caller can match a reply to the user it asked about.
         */
        public String user_id;
        /**
         * An int taken from the reply, 0 when absent; Run passes it on without reading it.
         */
        public int has_more;
        /**
         * The page the reply covers; null if the reply omits it.
         */
        public Integer page;
    }

    public static Void Run(Object[] params, final EpiHandler handler) 
    {
        try {
            AsyncHttpClient http_client = new AsyncHttpClient();
            http_client.setTimeout(10000);
            http_client.setMaxRetriesAndTimeout(3, 10000);
            final Query query = new Query(params);
            // Example body: {"__messages_load":1,"user_id":"7","page":2}.
            StringEntity entity = new StringEntity(new Gson().toJson(query), "UTF-8");
            http_client.post(null, BklConnection.get().apiUrl(section+"=1"), entity, "application/json", new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String response) {
                    try {
                        Result obj = new Gson().fromJson(response, Result.class);
                        if(obj == null)
                            throw new JsonSyntaxException("respuesta vacía");

                        // Runs before the section checks, even on error replies.
                        handler.onLogin(obj.login);
                        // A "__messaging" object with "__messages_load_error" 0 or missing passes
                        // Data to onSuccess; an error above 0 goes to onError.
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
                    // Only the throwable's text is reported; the status code and body are lost.
                    App.get().networkError(throwable.toString());
                }
            });
        }
        catch(Exception e) {
            e.printStackTrace();
            // Catches bad params and body-encoding errors before any request.
            App.get().applicationError(e.toString());
        }
        // The messages reach the caller only through the handler; Run always returns null.
        return null;
    }

}
