package org.jalravio.profiles;

import android.net.Uri;

import com.cyrotec.tools.objects.BdbBusMessage;

import de.greenrobot.event.EventBus;

import org.jalravio.profiles.objects.BklLogin;
import org.jalravio.profiles.objects.BklUser;

/**
 * Builds the server's urls and keeps the session that the replies' login carries. The session
 * travels in the url, because every request uses a new http client without cookies.
 */
public class BklConnection {

    private static BklConnection singleton;

    private BklLogin mLogin;
    private volatile boolean mApiInitDone = false;

    public static BklConnection get() {
        if (singleton == null)
            singleton = new BklConnection();
        return singleton;
    }

    public String apiUrl(String sections) {
        return absUrl("api.php?" + sections + (isLogged() ? "&session=" + Uri.encode(mLogin.session) : ""));
    }

    public String absUrl(String path) {
        // A path with a scheme is already absolute; any other is relative to the site root.
        return path == null || Uri.parse(path).getScheme() != null ? path : App.get().getString(R.string.api_url) + path;
    }

    /**
     * Called with every reply's login. A change of the authorisation level is posted as
     * "app_authlevel_changed".
     */
    public void setLogin(BklLogin login) {
        int authlevel = getAuthLevel();
        mLogin = login;
        if (authlevel != getAuthLevel())
            EventBus.getDefault().post(new BdbBusMessage("app_authlevel_changed", null));
    }

    public int getAuthLevel() {
        return mLogin == null ? 0 : mLogin.authlevel;
    }

    public boolean isLogged() {
        return mLogin != null && mLogin.session != null && mLogin.user != null;
    }

    public BklUser getUser() {
        return isLogged() ? mLogin.user : null;
    }

    public String getUserID() {
        return isLogged() ? mLogin.user.id : null;
    }

    public boolean getApiInitDone() {
        return mApiInitDone;
    }

    public void setApiInitDone(boolean done) {
        mApiInitDone = done;
    }
}
