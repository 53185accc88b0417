/*
 * Logs a user in by posting the account's nick and password, together with client details, to the
 * "__home" section. Query pulls its values from a BklAccount in params and from App and BklClient.
 * The reply's "__home" object fills Data with a login error code, a message and the logged-in
 * user. The handler gets onLogin with the session login, then onError or onSuccess with Data.
 * Other failures are reported through App.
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
import org.jalravio.profiles.objects.BklAccount;
import org.jalravio.profiles.objects.BklClient;
import org.jalravio.profiles.objects.BklLogin;
import org.jalravio.profiles.objects.BklUser;

public class EpiLogin {

    /**
     * Shared with EpiLogout; each class reads different error keys inside the "__home" object.
     */
    public static String section = "__home";

    public static class Query {
        public BklClient client;
        public int __login = 1;
        public String nick;
        public String password;
        public Integer noxxx;
        public Query(Object[] params) {
            // params[0] must be a BklAccount; any other type, or an empty array, throws here and
            // is caught in Run.
            this.nick = ((BklAccount)params[0]).nick;
            this.password = ((BklAccount)params[0]).password;
            // 0 when App reports the plugin as installed, otherwise 1; it is boxed, so it is
            // always present in the body.
            this.noxxx = App.get().isInstalledPluginXX() ? 0 : 1;
            // The current client is sent along with the credentials.
            this.client = BklClient.getCurrentClient();
        }
    }

    public static class Result {
        public int error;
        public String errmsg;
        @SerializedName("__home") public Data data;
        public BklLogin login;
    }

    public static class Data {
        @SerializedName("__login_errmsg") public String errmsg;
        /**
         * A missing "__login_error" key leaves 0, which means the login succeeded.
         */
        @SerializedName("__login_error") public int error = 0;
        /**
         * The user the reply describes as logged in; it may be null even on success if the key is
         * absent.
         */
        public BklUser logged_user;
    }

    public static Void Run(Object[] params, final EpiHandler handler) 
    {
        try {
            AsyncHttpClient http_client = new AsyncHttpClient();
            http_client.setTimeout(10000);
            http_client.setMaxRetriesAndTimeout(3, 10000);
            final Query query = new Query(params);
            // Example body: {"client":{...},"__login":1,"nick":"...","password":"...","noxxx":1};
            // a null nick or password is left out.
            StringEntity entity = new StringEntity(new Gson().toJson(query), "UTF-8");
            http_client.post(null, BklConnection.get().apiUrl(section+"=1"), entity, "application/json", new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String response) {
                    try {
                        Result obj = new Gson().fromJson(response, Result.class);
                        if(obj == null)
                            throw new JsonSyntaxException("respuesta vacía");
                        // Called first, on every parsed reply, so session state is updated before
                        // the outcome is known.
                        handler.onLogin(obj.login);
                        // For example, "__home":{"__login_error":2,...} gives onError(2, errmsg);
                        // with no "__home" object the top-level error is used instead.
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
                    // Network errors go to App only; the handler is not called.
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
