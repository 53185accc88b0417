/*
 * Runs as a started, unbound service that is subscribed to the EventBus for its whole lifetime and
 * flags App while it is. onEventMainThread receives bus messages on the main thread and sends each
 * known api_* name to its Epi*.Run with the message's arguments. It also turns GCM messages into
 * an unread count or a chat reload. Handler is the shared callback: it stores the reply's login
 * first, updates App's stores for some names, and then posts the result back on the bus.
 */
package org.jalravio.profiles;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.cyrotec.tools.i18n.I18n;
import com.cyrotec.tools.objects.BdbBusMessage;

import de.greenrobot.event.EventBus;

import org.jalravio.profiles.api.*;
import org.jalravio.profiles.objects.BklAccount;
import org.jalravio.profiles.objects.BklLogin;
import org.jalravio.profiles.objects.BklMessage;
import org.jalravio.profiles.objects.BklThread;
import org.jalravio.profiles.objects.BklUser;

/**
 * Turns every "api_*" bus message into its Epi*.Run call and posts the reply back as
 * "api_*_done" with the Data, or "api_*_error" after showing the server's message.
 */
public class ServiceApi extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        EventBus.getDefault().register(this);
        App.get().setServiceStarted(true);
    }

    @Override
    public void onDestroy() {
        // Unsubscribes before the base teardown, so no bus message reaches a destroyed service.
        EventBus.getDefault().unregister(this);
        App.get().setServiceStarted(false);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind; the service is only started, from App.
        return null;
    }

    public void onEventMainThread(final BdbBusMessage event) {
        // A Handler is built for every message, including the ones below that use none. It keeps
        // the args because the api_login case reads the password from them.
        EpiHandler handler = new Handler(event.name, event.args);
        // Names not listed, including this service's own "_done" and "_error" posts, are ignored.
        switch (event.name) {
            case "api_init": EpiInit.Run(event.args, handler); break;
            case "api_login": EpiLogin.Run(event.args, handler); break;
            case "api_logout": EpiLogout.Run(event.args, handler); break;
            case "api_register": EpiRegister.Run(event.args, handler); break;
            case "api_activate": EpiActivate.Run(event.args, handler); break;
            case "api_remind": EpiRemind.Run(event.args, handler); break;
            case "api_contact": EpiContact.Run(event.args, handler); break;
            case "api_homepage": EpiHomepage.Run(event.args, handler); break;
            case "api_fields_list": EpiFieldsList.Run(event.args, handler); break;
            case "api_fields_save": EpiFieldsSave.Run(event.args, handler); break;
            case "api_albums_list": EpiAlbumsList.Run(event.args, handler); break;
            case "api_albums_add": EpiAlbumsAdd.Run(event.args, handler); break;
            case "api_albums_save": EpiAlbumsSave.Run(event.args, handler); break;
            case "api_imglevel": EpiImglevel.Run(event.args, handler); break;
            case "api_smiley": EpiSmiley.Run(event.args, handler); break;
            case "api_membership": EpiMembership.Run(event.args, handler); break;
            case "api_redeem": EpiRedeem.Run(event.args, handler); break;
            case "api_offers_owner": EpiOffersOwner.Run(event.args, handler); break;
            case "api_offer_user": EpiOfferUser.Run(event.args, handler); break;
            case "api_push_register": EpiPush.Run(event.args, handler); break;
            case "api_geolocation": EpiLocationsGeo.Run(event.args, handler); break;
            case "api_users": EpiUsers.Run(event.args, handler); break;
            case "api_threads": EpiThreads.Run(event.args, handler); break;
            case "gcm_new_message":
                // The open chat reloads; any other sender gets one more unread message.
                String from = ((BklMessage) event.args[0]).from;
                if (from.equals(App.get().BklMessaging.getCurrentChat()))
                    EventBus.getDefault().post(new BdbBusMessage("local_messages", null, 0, true));
                else {
                    App.get().BklMessaging.setUserUnreadsCount(from, App.get().BklMessaging.getUserUnreadsCount(from) + 1);
                    // Carries no data; listeners read the new counts back from App.BklMessaging.
                    EventBus.getDefault().post(new BdbBusMessage("api_unreads_done", null));
                }
                break;
        }
    }

    /**
     * Keeps the reply's login, then posts "name_done" or "name_error". Subclasses may post the
     * reply in another form.
     */
    public static class Handler implements EpiHandler {
        private String mName;
        private Object[] mArgs;

        /**
         * For api_login, args[0] must be the BklAccount that was sent, because onSuccess casts it.
         */
        public Handler(String name, Object... args) {
            mName = name;
            mArgs = args;
        }

        @Override
        public void onLogin(BklLogin login) {
            // A null login still goes to setLogin. That clears the session and posts
            // "app_authlevel_changed" if the level was above 0.
            if (login != null)
                App.get().cacheUser(login.user);
            BklConnection.get().setLogin(login);
        }

        @Override
        public void onSuccess(Object data) {
            switch (mName) {
                case "api_init":
                    EpiInit.Result result = (EpiInit.Result) data;
                    I18n.get().updateTraduction(result.data_init.i18n_code, result.data_init.i18n_version, result.data_init.i18n);
                    App.get().BklAdverts.setAdverts(result.data_adverts.cascade);
                    BklConnection.get().setApiInitDone(true);
                    // The server brings a client only when a newer version than this one exists.
                    if (result.data_init.client != null)
                        EventBus.getDefault().post(new BdbBusMessage("application_update", null, result.data_init));
                    // api_init returns here, so no "api_init_done" is posted. Listeners can check
                    // BklConnection.getApiInitDone or wait for "application_update".
                    return;
                case "api_login":
                    // Stores the account with the user from the server and the password from the
                    // request's BklAccount.
                    App.get().BklAccounts.putAccount(((EpiLogin.Data) data).logged_user, ((BklAccount) mArgs[0]).password);
                    break;
                case "api_users":
                    for (BklUser user : ((EpiUsers.Data) data).search_results)
                        App.get().cacheUser(user);
                    break;
                case "api_threads":
                    // The server's unread counts, by which the cascade puts these users first.
                    for (BklThread thread : ((EpiThreads.Data) data).threads) {
                        App.get().cacheUser(thread.user);
                        App.get().BklMessaging.setUserUnreadsCount(thread.user.id, thread.unreads);
                    }
                    break;
            }
            // Every other name is posted with the data unchanged.
            EventBus.getDefault().post(new BdbBusMessage(mName + "_done", null, data));
        }

        @Override
        public void onError(int no, String content) {
            // The server's message is shown here before posting, so listeners need not show it
            // again.
            App.get().showToast(content);
            EventBus.getDefault().post(new BdbBusMessage(mName + "_error", null, no, content));
        }
    }
}
