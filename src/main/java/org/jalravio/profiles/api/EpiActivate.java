/*
 * Posts an activation request for a BklRegister and reports the reply to an EpiHandler. Run turns
 * Query into a JSON body and POSTs it to the API with "__home=1". The reply is read as Result,
 * whose "__home" object becomes Data. The login block goes to onLogin, then either onError or
 * onSuccess is called. Parse failures, network failures and failures while building the request go
 * to App's jsonError, networkError or applicationError, and the handler is not called.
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
import org.jalravio.profiles.objects.BklRegister;
import org.jalravio.profiles.objects.BklUser;

public class EpiActivate {

    /**
     * Used to build the URL key, for example "__home=1". Result names the same key in its own
     * annotation, so the two must be changed together.
     */
    public static String section = "__home";

    /**
     * Serialized as the request body, for example {"__activate":1,"activate_user":{...}}. The flag
     * is always 1.
     */
    public static class Query {

        public int __activate;
        public BklRegister activate_user;

        public Query( Object[] data ) {

            __activate = 1;
            // data[0] must be a BklRegister. Any other type throws ClassCastException, which Run's
            // outer catch reports through applicationError.
            activate_user = ( BklRegister ) data[ 0 ];

        }

    }

    /**
     * Its error fields are read from "__activate_error" and "__activate_errmsg". A reply without
     * the error key leaves error at 0, and that counts as success.
     */
    public static class Data {

        @SerializedName( "__activate_error" )
        public int error = 0;
        @SerializedName( "__activate_errmsg" )
        public String errmsg;
        public BklUser activated_user;

    }

    /**
     * The top-level error and errmsg are used only when the reply has no "__home" object.
     */
    public static class Result {

        public int error;
        public String errmsg;
        public BklLogin login;
        @SerializedName( "__home" )
        public Data data;

    }

    /**
     * Returns null at once. The outcome arrives later through the handler or through App's error
     * methods.
     */
    public static Void Run( Object[] data, final EpiHandler handler ) {

        try {

            AsyncHttpClient http_client = new AsyncHttpClient();
            // Requests time out after 10000 ms, with up to 3 retries and a 10000 ms retry timeout.
            http_client.setTimeout( 10000 );
            http_client.setMaxRetriesAndTimeout(
                3, 10000 );

            Query query = new Query( data );

            StringEntity entity = new StringEntity( new Gson().toJson( query ), "UTF-8" );
            // No Context is passed as the first argument, so the request is not grouped for
            // cancellation by context.
            http_client.post(
                null, BklConnection.get().apiUrl( section + "=1" ),
                entity,
                "application/json",
                new TextHttpResponseHandler() {

                    @Override
                    public void onSuccess( int code, Header[] headers, String json ) {

                        try {

                            // onLogin runs before the error check, so login state is passed on for
                            // error replies too. A missing section or error > 0 counts as failure.
                            Result obj = new Gson().fromJson( json, Result.class );
                            // Gson returns null for an empty reply. Throwing here sends that case
                            // down the same jsonError path as malformed JSON.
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

                            // Logs the raw reply between the =>> and <<= markers so the bad text
                            // can be seen.
                            App.get().jsonError( e.toString() + " =>>" + json + "<<=");

                        }

                    }

                    @Override
                    public void onFailure( int statusCode, Header[] headers,
                                           String res, Throwable t ) {

                        // Runs for connection failures and error status codes. Only App is told,
                        // not the handler.
                        t.printStackTrace();

                        App.get().networkError( t.toString() );

                    }

                });

        } catch ( Exception e ) {

            e.printStackTrace();

            // Catches errors raised while building the request, such as a bad data array or a
            // failed JSON encoding.
            App.get().applicationError( e.toString() );

        }

        return null;

    }

}
