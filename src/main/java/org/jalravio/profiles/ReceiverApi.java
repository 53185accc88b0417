/*
 * Sends push payloads either to the running app or to the system notification area. A push for the
 * logged-in user while the app is active is parsed and posted on the EventBus as a
 * "gcm_new_message" event. Any other push becomes a notification for the matching stored account,
 * and tapping it reopens ActivityMain with that account's login id.
 */
package org.jalravio.profiles;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.cyrotec.tools.objects.BdbBusMessage;
import com.google.gson.Gson;

import de.greenrobot.event.EventBus;

import org.jalravio.profiles.objects.BklAccount;
import org.jalravio.profiles.objects.BklMessage;

public class ReceiverApi extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Runs for every broadcast before the action check, so broadcasts with other actions still
        // appear in the log with their extra keys.
        App.get().log( "ReceiverApi - Intent received: " + intent.getAction() + " " +
                       intent.getExtras().keySet().toString() );

        // Only this push action is handled; broadcasts with any other action are logged and then
        // ignored.
        if ( intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE") ) {

            String login_id = intent.getStringExtra( "login_id" );
            BklMessage message = new Gson().fromJson( intent.getStringExtra( "message" ),
                                                      BklMessage.class );

            // Both conditions must hold for in-app delivery. A push for another stored account, or
            // any push while the app is not active, goes to a notification instead, and the parsed
            // message is then not used.
            if ( login_id.equals( BklConnection.get().getUserID() ) &&
                 App.get().isAppActive() ) {

                EventBus.getDefault().post( new BdbBusMessage( "gcm_new_message", null, message ) );

            } else {

                notifyNewMessages( login_id );

            }

        }

    }

    /**
     * Looks the login id up among the stored accounts and does nothing when no account matches.
     */
    public void notifyNewMessages( String login_id ) {

        BklAccount account = App.get().BklAccounts.getAccount( login_id );

        if ( account != null ) {

            // The data URI carries the account id as the login_id query parameter on
            // profiles_cascade.php. CLEAR_TOP plus SINGLE_TOP reuses an ActivityMain already in
            // the task instead of stacking a new copy.
            Intent notifIntent = new Intent( App.get(), ActivityMain.class )
                .setData(
                    Uri.parse( "profiles_cascade.php" ).buildUpon()
                        .appendQueryParameter( "login_id", account.id ).build() )
                .setFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP );

            // Request code and flags are 0. The intents of different accounts differ in their data
            // URI, so each account gets its own PendingIntent.
            PendingIntent pendingIntent =
                PendingIntent.getActivity( App.get(), 0, notifIntent, 0 );

            // The light blinks in COLOR_NOTIF, 500 ms on and 500 ms off. Auto-cancel removes the
            // notification once it is tapped.
            NotificationCompat.Builder builder = new NotificationCompat.Builder( App.get() )
                .setContentIntent( pendingIntent )
                .setSmallIcon( R.drawable.ic_launcher )
                .setContentTitle( "Jalravio.org" )
                .setContentText( "@" + account.nick + ", tienes nuevo(s) mensaje(s)" )
                .setSound( Uri.parse( "android.resource://" + App.get().getPackageName() + "/raw/cc_message" ) )
                .setLights(
                    App.get().COLOR_NOTIF,
                    500,
                    500 )
                .setAutoCancel( true );

            NotificationManager notificationManager =
                ( NotificationManager ) App.get().getSystemService( Context.NOTIFICATION_SERVICE );

            // The account's notif_id is the notification id, so a newer push for the same account
            // replaces its earlier notification instead of adding a second one.
            notificationManager.notify( account.notif_id, builder.build() );

        }

    }

}
