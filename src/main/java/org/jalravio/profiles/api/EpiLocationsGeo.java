/*
 * Sends the device's current coordinates to the "__my" section and reports the server's answer
 * through an EpiHandler. Query reads the coordinates from Geo when it is built, and Gson posts
 * them as JSON. The reply's "__my" object fills Data, which holds only an error code and message.
 * After onLogin, the handler gets onError or onSuccess. Parse, network and setup failures go to
 * App.
 */
package org.jalravio.profiles.api;

import com.cyrotec.tools.geo.Geo;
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

public class EpiLocationsGeo {
    /**
     * Appended with "=1" for the URL; the same literal key is read back into Result.data.
     */
    public static String section = "__my";

    public static class Query {
        public int __locations_geo = 1;
        public Double[] coords;
        /**
         * params is ignored; the coordinates are taken at the moment Run builds the Query.
         */
        public Query(Object[] params) {
             // The array is written as a JSON array; if Geo returns null the field is left out,
             // and null elements are written as null.
             this.coords = Geo.get().getCoords();
        }
    }
    public static class Result {
        public int error;
        public String errmsg;
        @SerializedName("__my") public Data data;
        public BklLogin login;
    }

    /**
     * Only error fields are mapped, so on success the handler receives an object that carries
     * nothing beyond them.
     */
    public static class Data {
        @SerializedName("__locations_geo_errmsg") public String errmsg;
        /**
         * 0 when the key is missing, so a bare "__my" object counts as success.
         */
        @SerializedName("__locations_geo_error") public int error = 0;
    }

    public static Void Run(Object[] params, final EpiHandler handler) 
    {
        try {
            AsyncHttpClient http_client = new AsyncHttpClient();
            http_client.setTimeout(10000);
            http_client.setMaxRetriesAndTimeout(3, 10000);
            final Query query = new Query(params);
            StringEntity entity = new StringEntity(new Gson().toJson(query), "UTF-8");
            // Body example: {"__locations_geo":1,"coords":[...]}.
            http_client.post(null, BklConnection.get().apiUrl(section+"=1"), entity, "application/json", new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String response) {
                    try {
                        // A JsonSyntaxException from here, including one for mismatched field
                        // types, skips every handler callback.
                        Result obj = new Gson().fromJson(response, Result.class);
                        if(obj == null)
                            throw new JsonSyntaxException("respuesta vacía");

                        // Comes before the error checks, and may pass a null login.
                        handler.onLogin(obj.login);
                        // Success here only means the section came with an error of 0 or below.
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
                    // The status code and response body are not passed on, only the throwable's
                    // text.
                    App.get().networkError(throwable.toString());
                }
            });
        }
        catch(Exception e) {
            e.printStackTrace();
            // Catches errors from building the Query or encoding the body; no request is made.
            App.get().applicationError(e.toString());
        }
        return null;
    }
}
