/*
 * Asks the backend for the owner's offers and delivers them to an EpiHandler. Run posts a Query
 * that carries only a flag to the URL built from section, does so asynchronously, and returns null
 * at once. The reply's login goes to onLogin first. A missing "__offers" object or a positive
 * error code then goes to onError, and any other reply hands Data, with its owner_offers list, to
 * onSuccess. Transport failures, unparseable bodies and request-building errors go to App only.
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
import org.jalravio.profiles.objects.BklOffer;

public class EpiOffersOwner {

    /**
     * Request class.
     */
    public static class Query {

        public int __owner_offers = 1;

        /**
         * Ignores args, so callers may pass null or an empty array; the body is always
         * {"__owner_offers":1}.
         */
        public Query(Object args[]) {
        }
    }

    /**
     * Response data class.
     */
    public static class Data {

        @SerializedName("__owner_offers_error")
        public int error = 0;
        @SerializedName("__owner_offers_errmsg")
        public String errmsg;

        /**
         * Null when the reply has no owner_offers key, even on success, so check it before
         * iterating.
         */
        public ArrayList<BklOffer> owner_offers;
    }

    /**
     * Response class.
     */
    public static class Result {

        /**
         * Shares the "__offers" key and URL with EpiOfferUser; only the flag field in the request
         * body differs.
         */
        @SerializedName("__offers")
        public Data data;

        public int error;
        public String errmsg;
        public BklLogin login;
    }

    /**
     * Placeholder to find API section with.
     */
    public static String section = "__offers";

    public static Void Run(final Object args[], final EpiHandler handler) {
        try {
            final AsyncHttpClient http_client = new AsyncHttpClient();

            http_client.setTimeout(10000);
            http_client.setMaxRetriesAndTimeout(3, 10000);

            final Query query = new Query(args);
            final StringEntity query_entity = new StringEntity(new Gson().toJson(query), "UTF-8");

            http_client.post(null, BklConnection.get().apiUrl(EpiOffersOwner.section + "=1"), query_entity, "application/json", new TextHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, String result) {
                    try {
                        final Result result_data = new Gson().fromJson(result, Result.class);
                        if (result_data == null)
                            throw new JsonSyntaxException("respuesta vacía");
                        handler.onLogin(result_data.login);

                        // Example: a data.error of 2 calls onError(2, errmsg), while 0 or -1 calls
                        // onSuccess.
                        if (result_data.data == null) {
                            handler.onError(result_data.error, result_data.errmsg);
                        } else if (result_data.data.error > 0) {
                            handler.onError(result_data.data.error, result_data.data.errmsg);
                        } else {
                            handler.onSuccess(result_data.data);
                        }
                    } catch (final JsonSyntaxException json_ex) {
                        App.get().jsonError(json_ex.toString() + " =>>" + result + "<<=");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String result, Throwable error) {
                    error.printStackTrace();
                    App.get().networkError(error.toString());
                }
            });
        } catch (final Exception ex) {
            ex.printStackTrace();
            App.get().applicationError(ex.toString());
        }
        return null;
    }
}
