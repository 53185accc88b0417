/*
 * Fetches the current image list from the "__my" API section and hands it to an EpiHandler. Run
 * sends a JSON body holding only the __images_list flag and parses the reply as Result, whose
 * "__my" object becomes Data. Data carries the full images list plus separate image_background,
 * image_noxxx and image_thumb entries. Replies with an error go to onError. Parse errors, network
 * errors and errors while building the request go to App's error methods.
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

public class EpiAlbumsList {

    /**
     * The URL key becomes "__my=1". Result's annotation repeats "__my" rather than reading this
     * field.
     */
    public static String section = "__my";

    /**
     * The body is just {"__images_list":1}.
     */
    public static class Query {

        public int __images_list;

        /**
         * The data argument is never read, so Run works with any array, including null.
         */
        public Query( Object[] data ) {

            __images_list = 1;

        }

    }

    /**
     * Each field is null when its key is absent from the reply. An error key that is missing
     * leaves error at 0.
     */
    public static class Data {

        @SerializedName( "__images_list_error" )
        public int error = 0;
        @SerializedName( "__images_list_errmsg" )
        public String errmsg;
        public BklImage image_background;
        public BklImage image_noxxx;
        public BklImage image_thumb;
        public ArrayList< BklImage > images;

    }

    /**
     * The top-level error and errmsg are only forwarded when the "__my" object is missing.
     */
    public static class Result {

        public int error;
        public String errmsg;
        public BklLogin login;
        @SerializedName( "__my" )
        public Data data;

    }

    /**
     * Returns null straight away; the outcome is delivered asynchronously through the handler or
     * App.
     */
    public static Void Run( Object[] data, final EpiHandler handler ) {

        try {

            AsyncHttpClient http_client = new AsyncHttpClient();
            // The timeout is 10000 ms, with a maximum of 3 retries and a 10000 ms retry timeout.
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
                            // Gson yields null for empty input. Throwing sends that case to
                            // jsonError together with malformed replies.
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

                            // Logs the exception and the raw reply, which is wrapped in =>> and
                            // <<= markers.
                            App.get().jsonError( e.toString() + " =>>" + json + "<<=");

                        }

                    }

                    @Override
                    public void onFailure( int statusCode, Header[] headers,
                                           String res, Throwable t ) {

                        // Handles connection problems and error status codes; no handler callback
                        // is made.
                        t.printStackTrace();

                        App.get().networkError( t.toString() );

                    }

                });

        } catch ( Exception e ) {

            e.printStackTrace();

            // Catches setup failures, such as an encoding error while building the request entity.
            App.get().applicationError( e.toString() );

        }

        return null;

    }

}
