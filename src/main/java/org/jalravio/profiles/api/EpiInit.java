/*
 * Loads the start-up state in one JSON POST that asks for both the "__init" and "__adverts"
 * sections. Query fills itself from the current client and the I18n state rather than from params.
 * The reply fills Result with DataInit (client, translations, logged-in user) and DataAdverts (a
 * cascade of adverts). Unlike the single-section requests, success hands the whole Result to the
 * handler. Failures while parsing, sending or building the request go to App.
 */
package org.jalravio.profiles.api;

import com.cyrotec.tools.i18n.I18n;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;
import java.util.TreeMap;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.jalravio.profiles.App;
import org.jalravio.profiles.BklConnection;
import org.jalravio.profiles.objects.BklAdvert;
import org.jalravio.profiles.objects.BklClient;
import org.jalravio.profiles.objects.BklLogin;
import org.jalravio.profiles.objects.BklUser;

public class EpiInit {

    /**
     * Already holds both "=1" pairs, so it is passed to apiUrl unchanged instead of having "=1"
     * appended.
     */
    public static String sections = "__init=1&__adverts=1";

    public static class Query {
        /**
         * Each of these flags is serialized as the number 1, asking for the matching part of the
         * reply.
         */
        public int __client = 1;
        public int __i18n = 1;
        public int i18n_struct = 1;
        public int __session = 1;
        public int __cascade = 1;
        public BklClient client;
        public String i18n_sections;
        public ArrayList<String> i18n_prefs;
        public String i18n_cached_code;
        public String i18n_cached_version;

        /**
         * params is not read; every value comes from shared singletons when the Query is
         * constructed.
         */
        public Query(Object[] params) {
            this.client = BklClient.getCurrentClient();
            this.i18n_prefs = new ArrayList<>();
            // A one-element list holding the current I18n language.
            this.i18n_prefs.add(I18n.get().getLanguage());
            // The cached translation code and version are sent with the request; DataInit has
            // i18n_code and i18n_version fields for the reply's values.
            this.i18n_cached_code = I18n.get().getCode();
            this.i18n_cached_version = I18n.get().getVersion();
            // Requests translations for the "__all" section name.
            this.i18n_sections = "__all";
        }
    }

    public static class Result {
        public int error;
        public String errmsg;
        @SerializedName("__init") public DataInit data_init;
        @SerializedName("__adverts") public DataAdverts data_adverts;
        public BklLogin login;
    }

    /**
     * The adverts part of the reply. It may be null when the "__adverts" object is absent, and
     * that alone does not cause onError.
     */
    public class DataAdverts {
        public ArrayList<BklAdvert> cascade;
    }

    /**
     * Filled from the "__init" object; its presence is the only test Run applies before reporting
     * success.
     */
    public static class DataInit {
        public BklClient client;
        /**
         * A TreeMap, so the translation keys are kept in sorted order.
         */
        public TreeMap<String,String> i18n;
        public String i18n_code;
        public String i18n_version;
        public BklUser logged_user;
    }

    public static Void Run(Object[] params, final EpiHandler handler) 
    {
        try {
            AsyncHttpClient http_client = new AsyncHttpClient();
            http_client.setTimeout(10000);
            http_client.setMaxRetriesAndTimeout(3, 10000);
            final Query query = new Query(params);
            StringEntity entity = new StringEntity(new Gson().toJson(query), "UTF-8");
            // For example, the URL for "__init=1&__adverts=1" with a body such as
            // {"__client":1,"__i18n":1,"i18n_struct":1,"__session":1,"__cascade":1,"client":{...},...}.
            http_client.post(null, BklConnection.get().apiUrl(sections), entity, "application/json", new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String response) {
                    try {
                        Result obj = new Gson().fromJson(response, Result.class);
                        if(obj == null)
                            throw new JsonSyntaxException("respuesta vacía");
                        // Called before the init section is checked, so login state is passed on
                        // even when the request fails.
                        handler.onLogin(obj.login);
                        // No section error field is checked here; a reply without the init
                        // section goes to onError with the top-level error. Else the whole Result,
                        // not a Data object, goes to onSuccess, so callers read data_init and
                        // data_adverts themselves.
                        if(obj.data_init == null)
                            handler.onError(obj.error, obj.errmsg);
                        else
                            handler.onSuccess(obj);
                    }
                    catch(JsonSyntaxException e) {
                        App.get().jsonError(e.toString()+" =>>"+response+"<<=");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    throwable.printStackTrace();
                    // A transport error or a failed HTTP status is reported to App only, so the
                    // caller's handler gets no callback.
                    App.get().networkError(throwable.toString());
                }
            });
        }
        catch(Exception e) {
            e.printStackTrace();
            // Covers failures while building the body, for example from BklClient or I18n, before
            // anything is sent.
            App.get().applicationError(e.toString());
        }
        return null;
    }

}
