/*
 * Submits a contact message made of a nick, an email address and a text to the "__home" API
 * section and reports the outcome to an EpiHandler. Run builds Query from a positional data array,
 * POSTs it as JSON with "__home=1", and parses the reply as Result. Data carries only error
 * fields, so success means a Data with error 0. Parse failures, network failures and failures
 * while building the request are reported through App rather than the handler.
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
import org.jalravio.profiles.objects.BklLogin;

public class EpiContact {

    /**
     * Forms the URL key "__home=1". Result's annotation uses the same literal, so both must be
     * changed together.
     */
    public static String section = "__home";

    /**
     * Serialized into a body like {"__contact":1,"nick":...,"email":...,"text":...}.
     */
    public static class Query {

        public int __contact;
        public String nick;
        public String email;
        public String text;

        public Query( Object[] data ) {

            __contact = 1;

            // data must hold three Strings in the order nick, email, text. A shorter array or a
            // different type throws, and Run reports it through applicationError.
            nick = ( String ) data[ 0 ];
            email = ( String ) data[ 1 ];
            text = ( String ) data[ 2 ];

        }

    }

    /**
     * Carries no payload. error defaults to 0 when "__contact_error" is missing, and that case is
     * treated as success.
     */
    public static class Data {

        @SerializedName( "__contact_error" )
        public int error = 0;
        @SerializedName( "__contact_errmsg" )
        public String errmsg;

    }

    /**
     * The top-level error and errmsg are passed to onError only when the "__home" object is
     * missing.
     */
    public static class Result {

        public int error;
        public String errmsg;
        public BklLogin login;
        @SerializedName( "__home" )
        public Data data;

    }

    /**
     * The return value is always null; results arrive through the callbacks.
     */
    public static Void Run( Object[] data, final EpiHandler handler ) {

        try {

            AsyncHttpClient http_client = new AsyncHttpClient();
            // The timeout is 10000 ms, with up to 3 retries and a 10000 ms retry timeout.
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
                            // A null parse result from empty input is turned into
                            // JsonSyntaxException so that jsonError handles it.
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

                            // The handler receives nothing in this case; the log shows the raw
                            // reply between =>> and <<=.
                            App.get().jsonError( e.toString() + " =>>" + json + "<<=");

                        }

                    }

                    @Override
                    public void onFailure( int statusCode, Header[] headers,
                                           String res, Throwable t ) {

                        // Triggered by transport failures or error status codes; the handler is
                        // not told.
                        t.printStackTrace();

                        App.get().networkError( t.toString() );

                    }

                });

        } catch ( Exception e ) {

            e.printStackTrace();

            // Catches problems building the request, such as a malformed data array.
            App.get().applicationError( e.toString() );

        }

        return null;

    }

}
