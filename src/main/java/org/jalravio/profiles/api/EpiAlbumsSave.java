/*
 * Saves the album to the "__my" API section: the full image list and the idx chosen for the thumb,
 * background and noxxx images. Run builds Query from a positional data array, POSTs it as JSON
 * with "__my=1", and parses the reply as Result. The reply's Data carries only an error code and
 * message. The handler gets onLogin, then onError or onSuccess. Malformed replies, network
 * failures and failures while building the request are reported through App.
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

public class EpiAlbumsSave {

    /**
     * Goes into the URL as "__my=1". Result hard-codes the same key in its annotation, so both
     * must be changed together.
     */
    public static String section = "__my";

    /**
     * Serialized field by field as the request body, with the __images_save flag set to 1.
     */
    public static class Query {

        public int                        __images_save;
        public ArrayList< BklImage >      images;
        public String                     image_background_idx;
        public String                     image_noxxx_idx;
        public String                     image_thumb_idx;

        public Query( Object[] data ) {

            __images_save = 1;

            // The order in data differs from the field order: images, then thumb, background and
            // noxxx idx. For example, {list, "a", "b", "c"} gives image_thumb_idx "a",
            // image_background_idx "b" and image_noxxx_idx "c". The list cast is unchecked, so
            // element types are not verified here. A short array or a wrong type throws, and Run
            // reports it through applicationError.
            images =              ( ArrayList< BklImage > ) data[ 0 ];
            image_thumb_idx =
                                       ( String )           data[ 1 ];
            image_background_idx =
                                       ( String )           data[ 2 ];
            image_noxxx_idx =
                                       ( String )           data[ 3 ];

        }

    }

    /**
     * Holds only the error fields. A success therefore hands onSuccess a Data whose error is 0 and
     * whose errmsg is usually null.
     */
    public static class Data {

        @SerializedName( "__images_save_error" )
        public int error = 0;
        @SerializedName( "__images_save_errmsg" )
        public String errmsg;

    }

    /**
     * The top-level error and errmsg are only used when the "__my" object is missing.
     */
    public static class Result {

        public int error;
        public String errmsg;
        public BklLogin login;
        @SerializedName( "__my" )
        public Data data;

    }

    /**
     * Always returns null; the result is delivered later through the callbacks.
     */
    public static Void Run( Object[] data, final EpiHandler handler ) {

        try {

            AsyncHttpClient http_client = new AsyncHttpClient();
            // 10000 ms timeout, with up to 3 retries and a 10000 ms retry timeout.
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
                            // An empty reply parses to null. Throwing routes it to jsonError in
                            // the same way as malformed JSON.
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

                            // The handler is skipped; the raw reply is logged between the =>> and
                            // <<= markers.
                            App.get().jsonError( e.toString() + " =>>" + json + "<<=");

                        }

                    }

                    @Override
                    public void onFailure( int statusCode, Header[] headers,
                                           String res, Throwable t ) {

                        // Runs on transport failure or an error status code; only App hears about
                        // it.
                        t.printStackTrace();

                        App.get().networkError( t.toString() );

                    }

                });

        } catch ( Exception e ) {

            e.printStackTrace();

            // Catches errors raised while Query or the entity is built, such as a bad data array.
            App.get().applicationError( e.toString() );

        }

        return null;

    }

}
