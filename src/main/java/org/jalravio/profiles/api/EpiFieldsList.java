/*
 * Fetches the list of profile field sections from the "__my" API section for an EpiHandler. Run
 * POSTs a JSON body carrying only the __profile_fields flag, with "__my=1" in the URL. The reply's
 * "__my" object is parsed into Data, whose sections list holds BklSection entries. Error replies
 * go to onError. Malformed replies, network failures and failures while building the request are
 * sent to App's error methods.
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
import org.jalravio.profiles.objects.BklSection;

public class EpiFieldsList {

    /**
     * Sent as "__my=1" in the URL. Result repeats "__my" in its annotation, so both must be
     * changed together.
     */
    public static String section = "__my";

    /**
     * The body is {"__profile_fields":1}.
     */
    public static class Query {

        public int __profile_fields;

        /**
         * Ignores data, so any array or null is accepted.
         */
        public Query( Object[] data ) {

            __profile_fields = 1;

        }

    }

    /**
     * sections stays null if the reply lacks that key. A missing error key leaves error at 0,
     * which counts as success.
     */
    public static class Data {

        @SerializedName( "__profile_fields_error" )
        public int error = 0;
        @SerializedName( "__profile_fields_errmsg" )
        public String errmsg;
        public ArrayList< BklSection > sections;

    }

    /**
     * The top-level error and errmsg are used only when the "__my" object is absent.
     */
    public static class Result {

        public int error;
        public String errmsg;
        public BklLogin login;
        @SerializedName( "__my" )
        public Data data;

    }

    /**
     * Returns null without waiting; the outcome comes through the callbacks.
     */
    public static Void Run( Object[] data, final EpiHandler handler ) {

        try {

            AsyncHttpClient http_client = new AsyncHttpClient();
            // Each attempt times out after 10000 ms, with up to 3 retries and a 10000 ms retry
            // timeout.
            http_client.setTimeout( 10000 );
            http_client.setMaxRetriesAndTimeout(
                3, 10000 );

            Query query = new Query( data );

            StringEntity entity = new StringEntity( new Gson().toJson( query ), "UTF-8" );
            http_client.post(
                null, BklConnection.get().apiUrl( section + "=1" ),
                entity,
                "application/json",
                new TextHttpResponseHandler() {

                    @Override
                    public void onSuccess( int code, Header[] headers, String json ) {

                        try {

                            Result obj = new Gson().fromJson( json, Result.class );
                            // Empty replies parse to null and are rethrown so that jsonError
                            // handles them.
                            if ( obj == null )
                                throw new JsonSyntaxException( "respuesta vacía" );

                            // LOGIN
                            handler.onLogin( obj.login );

                            // SOMETHING WENT WRONG
                            if ( obj.data == null )
                                handler.onError( obj.error, obj.errmsg );
                            else if ( obj.data.error > 0 )
                                handler.onError( obj.data.error, obj.data.errmsg );

                            // ALL OK
                            else
                                handler.onSuccess( obj.data );

                        } catch( JsonSyntaxException e ) {

                            // Reports the exception and the raw reply to App; the handler gets no
                            // callback.
                            App.get().jsonError( e.toString() + " =>>" + json + "<<=");

                        }

                    }

                    @Override
                    public void onFailure( int statusCode, Header[] headers,
                                           String res, Throwable t ) {

                        // Handles connection errors and error status codes through networkError
                        // only.
                        t.printStackTrace();

                        App.get().networkError( t.toString() );

                    }

                });

        } catch ( Exception e ) {

            e.printStackTrace();

            // Catches exceptions raised while the request is being built.
            App.get().applicationError( e.toString() );

        }

        return null;

    }

}
