/*
 * Asks the "__messaging" API section for the images available as message attachments and passes
 * them to an EpiHandler. Run POSTs a JSON body holding only the __message_attachments flag, with
 * "__messaging=1" in the URL. The reply's "__messaging" object is parsed into Data, which carries
 * the images list. Error replies go to onError, while parse errors, network errors and errors
 * while building the request go to App.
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

public class EpiAttach {

    /**
     * Used as the URL key "__messaging=1". Result repeats the same name in its annotation.
     */
    public static String section = "__messaging";

    /**
     * The body is just {"__message_attachments":1}.
     */
    public static class Query {

        public int __message_attachments;

        /**
         * data is not read, so callers may pass any array, or null.
         */
        public Query( Object[] data ) {

            __message_attachments = 1;

        }

    }

    /**
     * images is null when the key is absent. A reply without the error key leaves error at 0 and
     * counts as success.
     */
    public static class Data {

        @SerializedName( "__message_attachments_error" )
        public int error = 0;
        @SerializedName( "__message_attachments_errmsg" )
        public String errmsg;
        public ArrayList< BklImage > images;

    }

    /**
     * The top-level error and errmsg apply only when the "__messaging" section is absent.
     */
    public static class Result {

        public int error;
        public String errmsg;
        public BklLogin login;
        @SerializedName( "__messaging" )
        public Data data;

    }

    /**
     * Returns null immediately; the callbacks deliver the outcome later.
     */
    public static Void Run( Object[] data, final EpiHandler handler ) {

        try {

            AsyncHttpClient http_client = new AsyncHttpClient();
            // Requests use a 10000 ms timeout and allow up to 3 retries with a 10000 ms retry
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
                            // Empty input parses to null. The thrown exception sends it to
                            // jsonError like any other malformed reply.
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

                            // No handler callback is made; App receives the exception and the raw
                            // reply.
                            App.get().jsonError( e.toString() + " =>>" + json + "<<=");

                        }

                    }

                    @Override
                    public void onFailure( int statusCode, Header[] headers,
                                           String res, Throwable t ) {

                        // Covers connection failures and error status codes; only networkError is
                        // called.
                        t.printStackTrace();

                        App.get().networkError( t.toString() );

                    }

                });

        } catch ( Exception e ) {

            e.printStackTrace();

            // Catches failures while building the request body.
            App.get().applicationError( e.toString() );

        }

        return null;

    }

}
