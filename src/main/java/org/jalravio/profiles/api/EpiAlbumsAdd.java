/*
 * Uploads one BklImage to the "__my" API section and reports the reply to an EpiHandler. Run
 * serializes Query as JSON, POSTs it with "__my=1" in the URL, and parses the reply as Result,
 * whose "__my" object becomes Data. On success, Data holds the BklImage that comes back in the
 * reply. Errors in the reply go to onError. Unparseable replies, network failures and failures
 * while building the request go to App's error methods instead of the handler.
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
import org.jalravio.profiles.objects.BklImage;
import org.jalravio.profiles.objects.BklLogin;

public class EpiAlbumsAdd {

    /**
     * Forms the URL key "__my=1". Result's annotation repeats the same name, so both must be
     * changed together.
     */
    public static String section = "__my";

    /**
     * Request body such as {"__images_add":1,"image":{...}}; the flag is set to 1 by the
     * constructor.
     */
    public static class Query {

        public int __images_add;
        public BklImage image;

        public Query( Object[] data ) {

            __images_add = 1;
            // data[0] must hold a BklImage. A wrong type or an empty array throws, and Run's outer
            // catch sends it to applicationError.
            image = ( BklImage ) data[ 0 ];

        }

    }

    /**
     * Its error and message come from "__images_add_error" and "__images_add_errmsg". If the error
     * key is absent, error stays 0 and the reply goes to onSuccess.
     */
    public static class Data {

        @SerializedName( "__images_add_error" )
        public int error = 0;
        @SerializedName( "__images_add_errmsg" )
        public String errmsg;
        public BklImage image;

    }

    /**
     * The top-level error and errmsg reach onError only when "__my" is absent from the reply.
     */
    public static class Result {

        public int error;
        public String errmsg;
        public BklLogin login;
        @SerializedName( "__my" )
        public Data data;

    }

    /**
     * Nothing is returned; the result comes later through the callbacks below.
     */
    public static Void Run( Object[] data, final EpiHandler handler ) {

        try {

            AsyncHttpClient http_client = new AsyncHttpClient();
            // Requests time out after 10000 ms, and up to 3 retries are allowed with a 10000 ms
            // retry timeout.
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

                            // Login info is forwarded first, whatever the outcome. Then error > 0
                            // or a missing section goes to onError and anything else to onSuccess.
                            Result obj = new Gson().fromJson( json, Result.class );
                            // An empty body parses to null. Converting it to JsonSyntaxException
                            // sends it to the same catch as malformed JSON.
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

                            // The handler gets no callback here; App receives the exception text
                            // plus the raw reply.
                            App.get().jsonError( e.toString() + " =>>" + json + "<<=");

                        }

                    }

                    @Override
                    public void onFailure( int statusCode, Header[] headers,
                                           String res, Throwable t ) {

                        // Handles transport errors and error status codes; the handler is not
                        // called.
                        t.printStackTrace();

                        App.get().networkError( t.toString() );

                    }

                });

        } catch ( Exception e ) {

            e.printStackTrace();

            // Reached when the request cannot be built, for example when data[0] is missing or has
            // the wrong type.
            App.get().applicationError( e.toString() );

        }

        return null;

    }

}
