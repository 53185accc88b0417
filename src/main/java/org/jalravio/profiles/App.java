/*
 * Keeps the process-wide state that activities, adapters and the service reach through App.get(),
 * which returns the instance set at the start of onCreate. onCreate initialises the tools and the
 * image loader, loads the stored accounts from preferences and starts ServiceApi, whose own
 * onCreate then sets the started flag. The nested stores hold accounts persisted as JSON, adverts
 * from the init reply and unread counts per user. The logging and error helpers write under one
 * tag and can show a toast.
 */
package org.jalravio.profiles;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.cyrotec.tools.gapps.Gcm;
import com.cyrotec.tools.geo.Geo;
import com.cyrotec.tools.i18n.I18n;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import net.danlew.android.joda.JodaTimeAndroid;

import java.util.ArrayList;
import java.util.HashMap;

import org.jalravio.profiles.objects.BklAccount;
import org.jalravio.profiles.objects.BklAdvert;
import org.jalravio.profiles.objects.BklUser;

/**
 * The application: initialises the tools at start, starts ServiceApi and holds the state that
 * outlives the activities (stored accounts, cascade adverts, unread counts, known users).
 */
public class App extends Application {

    private static String TAG = "PROFILES";
    /**
     * Set in onCreate, so App.get() returns null before the application is created.
     */
    private static App singleton;

    public final int COLOR_NOTIF = Color.MAGENTA;

    public Accounts BklAccounts;
    public Adverts BklAdverts = new Adverts();
    public Messaging BklMessaging = new Messaging();

    /**
     * Written from ServiceApi's onCreate and onDestroy.
     */
    private volatile boolean mServiceStarted = false;
    private boolean mAppActive = false;
    private Location mUploadedGeoLocation;
    /**
     * Users by id, filled from login, profile, user-list and thread replies; nothing in this class
     * removes entries.
     */
    private HashMap<String, BklUser> mUsers = new HashMap<>();

    public static App get() {
        return singleton;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        singleton = this;
        JodaTimeAndroid.init(this);
        I18n.get().initialize(this);
        Geo.get().initialize(this, LocationManager.GPS_PROVIDER);
        Gcm.get().initialize(this, getString(R.string.gcm_sender_id));
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        // getSharedPreferences needs the context that is attached after construction, so Accounts
        // is built here rather than as a field initialiser like the other stores.
        BklAccounts = new Accounts(getSharedPreferences("accounts", Context.MODE_PRIVATE));
        // ServiceApi registers on the bus in its own onCreate, so api_* messages posted before
        // that have no subscriber to serve them.
        startService(new Intent(this, ServiceApi.class));
    }

    // >> STATE

    public boolean serviceStarted() {
        return mServiceStarted;
    }

    public void setServiceStarted(boolean started) {
        mServiceStarted = started;
    }

    public boolean isAppActive() {
        return mAppActive;
    }

    public void setAppActive(boolean active) {
        mAppActive = active;
    }

    public Location getUploadedGeoLocation() {
        return mUploadedGeoLocation;
    }

    public void setUploadedGeoLocation(Location location) {
        mUploadedGeoLocation = location;
    }

    public BklUser getCachedUser(String id) {
        return mUsers.get(id);
    }

    public void cacheUser(BklUser user) {
        // Null users are ignored, and a user with a known id replaces the cached one.
        if (user != null)
            mUsers.put(user.id, user);
    }

    public boolean isInstalledPluginXX() {
        try {
            // Looks for an installed package named after this app's package plus ".xx"; finding it
            // means true. Flag 0 asks for no extra package details.
            getPackageManager().getPackageInfo(getPackageName() + ".xx", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The feature is the last segment of the uri's path; an empty path is the index.
     */
    public String uriToFeature(Uri uri) {
        // For example, .../profile_images.php?user_id=7 gives "profile_images.php".
        return uri.getLastPathSegment() == null ? "index.php" : uri.getLastPathSegment();
    }

    // >> LOGS & ERRORS

    public void log(String text) {
        Log.v(TAG, text);
    }

    public void trackScreen(Uri uri) {
        log("screen: " + uri);
    }

    public void trackEvent(String category, String action, String label, int value) {
        log("event: " + category + " " + action + " " + label + " " + value);
    }

    public void error(int no, String text, boolean show) {
        Log.e(TAG, no + ": " + text);
        // With show false the error is only logged.
        if (show)
            showToast(text);
    }

    public void networkError(String text) {
        error(0, "Error de red: " + text, true);
    }

    public void jsonError(String text) {
        error(0, "Respuesta no válida del servidor: " + text, true);
    }

    public void applicationError(String text) {
        error(0, "Error de la aplicación: " + text, true);
    }

    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    // >> STORES

    /**
     * The accounts that logged in on this device, kept in the "accounts" preferences as JSON.
     */
    public static class Accounts {
        private SharedPreferences mPrefs;
        private ArrayList<BklAccount> mAccounts;

        public Accounts(SharedPreferences prefs) {
            mPrefs = prefs;
            // The "[]" default gives an empty list when nothing has been stored yet.
            mAccounts = new Gson().fromJson(mPrefs.getString("accounts", "[]"), new TypeToken<ArrayList<BklAccount>>(){}.getType());
        }

        public int size() {
            return mAccounts.size();
        }

        public BklAccount get(int position) {
            return mAccounts.get(position);
        }

        public BklAccount getAccount(String id) {
            for (BklAccount account : mAccounts)
                if (account.id.equals(id))
                    return account;
            return null;
        }

        /**
         * Stores the account of a successful login, or updates the stored one. Each account keeps
         * its own notification id.
         */
        public void putAccount(BklUser user, String password) {
            BklAccount account = getAccount(user.id);
            if (account == null) {
                account = new BklAccount();
                account.id = user.id;
                for (BklAccount other : mAccounts)
                    account.notif_id = Math.max(account.notif_id, other.notif_id + 1);
                mAccounts.add(account);
            }
            account.nick = user.nick;
            account.password = password;
            account.avatar = user.thumb == null ? null : user.thumb.ldef;
            save();
        }

        public void delAccount(String id) {
            // For an unknown id getAccount returns null, remove(null) changes nothing, and the
            // list is saved anyway.
            mAccounts.remove(getAccount(id));
            save();
        }

        private void save() {
            // commit writes synchronously, so the preferences hold the list once this returns.
            mPrefs.edit().putString("accounts", new Gson().toJson(mAccounts)).commit();
        }
    }

    /**
     * The adverts of the cascade, as the init reply brings them.
     */
    public static class Adverts {
        private ArrayList<BklAdvert> mAdverts = new ArrayList<>();

        public void setAdverts(ArrayList<BklAdvert> adverts) {
            // Null becomes an empty list, so getAdverts never returns null and AdapterCascade can
            // call isEmpty on it.
            mAdverts = adverts == null ? new ArrayList<BklAdvert>() : adverts;
        }

        public ArrayList<BklAdvert> getAdverts() {
            return mAdverts;
        }

        public Object getId(String id) {
            for (BklAdvert advert : mAdverts)
                if (String.valueOf(advert.id).equals(id))
                    return advert;
            return null;
        }
    }

    /**
     * The open chat and the unread messages per user.
     */
    public static class Messaging {
        private String mCurrentChat;
        private HashMap<String, Integer> mUnreads = new HashMap<>();

        public void setCurrentChat(String user_id) {
            mCurrentChat = user_id;
        }

        public String getCurrentChat() {
            return mCurrentChat;
        }

        public void setUserUnreadsCount(String user_id, int count) {
            mUnreads.put(user_id, count);
        }

        public int getUserUnreadsCount(String user_id) {
            // A user with no entry counts 0.
            return mUnreads.containsKey(user_id) ? mUnreads.get(user_id) : 0;
        }
    }
}
