package org.jalravio.profiles.objects;

import android.content.pm.PackageManager;

import com.cyrotec.tools.objects.BdbClient;

import org.jalravio.profiles.App;

/**
 * url, version and force_update come from BdbClient. In a request it is the running app, in a
 * reply the version the server offers.
 */
public class BklClient extends BdbClient {

    public static BklClient getCurrentClient() {
        BklClient client = new BklClient();
        try {
            client.version = App.get().getPackageManager().getPackageInfo(App.get().getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return client;
    }
}
