/*
 * Ends the current session by posting a logout flag to the "__home" section and reports the reply
 * through an EpiHandler. Query carries only the flag. The reply's "__home" object fills Data,
 * which has just an error code and a message. The handler gets onLogin, then onError or onSuccess.
 * Bad JSON, network errors and setup failures go to App.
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

public class EpiLogout {

    /**
     * The same section as EpiLogin; this class reads the "__logout_error" and "__logout_errmsg"
     * keys inside it.
     */
    public static String section = "__home";

    public static class Query {
        public int __logout = 1;
        /**
         * params is unused, so the body is always {"__logout":1}.
         */
        public Query(Object[] params) {

        }
    }

    public static class Result {
        public int error;
        public String errmsg;
        @SerializedName("__home") public Data data;
        public BklLogin login;
    }

    public static class Data {
        @SerializedName("__logout_errmsg") public String errmsg;
        /**
         * Defaults to 0, so a reply without this key counts as a successful logout.
         */
        @SerializedName("__logout_error") public int error = 0;
    }

    public static Void Run(Object[] params, final EpiHandler handler) 
    {
        try {
            AsyncHttpClient http_client = new AsyncHttpClient();
            http_client.setTimeout(10000);
            http_client.setMaxRetriesAndTimeout(3, 10000);
            final Query query = new Query(params);
            StringEntity entity = new StringEntity(new Gson().toJson(query), "UTF-8");
            // Posts to the URL for "__home=1".
            http_client.post(null, BklConnection.get().apiUrl(section+"=1"), entity, "application/json", new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String response) {
                    try {
                        Result obj = new Gson().fromJson(response, Result.class);
                        if(obj == null)
                            throw new JsonSyntaxException("respuesta vacía");
                        // The login sent back here reaches the handler before the logout's own
                        // result is checked.
                        handler.onLogin(obj.login);
                        // The top-level error is used only when the "__home" object is absent; a
                        // section error above 0 takes priority over success.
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
                    // The handler is not called on a transport failure.
                    App.get().networkError(throwable.toString());
                }
            });
        }
        catch(Exception e) {
            e.printStackTrace();
            // Exceptions raised before the request is sent end here, and Run still returns null.
            App.get().applicationError(e.toString());
        }
        return null;
    }

}
