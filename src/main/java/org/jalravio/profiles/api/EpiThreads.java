/*
 * Sends one conversation-list request. Query turns the positional params into a JSON body, Run
 * posts it to the api url of the "__messaging" section, and the reply is parsed into Result. For a
 * parsed reply the handler hears onLogin first, then onError or onSuccess with the Data. An empty
 * or malformed reply, a network failure or a bad params array goes to App's error helpers instead,
 * and the handler is not called at all.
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
import org.jalravio.profiles.objects.BklThread;

/**
 * Loads the conversations (all, or only those with unread messages) from the "__messaging" section.
 */
public class EpiThreads {

    public static String section = "__messaging";

    public static class Query {
        /**
         * Always serialised as 1. Gson leaves null fields out by default, so only the boxed
         * parameters that are set reach the body.
         */
        public int __threads = 1;
        public Integer unread;
        public Integer page;
        public Boolean all;
        public Query(Object[] params) {
            // params: 1 for only the threads with unread messages else 0, the page from 0, and
            // whether to send the whole list at once.
            this.unread = (Integer)params[0];
            this.page = (Integer)params[1];
            this.all = (Boolean)params[2];
        }
    }

    public static class Result {
        public int error;
        public String errmsg;
        @SerializedName("__messaging") public Data data;
        public BklLogin login;
    }

    public static class Data {
        @SerializedName("__threads_errmsg") public String errmsg;
        @SerializedName("__threads_error") public int error = 0;
        public ArrayList<BklThread> threads;
    }

    public static Void Run(Object[] params, final EpiHandler handler) 
    {
        try {
            AsyncHttpClient http_client = new AsyncHttpClient();
            http_client.setTimeout(10000);
            // Each request waits up to 10000 ms and is retried up to 3 times.
            http_client.setMaxRetriesAndTimeout(3, 10000);
            final Query query = new Query(params);
            StringEntity entity = new StringEntity(new Gson().toJson(query), "UTF-8");
            // apiUrl appends the session parameter when logged in, and the reply is read as text
            // so Gson can parse it below.
            http_client.post(null, BklConnection.get().apiUrl(section+"=1"), entity, "application/json", new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String response) {
                    try {
                        Result obj = new Gson().fromJson(response, Result.class);
                        // An empty body parses to null; turning it into a syntax error sends it to
                        // the catch below.
                        if(obj == null)
                            throw new JsonSyntaxException("respuesta vacía");

                        handler.onLogin(obj.login);
                        // A missing section object means a top-level error. A section error code
                        // above 0 comes next. Only an error of 0, which is also the default when
                        // the field is absent, reaches onSuccess.
                        if(obj.data == null)
                            handler.onError(obj.error, obj.errmsg);
                        else if(obj.data.error > 0)
                            handler.onError(obj.data.error, obj.data.errmsg);
                        else
                            handler.onSuccess(obj.data);
                    }
                    catch(JsonSyntaxException e) {
                        // The raw response is put in the message between the markers.
                        App.get().jsonError(e.toString()+" =>>"+response+"<<=");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    throwable.printStackTrace();
                    // Only the toast reports this; the handler gets no callback.
                    App.get().networkError(throwable.toString());
                }
            });
        }
        catch(Exception e) {
            e.printStackTrace();
            App.get().applicationError(e.toString());
        }
        // Always null; results travel only through the handler.
        return null;
    }

}
