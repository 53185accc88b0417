/*
 * Sends one user search. Query maps the positional params onto a JSON body, and Run posts it to
 * the api url of the "__profiles" section and reads the reply into Result. With a parsed reply the
 * handler first receives the login, then onError or onSuccess with the Data. Empty or malformed
 * replies, network failures and bad params go to App's error helpers and leave the handler
 * uncalled.
 */
package org.jalravio.profiles.api;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.jalravio.profiles.App;
import org.jalravio.profiles.BklConnection;
import org.jalravio.profiles.objects.BklLogin;
import org.jalravio.profiles.objects.BklUser;

/**
 * Loads one page (or, with all, the whole list) of users of one kind from the "__profiles" section.
 */
public class EpiUsers {

    public static String section = "__profiles";

    public static class Query {
        /**
         * Always 1 in the body. Null fields such as filters or all are left out by Gson.
         */
        public int __search = 1;
        public String search;
        public HashMap<String,String> filters;
        public Integer page;
        public Boolean all;
        public Query(Object[] params) {
            // params: the list kind, the filters or null, the page from 0, and whether to send the
            // whole list at once.
            this.search = (String)params[0];
            // An unchecked cast: any Map subtype other than HashMap throws here, and Run reports
            // that as an application error.
            this.filters = (HashMap<String,String>)params[1];
            this.page = (Integer)params[2];
            this.all = (Boolean)params[3];
        }
    }

    public static class Result {
        public int error;
        public String errmsg;
        @SerializedName("__profiles") public Data data;
        public BklLogin login;
    }

    public static class Data {
        @SerializedName("__search_errmsg") public String errmsg;
        @SerializedName("__search_error") public int error = 0;
        public ArrayList<BklUser> search_results;
    }

    public static Void Run(Object[] params, final EpiHandler handler) 
    {
        try {
            AsyncHttpClient http_client = new AsyncHttpClient();
            http_client.setTimeout(10000);
            http_client.setMaxRetriesAndTimeout(3, 10000);
            // The query is built inside the try, so wrong or missing params end in
            // applicationError rather than a crash.
            final Query query = new Query(params);
            StringEntity entity = new StringEntity(new Gson().toJson(query), "UTF-8");
            // The session is added to the url by apiUrl when logged in.
            http_client.post(null, BklConnection.get().apiUrl(section+"=1"), entity, "application/json", new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String response) {
                    try {
                        Result obj = new Gson().fromJson(response, Result.class);
                        // A blank response gives null, which is rethrown as a syntax error so it
                        // is reported like malformed JSON.
                        if(obj == null)
                            throw new JsonSyntaxException("respuesta vacía");

                        handler.onLogin(obj.login);
                        // No "__profiles" object falls back to the top-level error. A positive
                        // section error goes to onError. Otherwise the Data, with its
                        // search_results, goes to onSuccess.
                        if(obj.data == null)
                            handler.onError(obj.error, obj.errmsg);
                        else if(obj.data.error > 0)
                            handler.onError(obj.data.error, obj.data.errmsg);
                        else
                            handler.onSuccess(obj.data);
                    }
                    catch(JsonSyntaxException e) {
                        // Reports the parse failure together with the raw response text.
                        App.get().jsonError(e.toString()+" =>>"+response+"<<=");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    throwable.printStackTrace();
                    // Network failures are only logged and toasted; no "_error" message is posted
                    // for them.
                    App.get().networkError(throwable.toString());
                }
            });
        }
        catch(Exception e) {
            e.printStackTrace();
            App.get().applicationError(e.toString());
        }
        // The Void result is always null; callers get results only through the handler.
        return null;
    }

}
